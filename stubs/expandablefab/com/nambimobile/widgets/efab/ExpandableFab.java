// Stand-in for expandable-fab's ExpandableFab (a widget library not served here), written from the app's calls.
package com.nambimobile.widgets.efab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** The main button: inside an ExpandableFabLayout a tap shows or hides the layout's options. */
public class ExpandableFab extends ImageButton {

    public ExpandableFab(Context context) {
        super(context);
    }

    public ExpandableFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
