package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * TextWatcher of the quantity field of a spare-part row. The rows are recycled, so the subclass
 * finds the row through getParentView(), the layout that holds the watched EditText, instead of
 * keeping the position. Only the callbacks a subclass needs must be overridden.
 */
public abstract class ManutenzioniSmartRicambiAdapterTextWatcher implements TextWatcher {

    private final EditText editText;

    public ManutenzioniSmartRicambiAdapterTextWatcher(EditText editText) {
        this.editText = editText;
    }

    public View getParentView() {
        return (View) editText.getParent();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
