/*
 * Sets up a fragment for configuring cameras: it connects the fragment to its layout, its helpers
 * and its floating add buttons, and it passes the results of its dialogs back to handler methods.
 * onCreate swaps in the fragment's own notifier while init_ registers the fragment as a listener.
 * onCreateView then supplies the layout, and onViewCreated fires the notifier so that
 * onViewChanged finds the views, attaches click handlers and calls setupRecyclerView.
 * onDestroyView clears those view references again. Nested classes build the fragment, create the
 * adapter with a context, and inflate and bind each camera row view.
 */
package pl.bralelix.versacontrol.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa_;

public final class CamerasConfigFragment_
    extends CamerasConfigFragment
    implements HasViews, OnViewChangedListener
{


    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment's notifier is active only while init_ runs, so the
        // registerOnViewChangedListener call inside it attaches this fragment to this instance's
        // notifier; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so prefs, app, notifServerHelper and adapter are
        // already assigned when the parent's onCreate body executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Keys that onActivityResult uses to read each dialog's result extras.
     */
    public static final String CENTRAL_DATA_EXTRA = "central data";
    public static final String CAMERA_EXTRA = "camera";
    public static final String CAMERAS_TO_ADD_EXTRA = "cameras_to_add";
    public static final String PASSWORD_EXTRA = "password";

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // This returns null before onCreateView has run and after onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent takes precedence; only a null result falls back to
        // inflating f_manage_camerasconfig, and that view is not attached to container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.f_manage_camerasconfig, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling every view field releases the old views while the fragment object lives on; the
        // next onViewCreated reassigns them through onViewChanged.
        contentView_ = null;
        recyclerView = null;
        fab = null;
        fab_manually = null;
        fab_auto = null;
        fab_qr = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        app = Versa_.getInstance();
        notifServerHelper = pl.bralelix.versacontrol.helper.NotifServerHelper_.getInstance_(getActivity());
        // Each onCreate makes a new adapter bound to the current activity.
        adapter = CameraRecyclerViewAdapter_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged on this fragment, which init_ registered with this notifier.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static pl.bralelix.versacontrol.fragment.CamerasConfigFragment_.FragmentBuilder_ builder() {
        return new pl.bralelix.versacontrol.fragment.CamerasConfigFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(android.R.id.list));
        fab = ((FloatingActionsMenu) hasViews.internalFindViewById(R.id.fab_menu));
        fab_manually = ((com.getbase.floatingactionbutton.FloatingActionButton) hasViews.internalFindViewById(R.id.fab_add_manually));
        fab_auto = ((com.getbase.floatingactionbutton.FloatingActionButton) hasViews.internalFindViewById(R.id.fab_add_auto));
        fab_qr = ((com.getbase.floatingactionbutton.FloatingActionButton) hasViews.internalFindViewById(R.id.fab_add_qr));
        // Each button gets a listener only if the layout contains it, so a missing button is
        // skipped instead of causing a crash.
        if (fab_manually!= null) {
            fab_manually.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pl.bralelix.versacontrol.fragment.CamerasConfigFragment_.this.onAddManuallyButtonClick();
                }
            });
        }
        if (fab_auto!= null) {
            fab_auto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pl.bralelix.versacontrol.fragment.CamerasConfigFragment_.this.onAddAutoButtonClick();
                }
            });
        }
        if (fab_qr!= null) {
            fab_qr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pl.bralelix.versacontrol.fragment.CamerasConfigFragment_.this.onAddQrButtonClick();
                }
            });
        }
        // setupRecyclerView is called last, after recyclerView and the buttons have been looked
        // up.
        setupRecyclerView();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes not listed here are ignored after the parent has handled them.
        switch (requestCode) {
            case  4 :
                // A missing intent or missing extras becomes an empty Bundle, so the handler still
                // runs. For example, a dialog that returns no data leads to
                // onImportCamera(resultCode, null).
                Bundle b_passDialogImportCamera = ((data == null)||(data.getExtras() == null))?new Bundle():data.getExtras();
                this.onImportCamera(resultCode, b_passDialogImportCamera.getString(PASSWORD_EXTRA));
                break;
            case  3 :
                Bundle b_qraddcameradialogqr = ((data == null)||(data.getExtras() == null))?new Bundle():data.getExtras();
                this.onQRCodeScanningResult(resultCode, b_qraddcameradialogqr.getString(CENTRAL_DATA_EXTRA));
                break;
            case  2 :
                Bundle b_autoaddcameradialog = ((data == null)||(data.getExtras() == null))?new Bundle():data.getExtras();
                // The cast is unchecked; an absent extra passes null to onOnvifDialogResult.
                this.onOnvifDialogResult(resultCode, ((ArrayList<pl.bralelix.onvifcamera.model.Camera> ) b_autoaddcameradialog.getSerializable(CAMERAS_TO_ADD_EXTRA)));
                break;
            case  1 :
                Bundle b_addcameradialog = ((data == null)||(data.getExtras() == null))?new Bundle():data.getExtras();
                this.onManualDialogResult(resultCode, ((pl.bralelix.versacontrol.dao.Camera) b_addcameradialog.getSerializable(CAMERA_EXTRA)));
                break;
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, CamerasConfigFragment>
    {


        @Override
        public CamerasConfigFragment build() {
            CamerasConfigFragment_ fragment_ = new CamerasConfigFragment_();
            // args holds whatever arguments were collected by the builder before build is called.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

    public final static class CameraRecyclerViewAdapter_
        extends CameraRecyclerViewAdapter
    {

        private Context context_;

        private CameraRecyclerViewAdapter_(Context context) {
            context_ = context;
            init_();
        }

        /**
         * Each call creates a new adapter; no instance is cached or shared.
         */
        public static pl.bralelix.versacontrol.fragment.CamerasConfigFragment_.CameraRecyclerViewAdapter_ getInstance_(Context context) {
            return new CameraRecyclerViewAdapter_(context);
        }

        private void init_() {
            app = Versa_.getInstance();
            context = context_;
        }

        /**
         * Swapping the context re-runs init_, which refreshes both app and the adapter's context
         * field.
         */
        public void rebind(Context context) {
            context_ = context;
            init_();
        }

    }

    public final static class CameraItemView_
        extends CameraItemView
        implements HasViews, OnViewChangedListener
    {

        private boolean alreadyInflated_ = false;
        private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

        public CameraItemView_(Context context) {
            super(context);
            init_();
        }

        /**
         * Calling onFinishInflate directly is needed because a view constructed in code is never
         * sent that callback by an inflater.
         */
        public static pl.bralelix.versacontrol.fragment.CamerasConfigFragment.CameraItemView build(Context context) {
            pl.bralelix.versacontrol.fragment.CamerasConfigFragment_.CameraItemView_ instance = new pl.bralelix.versacontrol.fragment.CamerasConfigFragment_.CameraItemView_(context);
            instance.onFinishInflate();
            return instance;
        }

        @Override
        public void onFinishInflate() {
            // The guard stops the layout from being inflated twice if onFinishInflate is called
            // again.
            if (!alreadyInflated_) {
                alreadyInflated_ = true;
                // Inflates i_manage_camera with this view as its parent, then binds the child
                // views through onViewChanged.
                inflate(getContext(), R.layout.i_manage_camera, this);
                onViewChangedNotifier_.notifyViewChanged(this);
            }
            super.onFinishInflate();
        }

        private void init_() {
            // The swap only makes registerOnViewChangedListener attach this view to its own
            // notifier; the outer notifier is restored right after.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
            OnViewChangedNotifier.registerOnViewChangedListener(this);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public<T extends View> T internalFindViewById(int id) {
            return((T) findViewById(id));
        }

        @Override
        public void onViewChanged(HasViews hasViews) {
            nameTV = ((TextView) hasViews.internalFindViewById(android.R.id.text1));
            removeIV = ((ImageView) hasViews.internalFindViewById(android.R.id.icon));
            exportIV = ((ImageView) hasViews.internalFindViewById(R.id.export));
        }

    }

}
