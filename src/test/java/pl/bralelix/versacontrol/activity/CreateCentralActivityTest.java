package pl.bralelix.versacontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralelix.versacontrol.activity.ManageTestSupport.app;
import static pl.bralelix.versacontrol.activity.ManageTestSupport.decodeQr;
import static pl.bralelix.versacontrol.activity.ManageTestSupport.enterDialogPassword;
import static pl.bralelix.versacontrol.activity.ManageTestSupport.idle;
import static pl.bralelix.versacontrol.activity.ManageTestSupport.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pl.bralelix.versacontrol.NotifStandIns;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.backup.QRCentralData;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.EventDao;
import pl.bralelix.versacontrol.fragment.dialog.QrExportDialog;

@RunWith(RobolectricTestRunner.class)
public class CreateCentralActivityTest {

    private CreateCentralActivity_ activity;

    /**
     * skipIntros runs before the activity is built. The idle() afterwards settles the work the
     * activity queued at creation.
     */
    @Before
    public void setUp() {
        ManageTestSupport.skipIntros();
        activity = Robolectric.buildActivity(CreateCentralActivity_.class).setup().get();
        idle();
    }

    /**
     * Reads the field as shown, which includes any formatting the field applied to the typed text.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the TextInputLayout's error, or null when the field has none.
     */
    private CharSequence error(int id) {
        return ((TextInputLayout) activity.findViewById(id)).getError();
    }

    /**
     * setText goes through the field's text watchers, which is how the MAC and code get
     * reformatted in the checks below.
     */
    private void type(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    @Test
    public void addByHandValidatesFieldsAndSavesWithEventSlots() throws Exception {
        // Tapping Next with all four fields empty sets error_empty on each of their layouts.
        activity.findViewById(R.id.bt_step_next).performClick();
        assertEquals(activity.getString(R.string.error_empty), error(R.id.til_name));
        assertEquals(activity.getString(R.string.error_empty), error(R.id.til_mac));
        assertEquals(activity.getString(R.string.error_empty), error(R.id.til_code));
        assertEquals(activity.getString(R.string.error_empty), error(R.id.til_user));

        type(R.id.et_name, "Home");
        type(R.id.et_mac, "0013a2b4c5d6");
        type(R.id.et_code, "0123456789abcdef");
        type(R.id.et_user, "12");
        // Twelve hex digits "0013a2b4c5d6" come out as six uppercase colon-separated pairs.
        // Sixteen digits "0123456789abcdef" come out as eight space-separated pairs.
        assertEquals("00:13:A2:B4:C5:D6", text(R.id.et_mac));
        assertEquals("01 23 45 67 89 AB CD EF", text(R.id.et_code));
        activity.findViewById(R.id.bt_step_next).performClick();
        // User "12" is rejected with error_data, and the name error from the first tap is gone, so
        // each Next rechecks every field.
        assertEquals(activity.getString(R.string.error_data), error(R.id.til_user));
        assertNull(error(R.id.til_name));

        try (NotifStandIns standIns = new NotifStandIns()) {
            type(R.id.et_user, "1234");
            activity.findViewById(R.id.bt_step_next).performClick();
            // Moving to page 1 does not happen at once after the tap, so the test waits for the
            // pager instead of asserting straight away.
            waitFor(() -> ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem() == 1);
            // Two more Next taps walk through the rest of the wizard, and the activity finishes
            // once the central is saved.
            activity.findViewById(R.id.bt_step_next).performClick();
            idle();
            activity.findViewById(R.id.bt_step_next).performClick();
            waitFor(() -> activity.isFinishing());
        }

        List<Central> centrals = app().getDao().getCentralDao().loadAll();
        assertEquals(1, centrals.size());
        Central central = centrals.get(0);
        assertEquals("Home", central.getName());
        assertEquals(NotifStandIns.MAC, central.getMac());
        assertEquals(NotifStandIns.CODE, central.getCode());
        assertEquals("1234", central.getUser());
        // The saved central has push on and is marked as synchronized with the notification
        // server.
        assertTrue(central.getPush() && central.getSynchronizedWithNotificationsServer());
        // 2047 event rows tied to the new central's id are created along with it.
        assertEquals(2047, app().getDao().getEventDao().queryBuilder()
                .where(EventDao.Properties.CentralId.eq(central.getId())).count());
    }

    /** Scans a QR code the app produced: the scanner's decode callback gets zxing's result. */
    private void scan(String password) throws Exception {
        // The constructor takes name, id and MAC, in that order. The later checks show the id
        // "0102030405060708" landing in the code field and "0A1B2C3D4E5F" in the MAC field.
        String json = new Gson().toJson(new QRCentralData("Garage", "0102030405060708", "0A1B2C3D4E5F"));
        // The JSON is encrypted with "abc123" by the app's own export dialog and drawn as a
        // bitmap. zxing then decodes it, so the scanner receives a real Result.
        Result decoded = decodeQr(QrExportDialog.generateQrBitmap(new QrExportDialog().encryptQRCode("abc123", json)));

        // The menu item starts the scanner for a result. Robolectric does not launch it, so the
        // test builds the scanner from the same intent.
        shadowOf(activity).clickMenuItem(R.id.scan_qrcode);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QRCodeScannerActivity_.class.getName(), started.intent.getComponent().getClassName());

        QRCodeScannerActivity_ scanner = Robolectric.buildActivity(QRCodeScannerActivity_.class, started.intent).create().get();
        // Feeds the decode callback directly, with no camera. The scanner must finish with
        // RESULT_OK and a result intent.
        scanner.barcodeResult(new BarcodeResult(decoded, null));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();

        // Hands the scanner's result back to the form, which then asks for the export password in
        // a dialog.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        enterDialogPassword(activity, password);
    }

    @Test
    public void addFromQrCodeFillsTheFields() throws Exception {
        // With the right password the fields are filled and formatted the same way as typed input.
        scan("abc123");

        assertEquals("Garage", text(R.id.et_name));
        assertEquals("0A:1B:2C:3D:4E:5F", text(R.id.et_mac));
        assertEquals("01 02 03 04 05 06 07 08", text(R.id.et_code));
    }

    @Test
    public void addFromQrCodeWithWrongPasswordShowsError() throws Exception {
        // "wrong1" is not the password the data was encrypted with, so a qr_scan_failed dialog
        // appears and the name stays empty.
        scan("wrong1");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.qr_scan_failed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("", text(R.id.et_name));
    }
}
