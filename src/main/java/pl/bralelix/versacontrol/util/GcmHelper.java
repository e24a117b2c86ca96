/*
 * Helpers for Google Play services. One checks that the services are available and shows a
 * resolution dialog, with an optional custom message and button, when the user can fix the
 * problem. The other reads a registration token stored by the older GCM flow in private shared
 * preferences.
 */
package pl.bralelix.versacontrol.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import ru.noties.debug.Debug;

public class GcmHelper {

    public static boolean checkPlayServices(Activity activity, int requestCode, String message, String btnText, DialogInterface.OnClickListener btnListener) {
        final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        final int resultCode = availability.isGooglePlayServicesAvailable(activity);

        // Any result other than SUCCESS returns false, whether or not a dialog was shown;
        // requestCode is the code under which the resolution flow reports back to the activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(resultCode)) {
                // The cast requires the error dialog to be an AlertDialog; the message and the
                // negative button replace the defaults only when they are non-null, and
                // btnListener may itself be null.
                AlertDialog dialog = (AlertDialog) availability.getErrorDialog(activity, resultCode, requestCode);
                if (message != null)
                    dialog.setMessage(message);

                if (btnText != null)
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, btnText, btnListener);

                dialog.show();
            } else {
                // Errors the user cannot resolve only get logged, with no dialog.
                Debug.i("This device is not supported.");
            }
            return false;
        }
        return true;
    }

    public static String getLegacyGcmToken(Context context) {
        // The preferences file is named after this class's simple name and the token is read under
        // "reg_id"; when none is stored the default is returned, and the warning is logged only
        // when a token is found.
        final SharedPreferences prefs = context.getSharedPreferences(GcmHelper.class.getSimpleName(), Context.MODE_PRIVATE);
        String res = prefs.getString("reg_id", "");

        if (!res.isEmpty()) {
            Debug.w("Found legacy GCM token.");
        }
        return res;
    }
}
