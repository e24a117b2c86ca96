/*
 * Shows an ONVIF device's streams as an editable list inside a dialog and reports the outcome to
 * the target fragment through onActivityResult. onCreateView reads the device and the names
 * already in use from the arguments, then sets up titles, buttons and a StreamRecyclerViewAdapter
 * whose Item rows copy each stream's name and selection. Edits stay in the Items until OK passes
 * validate, which then writes them back to the device's streams by index. Cancel sends
 * RESULT_CANCELED, and tapping a row's video icon builds a Camera from that stream and sends it
 * with VIDEO_RESULT.
 */
package pl.bralelix.onvifcamera.onvif.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.onvifcamera.R;
import pl.bralelix.onvifcamera.model.Camera;
import pl.bralelix.onvifcamera.model.OnvifDevice;
import pl.bralelix.onvifcamera.model.OnvifStream;
import pl.bralelix.onvifcamera.util.NewValueWatcher;
import pl.bralelix.onvifcamera.widget.BaseRecyclerViewAdapter;
import pl.bralelix.onvifcamera.widget.Bindable;
import pl.bralelix.onvifcamera.widget.DividerItemDecoration;
import pl.bralelix.onvifcamera.widget.SingleViewHolder;

public class OnvifStreamsDialogFragment extends AppCompatDialogFragment {

    public final static String EXTRA_CAMERA = "cameras_for_feed";
    public final static String EXTRA_POSITION = "position";
    /**
     * Result code for a video preview request; it differs from Activity.RESULT_OK (-1) and
     * RESULT_CANCELED (0), so the target can tell all three outcomes apart.
     */
    public final static int VIDEO_RESULT = 1;

    protected OnvifDevice device;
    /**
     * Names that selected streams may not reuse; validate only reads a copy of this list and never
     * changes it.
     */
    protected ArrayList<String> takenNames;

