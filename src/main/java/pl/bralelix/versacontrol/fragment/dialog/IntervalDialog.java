/*
 * Dialog that lets the user pick a notifications interval from 1 to 30 on a number picker,
 * starting at the currentValue argument. OK dismisses and delivers the chosen value under
 * "interval" to the target fragment's onActivityResult with RESULT_OK; Cancel only dismisses, so
 * the target gets no callback for it.
 */
package pl.bralelix.versacontrol.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.versacontrol.R;

@EFragment(R.layout.d_interval)
public class IntervalDialog extends AppCompatDialogFragment {

    public static final String EXTRA_INTERVAL = "interval";

    @FragmentArg
    protected int currentValue;

    @ViewById(R.id.numberPicker)
    protected NumberPicker numberPicker;

    @ViewById(R.id.bt_positive)
    protected Button positiveBtn;

    @ViewById(R.id.bt_negative)
    protected Button negativeBtn;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.notifications_interval);
        return dialog;
    }

    @AfterViews
    protected void setupNumberPicker() {
        numberPicker.setMaxValue(30);
        numberPicker.setMinValue(1);
        numberPicker.setValue(currentValue);
        // keep the picker's text field from taking focus
        numberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Scrolling stops at 1 and 30 instead of wrapping around.
        numberPicker.setWrapSelectorWheel(false);
    }

    @AfterViews
    protected void setupButtons() {
        positiveBtn.setText(R.string.ok);
        positiveBtn.setVisibility(View.VISIBLE);
        positiveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final IntervalDialog fragment = IntervalDialog.this;
                fragment.dismiss();
                Intent i = new Intent();
                i.putExtra(EXTRA_INTERVAL, numberPicker.getValue());
                // Needs a target fragment set by the caller, whose request code is passed back
                // with the value.
                fragment.getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
            }
        });

        negativeBtn.setText(R.string.cancel);
        negativeBtn.setVisibility(View.VISIBLE);
        negativeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No result is sent on cancel.
                IntervalDialog.this.dismiss();
            }
        });
    }
}
