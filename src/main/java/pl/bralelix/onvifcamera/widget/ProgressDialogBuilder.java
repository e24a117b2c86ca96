/*
 * Alert dialog builder that shows its message inside a progress layout instead of the standard
 * message area. Both setMessage overloads only store the text. create then inflates
 * R.layout.d_progress, writes the text into its text1 view and sets that layout as the dialog's
 * content.
 */
package pl.bralelix.onvifcamera.widget;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import pl.bralelix.onvifcamera.R;

public class ProgressDialogBuilder extends AlertDialog.Builder {

    private CharSequence message;

    public ProgressDialogBuilder(Context context) {
        super(context);
    }

    public ProgressDialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        // Not forwarded to the superclass, so the standard message area stays empty.
        this.message = message;
        return this;
    }

    @Override
    public AlertDialog.Builder setMessage(int messageId) {
        this.message = getContext().getString(messageId);
        return this;
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        // Inflated without a parent because dialog.setView attaches it next.
        View view = dialog.getLayoutInflater().inflate(R.layout.d_progress, null);
        ((TextView) view.findViewById(android.R.id.text1)).setText(message);
        dialog.setView(view);
        return dialog;
    }
}
