/*
 * Lists discovered ONVIF cameras and reports the user's choice to the target fragment through
 * onActivityResult. onCreateView reads the device list from the "devices" argument, binds the
 * views, and runs setup in a fixed order. setupButtons inspects the list, and the recycler setup
 * needs the adapter created just before it. Each row is an OnvifDeviceItemView bound to one
 * OnvifDevice, showing a check mark for used cameras, a numbered name and the URL host. A row
 * click, OK and cancel each send a different result code: 1 with the clicked position, RESULT_OK
 * with no data, and RESULT_CANCELED.
 */
package pl.bralelix.onvifcamera.onvif.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import pl.bralelix.onvifcamera.R;
import pl.bralelix.onvifcamera.model.OnvifDevice;
import pl.bralelix.onvifcamera.widget.Bindable;
import pl.bralelix.onvifcamera.widget.ClickableRecyclerViewAdapter;
import pl.bralelix.onvifcamera.widget.DividerItemDecoration;

/**
 * Fragment for selecting one of discovered cameras from list.
 */
public class OnvifDevicesDialogFragment extends AppCompatDialogFragment {

    /**
     * Intent extra key carrying the clicked row's index, which equals the device's index in the
     * devices argument.
     */
    public static final String EXTRA_POSITION = "position";

    protected RecyclerView recyclerView;

    protected TextView subtitle;

    protected Button positiveBtn;

    protected Button negativeBtn;

    protected OnvifDeviceRecyclerViewAdapter adapter;

    /**
     * Device list from the "devices" argument. It is read by setupButtons to decide whether OK is
     * enabled, and copied into the adapter by refreshAdapter.
     */
    protected ArrayList<OnvifDevice> devices;

    /**
     * Dialog initialization.
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.d_onvif_devices, container, false);

        // Must be assigned before setupButtons and refreshAdapter run, since both read it.
        devices = (ArrayList<OnvifDevice>) getArguments().getSerializable("devices");

        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        subtitle = (TextView) view.findViewById(android.R.id.text1);
        positiveBtn = (Button) view.findViewById(R.id.bt_positive);
        negativeBtn = (Button) view.findViewById(R.id.bt_negative);

        setupTitles();
        setupButtons();
        // setupAdapter runs before setupRecyclerView, which attaches the adapter, registers its
        // click listener and fills it.
        setupAdapter();
        setupRecyclerView();

        return view;
    }

    /**
     * Reaction to user cancelation of dialog.
     * @param di DialogInterface
     */
    @Override
    public void onCancel(DialogInterface di) {
        super.onCancel(di);

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
    }

    /**
     * Sets dialog titles.
     */
    protected void setupTitles() {
        // getDialog is non-null only when the fragment is shown as a dialog, so this layout cannot
        // be embedded as a plain fragment.
        getDialog().setTitle(R.string.camlib_discovered_cameras);
        subtitle.setText(R.string.camlib_discovered_cameras_details);
    }

    /**
     * Initialization of DeviceRecycler adapter
     */
    protected void setupAdapter() {
        // The adapter keeps the activity as the context for creating every row view.
        adapter = new OnvifDeviceRecyclerViewAdapter(getActivity());
    }

    /**
     * RecyclerView initialzation
     */
    protected void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // A row click returns result code 1 with the clicked position. The positive button
        // returns RESULT_OK with null data.
        adapter.setOnItemClickListener(new ClickableRecyclerViewAdapter.OnItemClickListener<OnvifDevice>() {
            @Override
            public void onItemClick(OnvifDevice item, View view, int position) {
                Intent data = new Intent();
                data.putExtra(EXTRA_POSITION, position);

                // The dialog is dismissed before the result is delivered. Because this is a
                // dismiss rather than a cancel, onCancel does not also report RESULT_CANCELED.
                getDialog().dismiss();

                getTargetFragment().onActivityResult(getTargetRequestCode(), 1, data);
            }
        });

