/*
 * Subclass of QrExportDialog that binds its widgets and reads its four arguments. onCreate makes
 * this instance's notifier current while init_ registers the listener and copies titleRes,
 * messageRes, password and centralJson, then restores the previous notifier. Because this happens
 * before super.onCreate, titleRes is set when onCreateDialog uses it. After the view is created,
 * onViewChanged looks up the image, the message and both buttons. It then calls setupButtons,
 * setupText and setupQrBitmap. FragmentBuilder_ collects the four values in the Bundle that build
 * sets as the arguments.
 */
package pl.bralelix.versacontrol.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.R;

public final class QrExportDialog_
        extends QrExportDialog
        implements HasViews, OnViewChangedListener {

    /**
     * Keys shared by the builder, which writes them, and injectFragmentArguments_, which reads
     * them.
     */
    public final static String TITLE_RES_ARG = "titleRes";
    public final static String MESSAGE_RES_ARG = "messageRes";
    public final static String PASSWORD_ARG = "password";
    public final static String CENTRAL_JSON_ARG = "centralJson";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Routes the registration done in init_ to this instance's notifier instead of to the one
        // that was current.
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
        // The d_generated_qr layout is only inflated when the superclass supplies no view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.d_generated_qr, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All view references are dropped, so a destroyed hierarchy, including the scaled QR
        // bitmap it displays, is not kept alive by the fragment.
        contentView_ = null;
        image = null;
        positiveBtn = null;
        message = null;
        negativeBtn = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying after view creation lets onViewChanged find the widgets it binds.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static QrExportDialog_.FragmentBuilder_ builder() {
        return new QrExportDialog_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        image = ((ImageView) hasViews.internalFindViewById(R.id.generated_qr));
        positiveBtn = ((Button) hasViews.internalFindViewById(R.id.bt_positive));
        message = ((TextView) hasViews.internalFindViewById(R.id.export_message));
        negativeBtn = ((Button) hasViews.internalFindViewById(R.id.bt_negative));
        // The three setup methods run in this order, each on fields bound just above.
        setupButtons();
        setupText();
        setupQrBitmap();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args != null) {
            // Each missing key keeps the field default: 0 for the resource ids, null for the
            // strings.
            if (args.containsKey(TITLE_RES_ARG)) {
                titleRes = args.getInt(TITLE_RES_ARG);
            }
            if (args.containsKey(MESSAGE_RES_ARG)) {
                messageRes = args.getInt(MESSAGE_RES_ARG);
            }
            if (args.containsKey(PASSWORD_ARG)) {
                // An absent or empty password makes setupQrBitmap encode centralJson as plain
                // text.
                password = args.getString(PASSWORD_ARG);
            }
            if (args.containsKey(CENTRAL_JSON_ARG)) {
                centralJson = args.getString(CENTRAL_JSON_ARG);
            }
        }
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<QrExportDialog_.FragmentBuilder_, QrExportDialog> {


        @Override
        public QrExportDialog build() {
            QrExportDialog_ fragment_ = new QrExportDialog_();
            // As arguments, the values survive recreation and are read again in onCreate.
            fragment_.setArguments(args);
            return fragment_;
        }


        public QrExportDialog_.FragmentBuilder_ titleRes(int titleRes) {
            args.putInt(TITLE_RES_ARG, titleRes);
            return this;
        }

        public QrExportDialog_.FragmentBuilder_ messageRes(int messageRes) {
            args.putInt(MESSAGE_RES_ARG, messageRes);
            return this;
        }

        public QrExportDialog_.FragmentBuilder_ password(String password) {
            // Passing null here stores null, which also selects the unencrypted QR code.
            args.putString(PASSWORD_ARG, password);
            return this;
        }

        public QrExportDialog_.FragmentBuilder_ centralJson(String centralJson) {
            args.putString(CENTRAL_JSON_ARG, centralJson);
            return this;
        }

    }

}
