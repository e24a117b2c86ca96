package pl.bralelix.versacontrol.at;

import android.content.Context;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.util.HexUtils;

import ru.noties.debug.Debug;

/**
 * After the token arrives, registers the central with its filter mask and reports the response
 * through afterServerValidation.
 */
public class NotifServerRegistrationAT extends NotifServerValidationAT {
    private int filters;

    public NotifServerRegistrationAT(Context context, String mac, String id,
                                     NotifATCallback continueActivity, String filtersBitmap) {
        super(context, mac, id, continueActivity, false);

        // filters are given in the reverse order, so reverse the string
        if (filtersBitmap.length() != 7) {
            throw new IllegalArgumentException(
                    "Filters string should be 7-characters long, get " + filtersBitmap.length() + " characters.");
        }

        String reversedStringBitmap = new StringBuilder(filtersBitmap).reverse().toString();
        // "1000000" reverses to "0000001" and parses to 1, so the first character is bit 0. Seven
        // bits give at most 127, which fits the one-byte filters field.
        filters = Integer.parseInt(reversedStringBitmap, 2);

        // requested only now, so that the command is built with the filters
        getGcmToken();
    }

    @Override
    protected void receivedFcmToken(String token) {
        Debug.d("Registering central on server for receiving push notifications.");
        if (token == null || token.isEmpty()) {
            // no token, no registration: reported as a failed connection, so the caller goes on
            afterServerValidation(-1);
            return;
        }

        String command = "02";
        command += getCentralMac();
        command += getCentralId();
        command += "01";  // registration type: google cloud messaging
        command += HexUtils.fromInt(filters, 1);  // filters
        command += HexUtils.fromInt(token.length(), 2);  // token length
        command += HexUtils.fromByteArray(token.getBytes());

        int response = sendCommand(HexUtils.toByteArray(command));
        // The old legacy registration is removed only after the new registration succeeds, so a
        // failure keeps it.
        if (response == 1) {
            unregisterUsingLegacyToken(getCentralMac());
        }

        afterServerValidation(response);
    }

    @Override
    protected String getNoConnectionMessage() {
        return super.getNoConnectionMessage() + "\n\n" + getContext().getString(R.string.failed_register);
    }
}
