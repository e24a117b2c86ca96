package pl.bralelix.onvifcamera.util;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

/**
 * Submits a form when Enter or the keyboard's action key is pressed in a text field.
 */
public class SubmitHelper {

    private SubmitHelper() {
    }

    /**
     * Presses the dialog's positive button. The button is looked up at key time, so this may be
     * called before the dialog is shown.
     */
    public static void submitByEnter(TextView textView, final AlertDialog dialog) {
        submitByEnter(textView, new Runnable() {
            @Override
            public void run() {
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.performClick();
                }
            }
        });
    }

    public static void submitByEnter(TextView textView, final View view) {
        submitByEnter(textView, new Runnable() {
            @Override
            public void run() {
                view.performClick();
            }
        });
    }

    /**
     * Runs the action once per Enter press (on key down) or per editor action; the Enter key up
     * is consumed too.
     */
    public static void submitByEnter(TextView textView, final Runnable action) {
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                if (!enter && actionId == EditorInfo.IME_NULL) {
                    return false;
                }
                if (!enter || event.getAction() == KeyEvent.ACTION_DOWN) {
                    action.run();
                }
                return true;
            }
        });
    }
}
