/*
 * Exports a central as a QR code from the row menu of the list of centrals, then checks the code
 * by reversing each step. It decodes the shown image to its hex text, decrypts that with an AES
 * key made from the MD5 of the export password, and parses the JSON back into QRCentralData. The
 * decoded name, MAC and id must match the first central saved.
 */
package pl.bralelix.versacontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralelix.versacontrol.activity.ManageTestSupport.app;
import static pl.bralelix.versacontrol.activity.ManageTestSupport.decodeQr;
import static pl.bralelix.versacontrol.activity.ManageTestSupport.enterDialogPassword;
import static pl.bralelix.versacontrol.activity.ManageTestSupport.idle;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.backup.QRCentralData;
import pl.bralelix.versacontrol.cryptography.AesCryptographer;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.fragment.dialog.QrExportDialog;
import pl.bralelix.versacontrol.util.HexUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityQrExportTest {

    @Test
    public void exportedQrCodeHoldsTheEncryptedCentral() throws Exception {
        // two centrals, so the list stays open instead of connecting to the only one
        app().getDao().insert(new Central(null, "Home", "0A1B2C3D4E5F", "0102030405060708", "1234", 0, false, false,
                "0000000", true, false, 0L, null, null, null, null, null));
        // Home has number 0 and Shop number 1. The assertions below expect row 0 to be Home.
        app().getDao().insert(new Central(null, "Shop", "0A1B2C3D4E60", "0102030405060709", "1234", 0, false, false,
                "0000000", true, false, 1L, null, null, null, null, null));
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        idle();

        RecyclerView list = activity.findViewById(android.R.id.list);
        // measure with zero specs (UNSPECIFIED) followed by layout lets the RecyclerView create
        // its row views. Without the layout getChildAt(0) would have no row to return.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).findViewById(R.id.iv_central_actions).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the export item instead of tapping the shown
        // menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_centrals_qr_export));
        // The password typed here is the one the exported data is encrypted with.
        enterDialogPassword(activity, "abc123");

        // Picks the QrExportDialog out of the support fragments. If none is shown the variable
        // stays null and the next line fails.
        QrExportDialog dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof QrExportDialog) {
                dialog = (QrExportDialog) f;
            }
        }
        ImageView image = dialog.getView().findViewById(R.id.generated_qr);
        // The QR text is the encrypted data written as hex.
        String hex = decodeQr(((BitmapDrawable) image.getDrawable()).getBitmap()).getText();

        // MD5 gives a 16-byte digest, which serves as the AES key, matching what the export does
        // with the same password.
        byte[] key = MessageDigest.getInstance("MD5").digest("abc123".getBytes());
        String json = new String(new AesCryptographer(key).decrypt(HexUtils.toByteArray(hex)), StandardCharsets.UTF_8);
        QRCentralData data = new Gson().fromJson(json, QRCentralData.class);
        assertEquals("Home", data.getName());
        // The MAC comes back as stored, without separators, and the id holds the central's code.
        assertEquals("0A1B2C3D4E5F", data.getMac());
        assertEquals("0102030405060708", data.getId());
    }
}
