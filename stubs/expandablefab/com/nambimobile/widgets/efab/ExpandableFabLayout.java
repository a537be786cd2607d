// Stand-in for expandable-fab's ExpandableFabLayout (a widget library not served here), written from the app's calls.
package com.nambimobile.widgets.efab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout holding the screen's content, one ExpandableFab and its FabOptions. The fab sits
 * at the bottom end corner; a tap on it shows the configured options stacked above it, or hides them.
 */
public class ExpandableFabLayout extends FrameLayout {

    private final OrientationConfiguration configuration = new OrientationConfiguration();
    private ExpandableFab fab;
    private boolean expanded;

    public ExpandableFabLayout(Context context) {
        super(context);
    }

    public ExpandableFabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrientationConfiguration getCurrentConfiguration() {
        return configuration;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof ExpandableFab) {
            fab = (ExpandableFab) child;
            fab.setOnClickListener(v -> {
                expanded = !expanded;
                mostraOpzioni();
            });
        } else if (child instanceof FabOption) {
            configuration.getFabOptions().add((FabOption) child);
            child.setVisibility(GONE);
        }
    }

    private void mostraOpzioni() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof FabOption)
                child.setVisibility(expanded && configuration.getFabOptions().contains(child) ? VISIBLE : GONE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (fab == null) return;
        int margine = (int) (16 * getResources().getDisplayMetrics().density);
        int x = right - left - margine;
        int y = bottom - top - margine;
        fab.layout(x - fab.getMeasuredWidth(), y - fab.getMeasuredHeight(), x, y);
        y -= fab.getMeasuredHeight() + margine;
        for (FabOption option : configuration.getFabOptions()) {
            if (option.getVisibility() == GONE) continue;
            option.layout(x - option.getMeasuredWidth(), y - option.getMeasuredHeight(), x, y);
            y -= option.getMeasuredHeight() + margine;
        }
    }
}
