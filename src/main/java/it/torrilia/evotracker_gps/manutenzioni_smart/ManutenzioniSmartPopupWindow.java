/*
 * A PopupWindow that refuses the normal dismiss. Any dismiss() call, including the ones
 * PopupWindow makes itself on an outside touch or back press, only shows a toast pointing to the X
 * button, and close() is the one method that really closes it.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.PopupWindow;

import it.torrilia.evotracker_gps.Utils;

public class ManutenzioniSmartPopupWindow extends PopupWindow {

    private final Context context;
    private final Handler handler;

    public ManutenzioniSmartPopupWindow(Context context, Handler handler, View v, int width, int height, boolean focusable) {
        super();
        this.context = context;
        this.handler = handler;
        setContentView(v);
        setHeight(height);
        setWidth(width);
        setFocusable(focusable);
    }

    @Override
    public void dismiss() {
        Utils.toastShort(context, handler, "Per chiudere la finestra, premere il tasto X in alto a destra");
    }

    public void close() {
        super.dismiss();
    }
}
