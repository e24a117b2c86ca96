package pl.bralelix.versacontrol.at;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.util.HexUtils;
import pl.bralelix.onvifcamera.widget.ProgressDialogBuilder;

import ru.noties.debug.Debug;

/**
 * Task used for validation central with notifications server.
 */
public class NotifServerValidationAT extends NotifServerAT {
    private final NotifATCallback continueCallback;
    private final String mac, id;
    private AlertDialog waitingDialog;
    private Context context;

    /**
     * Shows a dialog, so it must be constructed on the UI thread with an activity context.
     */
    public NotifServerValidationAT(Context context, String mac, String id,
                                   NotifATCallback continueActivity) {
        super(context);
        this.context = context;
        continueCallback = continueActivity;

        showDownloadingDataDialog();
        // The MAC is padded, but the ID is not and must already be exactly 16 characters.
        mac = String.format("%-16s", mac).replace(" ", "0");  // pad with zeros to 16 chars

        if (mac.length() != 16) {
            throw new IllegalArgumentException(
                    "MAC should have 16 characters, get " + mac.length() + " characters.");
        }

        if (id.length() != 16) {
            throw new IllegalArgumentException(
                    "ID should have 16 characters, get " + id.length() + " characters.");
        }

        this.mac = mac;
        this.id = id;

        // the token arrives asynchronously in receivedFcmToken
        getGcmToken();
    }

    /**
     * The token is not used here. Validation sends 01, MAC and ID even when the token is null.
     */
    @Override
    protected void receivedFcmToken(String token) {
        Debug.d("Validating central data on server.");
        int response = sendCommand(HexUtils.toByteArray("01" + mac + id));
        afterServerValidation(response);
    }

    private void showDownloadingDataDialog() {
        waitingDialog = new ProgressDialogBuilder(getContext()).setTitle(R.string.waiting_title)
                                                               .setMessage(R.string.waiting)
                                                               .setCancelable(false)
                                                               .setPositiveButton(R.string.abort_connecting,
                                                                       new DialogInterface.OnClickListener() {
                                                                           @Override
                                                                           public void onClick(DialogInterface dialogInterface,
                                                                                               int i) {
                                                                               // Abort only closes the dialog. The request
                                                                               // continues, and afterServerValidation can still run
                                                                               // the callback later.
                                                                               waitingDialog.dismiss();
                                                                           }
                                                                       })
                                                               .show();
    }

    /**
     * Posted to the main looper because callers run on the token executor thread. The waiting
     * dialog is dismissed on every response.
     */
    void afterServerValidation(Integer response) {
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                waitingDialog.dismiss();

                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Log.e("Versa", "this is main loop");
                } else {
                    Log.e("Versa", "no main loop!! Error");
                }

                // The callback flags persist on the object, so on response 1 it runs with whatever
                // was set last (by default, synchronized and not disabled).
                if (response == 1) {
                    // central data valid
                    continueCallback.run();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(context).setPositiveButton(R.string.close,
                            null)
                                                                         .create();

                    // Response 2 shows an error and never runs the callback.
                    if (response == 2) {
                        // central data not valid
                        dialog.setTitle(R.string.error_data);
                        dialog.setMessage(
                                getContext().getString(R.string.error_auth_device));
                    } else if (response == 4) {
                        // notifications are disabled
                        continueCallback.setNotifCallback(true, true).run();
                        return;
                    } else {
                        // error while connecting to server
                        dialog.setTitle(R.string.error_title);
                        // Every other code, including -1 and 0, shows an error and runs the
                        // callback only after the dialog closes, with both flags false.
                        dialog.setMessage(getNoConnectionMessage());

                        // let the user continue after the dialog is dismissed
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                continueCallback.setNotifCallback(false, false).run();
                            }
                        });
                    }

                    dialog.show();
                }
            }
        });
    }

    public String getCentralMac() {
        return mac;
    }

    public String getCentralId() {
        return id;
    }

    protected String getNoConnectionMessage() {
        return getContext().getString(R.string.failed_check_device);
    }

    /**
     * A Runnable carrying two flags that afterServerValidation sets before running it. The
     * defaults are synchronized and not disabled.
     */
    public static abstract class NotifATCallback implements Runnable {
        private boolean synchr = true;
        private boolean notifDisabled = false;

        public NotifATCallback setNotifCallback(boolean isSynchr, boolean isDisabled) {
            synchr = isSynchr;
            notifDisabled = isDisabled;
            // Returns this so the call can be chained with run().
            return this;
        }

        public boolean isSynchr() {
            return synchr;
        }

        public boolean isNotifDisabled() {
            return notifDisabled;
        }
    }
}
