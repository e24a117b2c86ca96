/*
 * Removes one central from push notifications on the server. Once the token arrives, it sends the
 * legacy unregistration and then the unregistration with the current token, ignoring both replies.
 */
package pl.bralelix.versacontrol.at;

import android.content.Context;

import pl.bralelix.versacontrol.util.HexUtils;

import ru.noties.debug.Debug;

public class NotifServerUnregistrationAT extends NotifServerAT {
    private final String mac;

    public NotifServerUnregistrationAT(Context context, String mac) {
        super(context);
        // Padding brings shorter MACs to exactly 16 characters, so the check below only rejects
        // MACs longer than 16.
        mac = String.format("%-16s", mac).replace(" ", "0");  // pad with zeros to 16 chars
        if (mac.length() != 16) {
            throw new IllegalArgumentException(
                    "MAC should have 16 characters, get " + mac.length() + " characters.");
        }
        this.mac = mac;

        getGcmToken();
    }

    @Override
    protected void receivedFcmToken(String token) {
        Debug.d("Unregistering central from receiving push notifications.");
        // Without a token neither the legacy nor the current unregistration is sent.
        if (token == null || token.isEmpty()) {
            return;
        }

        unregisterUsingLegacyToken(mac);

        String command = "03";
        command += mac;
        command += "01";  // registration type: google cloud messaging
        command += HexUtils.fromInt(token.length(), 2);  // token length
        command += HexUtils.fromByteArray(token.getBytes());

        sendCommand(HexUtils.toByteArray(command));
    }
}
