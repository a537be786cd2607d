/*
 * Activity that finishes itself as soon as it is created, without setting any layout.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.os.Bundle;

public class AT_BringToFront extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    finish();
  }

}
