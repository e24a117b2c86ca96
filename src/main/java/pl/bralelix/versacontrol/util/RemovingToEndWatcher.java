package pl.bralelix.versacontrol.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * An edit made inside the text (not at its end) removes everything after the edit, e.g. deleting
 * "B" in "0A:1B:2C" leaves "0A:1". Only the outermost change counts, so changes made by other
 * watchers while it is handled (e.g. reformatting) are not taken for user edits.
 */
public class RemovingToEndWatcher implements TextWatcher {

    private int depth;
    private int editEnd = -1;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        depth++;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (depth == 1) {
            editEnd = start + count < s.length() ? start + count : -1;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (depth == 1 && editEnd >= 0 && editEnd < s.length()) {
            int end = editEnd;
            editEnd = -1;
            s.delete(end, s.length());
        }
        if (depth > 0) {
            depth--;
        }
    }
}
