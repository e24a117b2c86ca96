/*
 * Lists cameras in a RecyclerView and adds the ones found by ONVIF discovery. The discover button
 * adds an OnvifFragment without a view, tagged ONVIF_FRAGMENT_TAG and targeted at this fragment,
 * passing the names already in the list. Its answer arrives in onActivityResult, which appends the
 * returned cameras on RESULT_OK and removes that fragment for every result. Tapping a row opens
 * SampleCameraActivity on the whole list, starting at that row.
 */
package pl.bralelix.onvifcamera.sample;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.onvifcamera.R;
import pl.bralelix.onvifcamera.model.Camera;
import pl.bralelix.onvifcamera.onvif.OnvifFragment;
import pl.bralelix.onvifcamera.widget.BaseRecyclerViewAdapter;
import pl.bralelix.onvifcamera.widget.Bindable;
import pl.bralelix.onvifcamera.widget.SingleViewHolder;

public class SampleCameraConfigFragment extends Fragment {

    private static final int MANUAL_DIALOG_REQUEST = 1;
    private static final int ONVIF_FRAGMENT_REQUEST = 2;
    private static final String ONVIF_FRAGMENT_TAG = "onvif_fragment";
    /**
     * Properties
     */
    protected CameraRecyclerViewAdapter adapter;
    protected RecyclerView recyclerView;
    private DialogFragment onvifDialog;

    private Dialog waitingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_sample_camera_config, container, false);
        adapter = new CameraRecyclerViewAdapter();
        // The adapter keeps this context to build row views and to start the camera activity, so
        // it must be set before the first bind.
        adapter.context = getActivity();
        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.bt_discover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddAutoButtonClick();
            }
        });
        return view;
    }

    protected void onAddAutoButtonClick() {
        showOnvifDialog();
    }

    public static class CameraItemView extends RelativeLayout implements Bindable<Camera> {

        public CameraItemView(Context context) {
            super(context);
            inflate(context, R.layout.i_sample_camera, this);
        }

        @Override
        public void bind(Camera value) {
            setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            ((TextView) findViewById(android.R.id.text1)).setText(value.getName());
            ((TextView) findViewById(android.R.id.text2)).setText(value.getAddress() + ":" + value.getPort() + "/" + value.getPath());
        }
    }

    public static class CameraRecyclerViewAdapter extends BaseRecyclerViewAdapter<Camera, CameraItemView> {
        protected Context context;

        @Override
        protected CameraItemView onCreateItemView(ViewGroup viewGroup, int viewType) {
            return new CameraItemView(context);
        }

        @Override
        public void onBindViewHolder(final SingleViewHolder<CameraItemView> holder, int position) {
            super.onBindViewHolder(holder, position);
            // A tap shows the listed cameras' video, starting with this one.
            holder.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SampleCameraActivity.class);
                    // The items are copied into an ArrayList, which is Serializable, so the
                    // activity receives the list as it stood at tap time.
                    intent.putExtra(SampleCameraActivity.EXTRA_CAMERAS, new ArrayList<>(getItems()));
                    // getAdapterPosition is read at tap time, not at bind time, so the position
                    // still holds after later insertions.
                    intent.putExtra(SampleCameraActivity.EXTRA_POSITION, holder.getAdapterPosition());
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every request code is handled the same way. On RESULT_OK, data must carry a
        // "cameras_to_add" list, which is appended after the existing rows.
        if (resultCode == Activity.RESULT_OK) {
            List<Camera> cameras = (List<Camera>) data.getSerializableExtra("cameras_to_add");
            adapter.addAll(cameras);
        }
        // This removal runs for every result, so the discovery fragment is gone once it has
        // answered, and the next discover tap can add a fresh one under the same tag.
        getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(ONVIF_FRAGMENT_TAG)).commit();
    }

    private void showDetailsDialog(Camera camera) {

    }

    private void showRemoveDialog(final Camera data) {

    }

    public void showOnvifDialog() {
        // Current camera names are passed as "existing_names".
        ArrayList<String> usedNames = new ArrayList<>();

        for (Camera c : adapter.getItems()) {
            usedNames.add(c.getName());
        }
        Bundle args = new Bundle();
        args.putStringArrayList("existing_names", usedNames);
        OnvifFragment fragment = new OnvifFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(this, ONVIF_FRAGMENT_REQUEST);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The fragment is added with a tag but no container, so it takes no place in this layout.
        transaction.add(fragment, ONVIF_FRAGMENT_TAG);
        transaction.commit();
    }

}
