/*
 * Reduces TextWatcher to a single callback with the complete current text.
 */
package pl.bralelix.onvifcamera.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Hands the field's whole text to onNewValue after each change.
 */
public abstract class NewValueWatcher implements TextWatcher {

    /**
     * Intermediate change callbacks are ignored; only the settled text matters.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // toString takes a snapshot of the Editable as it is now.
        onNewValue(s.toString());
    }

    public abstract void onNewValue(String value);
}