    protected TextView subtitle;
    protected RecyclerView recyclerView;
    protected StreamRecyclerViewAdapter adapter;
    protected Button positiveBtn;
    protected Button negativeBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.d_onvif_devices, container, false);

        // The arguments must hold a serializable "device" and a "takenNames" list, because
        // validate copies takenNames with new ArrayList, which needs a non-null list.
        device = (OnvifDevice) getArguments().getSerializable("device");
        takenNames = getArguments().getStringArrayList("takenNames");

        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);

        subtitle = (TextView) view.findViewById(android.R.id.text1);

        positiveBtn = (Button) view.findViewById(R.id.bt_positive);
        negativeBtn = (Button) view.findViewById(R.id.bt_negative);

        // setupAdapter has to run before setupRecyclerView, which attaches and fills the adapter
        // that setupAdapter creates.
        setupTitles();
        setupButtons();
        setupAdapter();
        setupRecyclerView();

        return view;
    }

    protected void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL_LIST));
        recyclerView.setAdapter(adapter);

        // One Item per stream, in the same order, so item index i maps back to stream i in
        // onValidationSucceeded.
        List<Item> list = new ArrayList<>(device.getStreams().size());

        for (OnvifStream s : device.getStreams()) {
            list.add(new Item(s));
        }

        adapter.setOnvifDevice(device);
        adapter.setParent(this);
        adapter.setList(list);
    }

    protected void setupButtons() {
        positiveBtn.setText(R.string.camlib_ok);
        positiveBtn.setVisibility(View.VISIBLE);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate())
                    onValidationSucceeded();
            }
        });

        negativeBtn.setText(R.string.camlib_cancel);
        negativeBtn.setVisibility(View.VISIBLE);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() is used rather than dismiss() so that onCancel runs and the target
                // hears RESULT_CANCELED.
                getDialog().cancel();
            }
        });
    }

    protected void setupTitles() {
        getDialog().setTitle(getString(R.string.camlib_discovered_profiles, Integer.toString(device.getNumber())));
        subtitle.setText(getString(R.string.camlib_discovered_profiles_details));
    }

    protected void setupAdapter() {
        adapter = new StreamRecyclerViewAdapter(getActivity());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // onCancel also runs on a back press or a touch outside the dialog; the target then gets
        // no data Intent.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
    }

    /**
     * Checks every selected row's trimmed name against the taken names and against the names of
     * earlier selected rows. It returns false if any row failed, marking each failing row with an
     * error.
     */
    private boolean validate() {
        List<String> temporaryTakenNames = new ArrayList<>(takenNames);
        boolean valid = true;

        for (int i = 0; i < adapter.getItems().size(); ++i) {
            Item item = adapter.getItems().get(i);

            Integer error = null;

            // Every row's old error is cleared first, including unselected rows, so messages from
            // an earlier OK press disappear.
            item.setNameError(null);

            if (item.getSelected()) {
                String name = item.getName().trim();

                if (name.isEmpty()) {
                    error = R.string.camlib_error_empty;
                } else if (temporaryTakenNames.contains(name)) {
                    error = R.string.camlib_error_name_taken;
                }

                if (error != null) {
                    item.setNameError(getString(error));

                    adapter.notifyItemChanged(i);

                    // Only the first failing row is scrolled to, because valid is still true only
                    // while that row is handled.
                    if (valid)
                        recyclerView.scrollToPosition(i);

                    valid = false;
                }

                // The name is added even when it failed, so a later row repeating it is flagged
                // too. For example, with takenNames [Door] and selected rows "Yard" and " Yard ",
                // the second row trims to Yard, finds it in the copy and gets the name-taken
                // error.
                temporaryTakenNames.add(name);
            }
        }

        return valid;
    }

    /**
     * Runs only after validate succeeds. The stored name is the untrimmed field text, because
     * trimming happens only inside validate.
     */
    private void onValidationSucceeded() {
        for (int i = 0; i < adapter.getItems().size(); ++i) {
            Item item = adapter.getItems().get(i);

            device.getStreams().get(i).setSelected(item.getSelected());
            device.getStreams().get(i).setName(item.getName());
        }

        Intent intent = new Intent();
        // The position is the device number minus one, so device 3 is reported as position 2.
        intent.putExtra(EXTRA_POSITION, device.getNumber() - 1);

        // dismiss() is used, not cancel(), so onCancel does not also send RESULT_CANCELED after
        // this result.
        getDialog().dismiss();
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }

    /**
     * Called from the adapter's video icon handler. It closes the dialog with dismiss, so no
     * cancel result follows, and sends the Camera with the device position under VIDEO_RESULT.
     */
    public void onVideoFeedClicked(Camera camera) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CAMERA, camera);
        intent.putExtra(EXTRA_POSITION, device.getNumber() - 1);

        getDialog().dismiss();
        getTargetFragment().onActivityResult(getTargetRequestCode(), VIDEO_RESULT, intent);
    }

    /**
     * Per-row edit buffer. The name and selection start as copies of the stream's values and
     * change only through the row's listeners; nameError holds the message set by validate and
     * cleared by the name watcher.
     */
    private static class Item {
        private OnvifStream stream;
        private String nameError;
        private String name;
        private Boolean selected;

        private Item(OnvifStream stream) {
            this.stream = stream;

            if (name == null && selected == null) {
                this.selected = stream.isSelected();
                this.name = stream.getName();
            }
        }

        public OnvifStream getStream() {
            return stream;
        }

        public String getNameError() {
            return nameError;
        }

        public void setNameError(String nameError) {
            this.nameError = nameError;
        }

        public String getName() {
            return name;
        }

        public void setName(String s) {
            name = s;
        }

        public Boolean getSelected() {
            return selected;
        }

        public void setSelected(Boolean b) {
            selected = b;
        }
    }

    /**
     * Row view that inflates its own layout in init, so every constructor sets mInflater before
     * calling init.
     */
    public static class StreamItemView extends RelativeLayout implements Bindable<Item> {
        protected EditText nameET;
        protected CompoundButton useCB;
        protected View videoV;
        protected TextWatcher nameWatcher;

        LayoutInflater mInflater;

        public StreamItemView(Context context) {
            super(context);

            mInflater = LayoutInflater.from(context);

            init();
        }

        public StreamItemView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            mInflater = LayoutInflater.from(context);

            init();
        }

        public StreamItemView(Context context, AttributeSet attrs) {
            super(context, attrs);

            mInflater = LayoutInflater.from(context);

            init();
        }

        public void init() {
            mInflater.inflate(R.layout.i_manage_onvif_stream, this, true);

            videoV = findViewById(R.id.iv_video);

            nameET = (EditText) findViewById(R.id.et_name);

            useCB = (CompoundButton) findViewById(R.id.sb_use);
        }

        @Override
        public void bind(Item item) {
            // The layout params are set on each bind so the row spans the full list width.
            setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            nameET.setText(item.getName());

            useCB.setChecked(item.getSelected());

            // The name field is editable only while the row is selected, the same rule the
            // checkbox listener applies on later changes.
            nameET.setEnabled(useCB.isChecked());

            // An error shows only on a selected row, so a row unchecked after failing keeps its
            // nameError but does not display it.
            nameET.setError(item.getSelected() ? item.getNameError() : null);
        }
    }

    /**
     * Adapter over Items. setOnvifDevice and setParent must be called before a video icon is
     * tapped, because showVideoDialog reads both.
     */
    public static class StreamRecyclerViewAdapter extends BaseRecyclerViewAdapter<Item, StreamItemView> {
        protected Context context;
        private OnvifDevice device;
        private OnvifStreamsDialogFragment parent;

        public StreamRecyclerViewAdapter(Context context) {
            this.context = context;
        }

        public void setOnvifDevice(OnvifDevice device) {
            this.device = device;
        }

        public void setParent(OnvifStreamsDialogFragment parent) {
            this.parent = parent;
        }

        @Override
        protected StreamItemView onCreateItemView(ViewGroup viewGroup, int viewType) {
            return new StreamItemView(context);
        }

        @Override
        public void onBindViewHolder(final SingleViewHolder<StreamItemView> holder, final int position) {
            // The previous item's listeners are detached first, so bind's setChecked and setText
            // do not write into that item.
            holder.getView().useCB.setOnCheckedChangeListener(null);
            holder.getView().nameET.removeTextChangedListener(holder.getView().nameWatcher);
            super.onBindViewHolder(holder, position);

            // The listeners below close over this Item, so after a rebind they act on the row's
            // new Item.
            final Item item = getItems().get(position);

            holder.getView().videoV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVideoDialog(item.getStream());
                }
            });

            holder.getView().useCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    holder.getView().nameET.setEnabled(isChecked);
                    item.setSelected(isChecked);
                }
            });

            holder.getView().nameWatcher = new NewValueWatcher() {
                @Override
                public void onNewValue(String s) {
                    // Skips callbacks that carry the current name, so an unchanged name keeps a
                    // pending error.
                    if (!s.equals(item.getName())) {
                        item.setName(s);
                        item.setNameError(null);
                    }
                }
            };
            holder.getView().nameET.addTextChangedListener(holder.getView().nameWatcher);
        }

        @UiThread
        protected void showVideoDialog(OnvifStream stream) {
            Camera camera = new Camera();
            camera.setUseCentralAddress(false);
            camera.setAddress(stream.getUri().getHost());
            String query = stream.getUri().getQuery();
            // The leading slash is dropped and any query is reattached; for example, path
            // /live/ch1 with query profile=2 gives live/ch1?profile=2.
            camera.setPath(stream.getUri().getPath().substring(1) + (query != null ? "?" + query : ""));
            int port = stream.getUri().getPort();
            // A port of -1 means the URI names no port, so the device's external port is used
            // instead.
            camera.setPort(port == -1 ? device.getExternalPort() : port);
            // Credentials are copied only when both the username and the password are set;
            // otherwise they are left unset here.
            if (device.getUsername() != null && device.getPassword() != null) {
                camera.setLogin(device.getUsername());
                camera.setPassword(device.getPassword());
            }


            parent.onVideoFeedClicked(camera);
        }
    }
}
