/*
 * Brings the notifications server in line with each central's push setting once the token arrives.
 * Centrals with push on are registered with their code and filters, and the others are
 * unregistered. Each success marks the central synchronized in the database and drops any legacy
 * registration; each failure is recorded under the central's name with its response code. The
 * collected failures are then handed to the main thread, which shows one dialog grouping them, but
 * only when the task was created with an Activity.
 */
package pl.bralelix.versacontrol.at;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.DaoSession;
import pl.bralelix.versacontrol.util.HexUtils;

import ru.noties.debug.Debug;

/**
 * Synchronizes centrals with notifications server.
 */
public class NotifServerSynchronizationAT extends NotifServerAT {
    /**
     * Centrals which are to be synchronized with server.
     */
    private final List<Central> centrals;

    /**
     * Same object as the base class context. checkUnsynchronized tests whether it is an Activity,
     * which decides whether a dialog may be shown.
     */
    private Context context;

    public NotifServerSynchronizationAT(Context context, List<Central> centrals) {
        super(context);
        this.context = context;
        this.centrals = centrals;

        // the token arrives asynchronously, the database is written off the main thread
        getGcmToken();
    }

    @Override
    protected void receivedFcmToken(String token) {
        HashMap<String, Integer> notSynch = new HashMap<>();
        // Without a token nothing is sent and no dialog is shown, so the centrals stay
        // unsynchronized.
        if (token == null || token.isEmpty()) {
            return;
        }

        try {
            DaoSession dao = ((Versa) getContext().getApplicationContext()).getDao();

            for (Central central : centrals) {
                Debug.d("Synchronizing central with MAC " + central.getMac() + " on push notifications server.");
                // Pads the MAC on the right with zeros to 16 characters, e.g. A1B2 becomes
                // A1B2000000000000; any space inside the MAC also turns into 0.
                String mac = String.format("%-16s", central.getMac()).replace(" ", "0");
                String command = "";
                if (central.getPush()) {
                    command += "02";  // registration command
                    command += mac;
                    command += central.getCode();
                    command += "01";  // registration type: google cloud messaging
                    // Reversed, the stored filter string reads as a binary number, e.g. 1000000
                    // becomes 0000001, which is 1.
                    String reversedFiltersBitmap = new StringBuilder(central.getPushFilters()).reverse().toString();
                    command += HexUtils.fromInt(Integer.parseInt(reversedFiltersBitmap, 2), 1);  // filters
                } else {
                    command += "03";  // unregistration command
                    command += mac;
                    command += "01";  // registration type: google cloud messaging
                }
                command += HexUtils.fromInt(token.length(), 2);  // token length
                command += HexUtils.fromByteArray(token.getBytes());

                int response = sendCommand(HexUtils.toByteArray(command));

                // A 1 counts as done for either command, and a 2 counts as done only for an
                // unregistration. Anything else, including -1 from a connection error, is kept for
                // the dialog.
                if (response == 1 || (response == 2 && !central.getPush())) {
                    // successfully synchronized with server
                    central.setSynchronizedWithNotificationsServer(true);
                    dao.update(central);
                    // Receives the padded MAC, the same form the server gets in the new command.
                    unregisterUsingLegacyToken(mac);
                } else {
                    // synchronization failed, so show some message
                    notSynch.put(central.getName(), response);
                }
                Debug.d("Central " + central.getName() + " - response: " + response);
            }
        } catch (Exception e) {
            // Any exception in the loop, such as a malformed filter string or a database error,
            // marks every central with code 2, including those already updated. So all of them
            // appear in the not-authorized list.
            Debug.e(e, "Failed to obtain GCM token.");

            for (Central central : centrals) {
                notSynch.put(central.getName(), 2);
            }
        }

        // show a dialog about centrals that failed to synchronize
        checkUnsynchronized(notSynch);
    }

    /**
     * Posted to the main looper because the dialog has to be built on the UI thread, while this is
     * called from the token executor.
     */
    private void checkUnsynchronized(HashMap<String, Integer> unsynchronized) {
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A service (a new token) has no window for the dialog: the failures are only
                // logged above.
                if (unsynchronized == null || unsynchronized.size() <= 0 || !(context instanceof Activity)) {
                    return;
                }

                String notificationsDisabled = "";
                String notAuthorized = "";
                for (Map.Entry<String, Integer> central : unsynchronized.entrySet()) {
                    String name = central.getKey();
                    Integer errorId = central.getValue();
                    // Codes 2, -1 and 0 go to the not-authorized list and 4 to the
                    // notifications-disabled list; other codes land in neither.
                    if (errorId.equals(2) || errorId.equals(-1) || errorId.equals(0)) {
                        notAuthorized += name + ", ";
                    } else if (errorId.equals(4)) {
                        notificationsDisabled += name + ", ";
                    }
                }

                String message = "";
                if (!notificationsDisabled.equals("")) {
                    // Drops the trailing comma and space, e.g. "Home, Office, " becomes "Home,
                    // Office".
                    notificationsDisabled = notificationsDisabled.substring(0, notificationsDisabled.length() - 2);
                    message += getContext().getString(R.string.notifs_disabled_synchr) + "\n" + notificationsDisabled +
                            "\n";
                }

                if (!notAuthorized.equals("")) {
                    notAuthorized = notAuthorized.substring(0, notAuthorized.length() - 2);
                    message += getContext().getString(R.string.failed_synchr_device) + "\n" + notAuthorized;
                }

                new AlertDialog.Builder(getContext()).setTitle(R.string.failed_synchr_title)
                                                     .setMessage(message)
                                                     .setPositiveButton(R.string.close, null)
                                                     .show();
            }
        });
    }
}
