/*
 * Robolectric tests of CamerasConfigFragment, the camera page of the central editor. Before each
 * test a camera from startCamera answers discovery, wifi is enabled, and the central Home with the
 * cameras Gate and Porch is stored; the editor is then opened on it at pager page 2, and the test
 * waits for the fragment's view. The tests cover discovery and its empty case, the login, streams,
 * preview and external-data dialog chain, manual add, edit, reorder and delete followed by save,
 * and QR export and import. Edits go into activity.getCameras() and reach the database only
 * through the save menu item. dialog, row, view, waitFor and playable come from CameraStandIns.
 */
package pl.bralelix.versacontrol.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.bralelix.onvifcamera.onvif.dialog.AlertDialogFragment;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifDevicesDialogFragment;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifExternalDataDialogFragment;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifLoginDialogFragment;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifStreamsDialogFragment;
import pl.bralelix.onvifcamera.video.VideoFragment;
import pl.bralelix.stand.camera.OnvifCameraStandIn;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa_;
import pl.bralelix.versacontrol.activity.ModifyCentralActivity_;
import pl.bralelix.versacontrol.dao.Camera;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.fragment.dialog.CameraDetailsDialogFragment;
import pl.bralelix.versacontrol.fragment.dialog.QrCodePasswordDialog;
import pl.bralelix.versacontrol.fragment.dialog.QrExportDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralelix.onvifcamera.CameraStandIns.*;

/** The camera page of the central editor: discovery, adding by hand, QR export and import. */
@RunWith(RobolectricTestRunner.class)
public class CamerasConfigFragmentTest {

    /**
     * Started in setUp and stopped in tearDown; a test that stops it restarts it before ending.
     */
    private OnvifCameraStandIn camera;
    private Central central;
    private ModifyCentralActivity_ activity;
    private CamerasConfigFragment page;

