/*
 * Each method passes its arguments unchanged to one call on a Material Components view, a
 * container transform or one of two app screen classes, returning that call's result if any; the
 * methods keep no state and need no call order.
 */
package kotlin.io.path

import android.transition.PathMotion
import android.view.ViewOutlineProvider
import android.view.ViewStructure
import android.view.WindowInsets
import android.view.autofill.AutofillId
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.BaseTransientBottomBar.SnackbarBaseLayout
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.transition.platform.MaterialContainerTransform
import it.torrilia.evotracker_gps.SicurezzaMezziAlert
import it.torrilia.evotracker_gps.SicurezzaMezziInclinazione

// Static wrappers around platform API calls.
object LinkFollowingExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun getPathMotion(materialContainerTransform: MaterialContainerTransform): PathMotion? {
        return materialContainerTransform.getPathMotion()
    }

    @JvmStatic
    fun getRootWindowInsets(snackbarBaseLayout: SnackbarBaseLayout): WindowInsets? {
        // The platform returns null here while the layout is not attached to a window, so callers
        // must handle a null result.
        return snackbarBaseLayout.getRootWindowInsets()
    }

    @JvmStatic
    fun getAutofillId(textInputLayout: TextInputLayout): AutofillId? {
        return textInputLayout.getAutofillId()
    }

    @JvmStatic
    fun setOutlineProvider(appBarLayout: AppBarLayout, viewOutlineProvider: ViewOutlineProvider?) {
        appBarLayout.setOutlineProvider(viewOutlineProvider)
    }

    @JvmStatic
    fun setTouchscreenBlocksFocus(materialToolbar: MaterialToolbar, z: Boolean) {
        materialToolbar.setTouchscreenBlocksFocus(z)
    }

    @JvmStatic
    fun provideAutofillStructure(textInputLayout: TextInputLayout, viewStructure: ViewStructure, i: Int) {
        textInputLayout.onProvideAutofillStructure(viewStructure, i)
    }

    @JvmStatic
    fun setTurnScreenOn(sicurezzaMezziAlert: SicurezzaMezziAlert, z: Boolean) {
        sicurezzaMezziAlert.setTurnScreenOn(z)
    }

    /**
     * The compiler picks between the two setTurnScreenOn overloads by the declared type of the
     * first argument, not its runtime type.
     */
    @JvmStatic
    fun setTurnScreenOn(sicurezzaMezziInclinazione: SicurezzaMezziInclinazione, z: Boolean) {
        sicurezzaMezziInclinazione.setTurnScreenOn(z)
    }

    @JvmStatic
    fun provideAutofillVirtualStructure(textInputLayout: TextInputLayout, viewStructure: ViewStructure, i: Int) {
        // Forwards to the virtual-structure autofill callback, a separate entry point from the one
        // provideAutofillStructure uses.
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i)
    }
}
