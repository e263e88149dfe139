package br.com.lanrenor.handover.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Caps EditText content at maxLength characters. It must be added as this same EditText's watcher.
 */
public class WatcherMaxLength implements TextWatcher {
    private EditText editText;
    private int maxLength;

    public WatcherMaxLength(EditText editText, int maxLength) {
        this.editText = editText;
        this.maxLength = maxLength;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        if (s.length() > maxLength) {
            // Removes the character just before the cursor, the one typed, and the cursor stays
            // there; with no cursor (text set by code) the last character goes. A paste that goes
            // several characters over gets trimmed one step at a time, because each delete
            // triggers this watcher again.
            int cursor = editText.getSelectionEnd() > 0 ? editText.getSelectionEnd() : s.length();
            s.delete(cursor - 1, cursor);
        }
    }
}