    @Before
    public void setUp() throws Exception {
        camera = startCamera();
        wifi();
        // The central's cameras are seeded as Gate, number 0 with its own address, and Porch,
        // number 1 using the central's address, so the editor's list starts at two.
        central = new Central(null, "Home", "0A1B2C3D4E5F", "0102030405060708", "1234", 0,
                false, false, "0000000", true, false, 0, null, null, null, null, null);
        Versa_.getInstance().getDao().getCentralDao().insert(central);
        Versa_.getInstance().getDao().getCameraDao().insert(
                new Camera(null, "Gate", "127.0.0.1", false, 554, "gate", null, null, 0, central.getId()));
        Versa_.getInstance().getDao().getCameraDao().insert(
                new Camera(null, "Porch", null, true, 554, "porch", null, null, 1, central.getId()));
        activity = Robolectric.buildActivity(ModifyCentralActivity_.class,
                ModifyCentralActivity_.intent(Versa_.getInstance()).centralId(central.getId()).get()).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // waitFor retries the lookup until it returns a fragment that has a view.
        page = waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof CamerasConfigFragment && f.getView() != null) {
                    return (CamerasConfigFragment) f;
                }
            }
            return null;
        });
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    @Test
    public void discoveryListsTheCamerasFoundOnWifi() throws Exception {
        page.getView().findViewById(R.id.fab_add_auto).performClick();

        OnvifDevicesDialogFragment devices = dialog(activity, OnvifDevicesDialogFragment.class);
        View row = row(devices.getDialog(), 0);
        assertEquals("Camera 1", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // The confirm button of the devices dialog is still disabled right after the camera is
        // listed.
        assertFalse(view(devices.getDialog(), R.id.bt_positive).isEnabled());
    }

    @Test
    public void noCameraFoundShowsTheAlert() throws Exception {
        // Stopped before discovery so nothing answers; the camera is started again at the end
        // because tearDown stops it.
        camera.stop();
        page.getView().findViewById(R.id.fab_add_auto).performClick();

        AlertDialogFragment alert = dialog(activity, AlertDialogFragment.class);
        TextView message = alert.getDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.camlib_no_cameras_discovered), message.getText().toString());
        camera = startCamera();
    }

    @Test
    public void pickedStreamsAreAddedAsCamerasOnceLoggedInAndNamed() throws Exception {
        // Makes the main stream's address play, which the preview below waits for.
        playable(MAIN_PLAYBACK);
        page.getView().findViewById(R.id.fab_add_auto).performClick();
        row(dialog(activity, OnvifDevicesDialogFragment.class).getDialog(), 0).performClick();

        // a wrong password is refused and asked again
        login("nope");
        // After the refused password, the login dialog is shown again with its error text visible.
        OnvifLoginDialogFragment again = dialog(activity, OnvifLoginDialogFragment.class);
        assertEquals(View.VISIBLE, view(again.getDialog(), android.R.id.text1).getVisibility());
        login(PASSWORD);

        // preview of the main stream, then back to the streams
        OnvifStreamsDialogFragment streams = dialog(activity, OnvifStreamsDialogFragment.class);
        // The second stream's name comes prefilled as "sub".
        assertEquals("sub", ((EditText) row(streams.getDialog(), 1).findViewById(R.id.et_name)).getText().toString());
        row(streams.getDialog(), 0).findViewById(R.id.iv_video).performClick();
        VideoFragment preview = dialog(activity, VideoFragment.class);
        View problem = preview.getView().findViewById(R.id.l_problem_wrapper);
        waitFor(() -> problem.getVisibility() == View.GONE);
        // Cancelling the preview returns to the streams dialog, which is fetched again below.
        preview.getDialog().cancel();

        // an empty or taken name is refused
        streams = dialog(activity, OnvifStreamsDialogFragment.class);
        ((CompoundButton) row(streams.getDialog(), 0).findViewById(R.id.sb_use)).setChecked(true);
        // A blank name and Gate, the name of an existing camera, are both refused: the field gets
        // an error and the dialog stays open.
        for (String refused : new String[] {" ", "Gate"}) {
            ((EditText) row(streams.getDialog(), 0).findViewById(R.id.et_name)).setText(refused);
            view(streams.getDialog(), R.id.bt_positive).performClick();
            // An effectively final copy for the lambda, since streams is reassigned above.
            OnvifStreamsDialogFragment shown = streams;
            waitFor(() -> ((EditText) row(shown.getDialog(), 0).findViewById(R.id.et_name)).getError() != null);
            assertTrue(streams.getDialog().isShowing());
        }
        ((EditText) row(streams.getDialog(), 0).findViewById(R.id.et_name)).setText("Door");
        view(streams.getDialog(), R.id.bt_positive).performClick();

        OnvifExternalDataDialogFragment external = dialog(activity, OnvifExternalDataDialogFragment.class);
        // The external-data dialog comes prefilled with the discovered camera's address.
        assertEquals("127.0.0.1", ((EditText) view(external.getDialog(), R.id.et_address)).getText().toString());
        view(external.getDialog(), R.id.bt_positive).performClick();
        // Confirming the devices dialog ends the flow and adds the picked stream.
        view(dialog(activity, OnvifDevicesDialogFragment.class).getDialog(), R.id.bt_positive).performClick();

        List<Camera> cameras = activity.getCameras();
        // The camera is added after the dialogs close, so the test waits for the two seeded
        // cameras plus Door.
        waitFor(() -> cameras.size() == 3);
        Camera door = cameras.get(2);
        assertEquals("Door", door.getName());
        assertEquals("127.0.0.1", door.getAddress());
        assertEquals(554, (int) door.getPort());
        // The path keeps the query part of the stream's address.
        assertEquals("main?channel=1", door.getPath());
        assertEquals(USER, door.getLogin());
        assertEquals(PASSWORD, door.getPassword());
        // No fragment with the "onvif_fragment" tag remains once the flow is done.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("onvif_fragment"));
    }

    @Test
    public void camerasAreAddedEditedReorderedAndDeletedByHand() throws Exception {
        page.getView().findViewById(R.id.fab_add_manually).performClick();
        CameraDetailsDialogFragment details = dialog(activity, CameraDetailsDialogFragment.class);
        text(details, R.id.et_name, "Gate");
        // Gate is already taken, so the dialog stays open.
        view(details.getDialog(), R.id.bt_positive).performClick();
        assertTrue(details.getDialog().isShowing());
        text(details, R.id.et_name, "Yard");
        ((CheckBox) view(details.getDialog(), R.id.cb_use_central_address)).setChecked(false);
        text(details, R.id.et_address, "127.0.0.1");
        // An empty port is stored as 554, as asserted below.
        text(details, R.id.et_port, "");
        text(details, R.id.et_path, "live");
        view(details.getDialog(), R.id.bt_positive).performClick();

        List<Camera> cameras = activity.getCameras();
        assertEquals(3, cameras.size());
        Camera yard = cameras.get(2);
        assertEquals(554, (int) yard.getPort());
        assertFalse(yard.getUseCentralAddress());

        listRow(2).performClick();
        details = dialog(activity, CameraDetailsDialogFragment.class);
        text(details, R.id.et_name, "Yard 2");
        view(details.getDialog(), R.id.bt_positive).performClick();
        // Editing changes the listed object in place rather than replacing it.
        assertTrue(cameras.get(2) == yard);

        // The starting order Gate, Porch, Yard becomes Porch, Gate, Yard; the delete icon of row 1
        // then removes Gate, leaving Porch and Yard 2.
        page.adapter.onItemMove(0, 1);
        listRow(1).findViewById(android.R.id.icon).performClick();
        AlertDialog confirm = waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> cameras.size() == 2);

        // saved with the central, numbered in this order
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Saving finishes the editor, which the test waits for before reading the database.
        waitFor(() -> activity.isFinishing());
        // Cleared so the central and its camera list below are read again rather than taken from
        // what the DAO holds in memory.
        Versa_.getInstance().getDao().clear();
        List<Camera> saved =
                Versa_.getInstance().getDao().getCentralDao().load(central.getId()).getCameraList();
        assertEquals(2, saved.size());
        assertEquals("Porch", saved.get(0).getName());
        assertEquals("Yard 2", saved.get(1).getName());
        // Numbers follow the list order at save time, so Yard 2, second after the move and delete,
        // gets 1.
        assertEquals(1, saved.get(1).getNumber());
    }

    @Test
    public void aCameraExportedAsQrIsImportedByScanning() throws Exception {
        // Exports the first row, Gate, after a password for the QR content is entered.
        listRow(0).findViewById(R.id.export).performClick();
        QrCodePasswordDialog password = dialog(activity, QrCodePasswordDialog.class);
        text(password, R.id.et_password, "abc123");
        view(password.getDialog(), R.id.bt_positive).performClick();
        QrExportDialog export = dialog(activity, QrExportDialog.class);
        // Rebuilds the QR content by encrypting the dialog's centralJson argument with the same
        // password, to be fed back as a scan result.
        String qr = export.encryptQRCode("abc123", export.getArguments().getString("centralJson"));
        export.getDialog().dismiss();

        page.getView().findViewById(R.id.fab_add_qr).performClick();
        // The add-by-QR button starts an activity for result; its reply carries the content under
        // the "central data" extra.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("central data", qr));
        password = dialog(activity, QrCodePasswordDialog.class);
        text(password, R.id.et_password, "abc123");
        view(password.getDialog(), R.id.bt_positive).performClick();

        CameraDetailsDialogFragment details = dialog(activity, CameraDetailsDialogFragment.class);
        // The decrypted data prefills Gate's path; the name has to change because Gate is taken.
        assertEquals("gate", ((EditText) view(details.getDialog(), R.id.et_path)).getText().toString());
        text(details, R.id.et_name, "Gate 2");
        view(details.getDialog(), R.id.bt_positive).performClick();

        Camera imported = activity.getCameras().get(2);
        assertEquals("Gate 2", imported.getName());
        assertEquals("127.0.0.1", imported.getAddress());
        // Address and port come over from the exported camera.
        assertEquals(554, (int) imported.getPort());
    }

    private void login(String password) throws Exception {
        OnvifLoginDialogFragment login = dialog(activity, OnvifLoginDialogFragment.class);
        ((EditText) view(login.getDialog(), R.id.et_username)).setText(USER);
        ((EditText) view(login.getDialog(), R.id.et_password)).setText(password);
        view(login.getDialog(), R.id.bt_positive).performClick();
        // Waits until the dialog is gone or hidden, which covers both an accepted and a refused
        // login.
        waitFor(() -> login.getDialog() == null || !login.getDialog().isShowing());
    }

    private static void text(android.support.v4.app.DialogFragment dialog, int id, String text) {
        ((EditText) view(dialog.getDialog(), id)).setText(text);
    }

    private View listRow(int position) throws Exception {
        // Polls until the list has laid out a view holder at the position, then returns its row
        // view.
        RecyclerView list = page.getView().findViewById(android.R.id.list);
        return waitFor(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }
}
