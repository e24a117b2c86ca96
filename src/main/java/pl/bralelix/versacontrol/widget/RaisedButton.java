package pl.bralelix.versacontrol.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Button used in layouts as a raised (elevated) action; plain AppCompat button behaviour.
 */
public class RaisedButton extends AppCompatButton {

    public RaisedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
