/*
 * Subclass of QrCodePasswordDialog that binds its widgets and reads its two arguments. onCreate
 * makes this instance's notifier current while init_ registers the listener and copies
 * "qrcodeData" and "titleRes", then restores the previous notifier. Because this runs before
 * super.onCreate, both fields are filled before onCreateDialog reads titleRes. After the view is
 * created, onViewChanged looks up the text field, its layout and the two buttons and then calls
 * setupButtons. FragmentBuilder_ stores both values in the Bundle that build attaches as the
 * arguments.
 */
package pl.bralelix.versacontrol.fragment.dialog;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.R;

public final class QrCodePasswordDialog_
    extends QrCodePasswordDialog
    implements HasViews, OnViewChangedListener
{

    /**
     * Keys shared by the builder, which writes them, and injectFragmentArguments_, which reads
     * them.
     */
    public final static String QRCODE_DATA_ARG = "qrcodeData";
    public final static String TITLE_RES_ARG = "titleRes";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Routes the registration done in init_ to this instance's notifier instead of to
        // whichever one was current.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier keeps later registrations elsewhere from reaching this
        // fragment.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null outside the window from onCreateView to onDestroyView.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The d_backup_password layout is only inflated when the superclass supplies no view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.d_backup_password, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All five view references are dropped so the old hierarchy can be released while the
        // fragment lives on.
        contentView_ = null;
        passwordET = null;
        passwordTIL = null;
        positiveBtn = null;
        negativeBtn = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notification follows view creation so the lookups in onViewChanged find the widgets.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static QrCodePasswordDialog_.FragmentBuilder_ builder() {
        return new QrCodePasswordDialog_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        passwordET = ((TextInputEditText) hasViews.internalFindViewById(R.id.et_password));
        passwordTIL = ((TextInputLayout) hasViews.internalFindViewById(R.id.til_password));
        positiveBtn = ((Button) hasViews.internalFindViewById(R.id.bt_positive));
        negativeBtn = ((Button) hasViews.internalFindViewById(R.id.bt_negative));
        // setupButtons needs all four fields, so it runs only after every lookup.
        setupButtons();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args != null) {
            // A missing key leaves qrcodeData null, which sends the password to the host activity.
            if (args.containsKey(QRCODE_DATA_ARG)) {
                qrcodeData = args.getString(QRCODE_DATA_ARG);
            }
            if (args.containsKey(TITLE_RES_ARG)) {
                // A missing key leaves titleRes at 0.
                titleRes = args.getInt(TITLE_RES_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<QrCodePasswordDialog_.FragmentBuilder_, QrCodePasswordDialog>
    {


        @Override
        public QrCodePasswordDialog build() {
            QrCodePasswordDialog_ fragment_ = new QrCodePasswordDialog_();
            // Stored as arguments, the values are read again in onCreate when the fragment is
            // recreated.
            fragment_.setArguments(args);
            return fragment_;
        }


        public QrCodePasswordDialog_.FragmentBuilder_ qrcodeData(String qrcodeData) {
            // A null value is stored under the key and read back as null, so the dialog takes the
            // activity path.
            args.putString(QRCODE_DATA_ARG, qrcodeData);
            return this;
        }

        public QrCodePasswordDialog_.FragmentBuilder_ titleRes(int titleRes) {
            args.putInt(TITLE_RES_ARG, titleRes);
            return this;
        }

    }

}
