package pl.bralelix.versacontrol.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats hex input by a mask: each 'H' takes the next hex digit (upper-cased), any other mask
 * character is a separator inserted before the next digit. Other characters and digits beyond the
 * mask are dropped, e.g. "HH:HH" turns "0a1b" into "0A:1B".
 */
public class MaskedWatcher implements TextWatcher {

    private final String mask;
    private boolean formatting;

    public MaskedWatcher(String mask) {
        this.mask = mask;
    }

    static String format(String mask, CharSequence text) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = Character.toUpperCase(text.charAt(i));
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F')) {
                digits.append(c);
            }
        }
        StringBuilder result = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length() && next < digits.length(); i++) {
            char m = mask.charAt(i);
            result.append(m == 'H' ? digits.charAt(next++) : m);
        }
        return result.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        String formatted = format(mask, s);
        if (!formatted.contentEquals(s)) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
    }
}