        // Runs after the listener is set, so the rows shown are already clickable.
        refreshAdapter();
    }

    /**
     * Initialization of positive and negative button actions.
     */
    protected void setupButtons() {
        positiveBtn.setText(R.string.camlib_ok);
        positiveBtn.setVisibility(View.VISIBLE);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();

                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity
                        .RESULT_OK, null);
            }
        });

        // Positive button is enabled only when at least one camera is in use
        boolean used = false;
        // A null list leaves used false, so OK starts disabled. For example, with three cameras of
        // which only the second is used, the loop stops at the second and OK stays enabled.
        if (devices != null) {
            Iterator<OnvifDevice> iterator = devices.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().isUsed()) {
                    used = true;
                    break;
                }
            }
        }
        if (!used) {
            positiveBtn.setEnabled(false);
            // Before Lollipop a disabled button is additionally dimmed by hand to 0.26 alpha.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                positiveBtn.setAlpha((float) 0.26);
            }
        }

        negativeBtn.setText(R.string.camlib_cancel);
        negativeBtn.setVisibility(View.VISIBLE);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel, unlike dismiss, triggers onCancel, which reports RESULT_CANCELED to the
                // target.
                getDialog().cancel();
            }
        });
    }

    /**
     * Updates recycler adapter.
     */
    private void refreshAdapter() {
        // Clearing first keeps repeated refreshes from duplicating rows. Positions then match the
        // devices list one to one.
        adapter.clear();
        adapter.addAll(devices);
        adapter.notifyDataSetChanged();
    }

    /**
     * OnvifDeviceRecyclerViewAdapter
     */
    public static class OnvifDeviceRecyclerViewAdapter
            extends ClickableRecyclerViewAdapter<OnvifDevice, OnvifDeviceItemView> {

        protected Context context;

        /**
         * Holds the context that every row view is built with.
         */
        public OnvifDeviceRecyclerViewAdapter(Context context) {
            this.context = context;
        }

        @Override
        protected OnvifDeviceItemView onCreateItemView(ViewGroup parent, int viewType) {
            // Every row uses the same view type and is created with the adapter's context, not the
            // parent's.
            return new OnvifDeviceItemView(context);
        }
    };

    /**
     * ItemView for camera row.
     */
    public static class OnvifDeviceItemView extends RelativeLayout implements Bindable<OnvifDevice> {

        protected View checkV;

        protected TextView nameTV;

        protected TextView addressTV;
        /**
         * Cached in each constructor before init runs, because init inflates through it.
         */
        LayoutInflater mInflater;

        public OnvifDeviceItemView(Context context) {
            super(context);
            mInflater = LayoutInflater.from(context);
            init();
        }

        public OnvifDeviceItemView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            mInflater = LayoutInflater.from(context);
            init();
        }

        public OnvifDeviceItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            mInflater = LayoutInflater.from(context);
            init();
        }

        /** One time view initialization. */
        public void init() {
            // attachToRoot is true, so the layout's views become children of this RelativeLayout,
            // and the findViewById calls below search them.
            mInflater.inflate(R.layout.i_onvif_camera, this, true);

            checkV = findViewById(android.R.id.icon);
            nameTV = (TextView) findViewById(android.R.id.text1);
            addressTV = (TextView) findViewById(android.R.id.text2);
        }

        /** Recreates view content when binding to camera. */
        @SuppressLint("SetTextI18n")
        @Override
        public void bind(OnvifDevice onvifDevice) {
            // Layout params are reset on every bind so each row spans the list width with content
            // height.
            setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            // INVISIBLE rather than GONE keeps the icon's space, so names and hosts line up
            // whether or not a camera is used.
            checkV.setVisibility(onvifDevice.isUsed() ? View.VISIBLE : View.INVISIBLE);
            // The camera number is formatted into the camlib_camera string resource, giving each
            // row a numbered name.
            String deviceName = getResources().getString(R.string.camlib_camera, Integer
                    .toString(onvifDevice.getNumber()));
            nameTV.setText(deviceName);
            // Shows only the host part of the device URL.
            addressTV.setText(onvifDevice.getUrl().getHost());
        }
    }
}
