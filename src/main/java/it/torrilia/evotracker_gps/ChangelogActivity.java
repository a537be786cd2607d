/*
 * Shows the bundled changelog raw resource as text in a single view, read once when the activity
 * is created.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.InputStream;

public class ChangelogActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setTheme(Global.THEME);
	    setContentView(R.layout.changelog);
	    readChangelog();
	}
	
	public void readChangelog(){
		InputStream inputStream = null;
		try{
			TextView txt = (TextView) findViewById(R.id.txt_log);
			inputStream = getResources().openRawResource(R.raw.changelog);
			// The buffer is sized from `available()` and filled by a single `read`. The bytes are
			// decoded with the platform default charset, and any read error leaves the text view
			// unchanged.
			byte[] data = new byte[inputStream.available()];
			inputStream.read(data);
			txt.setText(new String(data));
		}
	    catch(Exception e){}
	    finally{
	    	if(inputStream != null){
	    		try{ inputStream.close(); } catch(Exception e){}
	    	}
	    }
	}
}
