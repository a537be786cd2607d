// Stand-in for expandable-fab's FabOption (a widget library not served here), written from the app's calls.
package com.nambimobile.widgets.efab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** One option button, shown by its ExpandableFabLayout while the layout is expanded. */
public class FabOption extends ImageButton {

    public FabOption(Context context) {
        super(context);
    }

    public FabOption(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
