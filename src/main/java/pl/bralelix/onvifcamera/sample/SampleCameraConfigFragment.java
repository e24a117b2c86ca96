package pl.bralelix.onvifcamera.sample;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.onvifcamera.model.Camera;
import pl.bralelix.onvifcamera.onvif.OnvifFragment;
import pl.bralelix.onvifcamera.widget.BaseRecyclerViewAdapter;
import pl.bralelix.onvifcamera.widget.Bindable;
import pl.bralelix.onvifcamera.widget.SingleViewHolder;

/**
 * Sample screen listing configured cameras and starting ONVIF discovery.
 */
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

    protected void onAddAutoButtonClick() {
        showOnvifDialog();
    }

    public static class CameraItemView extends RelativeLayout implements Bindable<Camera> {

        public CameraItemView(Context context) {
            super(context);
        }

        @Override
        public void bind(Camera value) {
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

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Read only on RESULT_OK; other results may carry no data.
            List<Camera> cameras = (List<Camera>) data.getSerializableExtra("cameras_to_add");
            adapter.addAll(cameras);
        }
        // The OnvifFragment is removed after every result, found by the tag it was added under in
        // showOnvifDialog.
        getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(ONVIF_FRAGMENT_TAG)).commit();
    }

    private void showDetailsDialog(Camera camera) {

    }

    private void showRemoveDialog(final Camera data) {

    }

    public void showOnvifDialog() {
        // Current camera names are passed as "existingNames".
        ArrayList<String> usedNames = new ArrayList<>();

        for (Camera c : adapter.getItems()) {
            usedNames.add(c.getName());
        }
        Bundle args = new Bundle();
        args.putStringArrayList("existingNames", usedNames);
        OnvifFragment fragment = new OnvifFragment();
        fragment.setArguments(args);
        // Its results return to onActivityResult under ONVIF_FRAGMENT_REQUEST.
        fragment.setTargetFragment(this, ONVIF_FRAGMENT_REQUEST);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Added with a tag and no container, so it places no view in the layout.
        transaction.add(fragment, ONVIF_FRAGMENT_TAG);
        transaction.commit();
    }

}
