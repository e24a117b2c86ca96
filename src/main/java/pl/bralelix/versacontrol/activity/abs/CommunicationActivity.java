/*
 * Base activity that connects to a central through CommunicationService. connectToCentral shows a
 * waiting dialog, then starts and binds the service, and queues an MSG_CONNECT message that
 * carries the central's id, MAC and code. Once the binding arrives, the activity registers its own
 * Messenger as a client and only then sends the queued message. Replies pass through
 * IncomingHandler into onServiceMessage. On success or on any failure that method closes the
 * waiting dialog and unbinds, then either opens the central's screen or shows a shared error
 * dialog. Subclasses can hook the abort and error-dismiss callbacks and send further messages
 * while bound.
 */
package pl.bralelix.versacontrol.activity.abs;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa;
import pl.bralelix.versacontrol.activity.CentralActivity_;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.CentralDao;
import pl.bralelix.versacontrol.service.CommunicationService;
import pl.bralelix.onvifcamera.widget.ProgressDialogBuilder;

import ru.noties.debug.Debug;

@EActivity
public abstract class CommunicationActivity extends SecuredActivity {
    @App
    protected Versa app;

    /**
     * Reply channel handed to the service as replyTo. It wraps a handler that holds the activity
     * only through a weak reference, so a message still pending from the service does not keep a
     * destroyed activity reachable.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler(this));
    /**
     * The service-side Messenger. It is set in onServiceConnected and cleared in
     * onServiceDisconnected, and stays null until the binding arrives.
     */
    private Messenger communicationService;
    private boolean isServiceBound = false; // true once bindService has been called
    private AlertDialog errorDialog;
    private AlertDialog waitingDialog;
    /**
     * The MSG_CONNECT prepared by connectToCentral. It is held until this client is registered,
     * then sent once and cleared.
     */
    private Message onBindMessage;
    /**
     * Set by abortConnecting and never reset in this class. Once it is true, IncomingHandler drops
     * every later service message for this activity.
     */
    private boolean abortConnecting = false;

    /**
     * Handle incoming messages from CommunicationService
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<CommunicationActivity> activity;
        private IncomingHandler(final CommunicationActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage (Message msg) {
            CommunicationActivity target = activity.get();
            // The activity may already have been collected, in which case the message is ignored.
            if (target == null) return;
            if (!target.abortConnecting) target.onServiceMessage(msg);
        }
    }

    /**
     * The first block does the shared cleanup: success and every failure except MSG_CENTRAL_BUSY
     * close the waiting dialog, and the failures also unbind. The switch then runs the action for
     * each message: success unbinds and opens the central by the reply's id, busy only changes the
     * waiting text and leaves the dialog open, and each failure shows its own error text.
     */
    protected void onServiceMessage(Message msg) {
        if (msg.what == CommunicationService.MSG_CONNECTED_SUCCESSFUL) {
            hideWaitingDialog();
        } else if (msg.what == CommunicationService.MSG_CENTRAL_OFFLINE
                || msg.what == CommunicationService.MSG_SERVER_CONNECTION_FAILED
                || msg.what == CommunicationService.MSG_AUTHORIZATION_FAILED
                || msg.what == CommunicationService.MSG_CENTRAL_CONNECTION_FAILED) {
            //close connection with service
            unbindCommunicationService();
            hideWaitingDialog();
        }
        switch (msg.what) {
            case CommunicationService.MSG_CONNECTED_SUCCESSFUL:
                Debug.d("MSG_CONNECTED_SUCCESSFUL");
                unbindCommunicationService();
                // Reads the id from the reply's data bundle. Bundle.getLong returns 0 when the key
                // is absent.
                long id = msg.getData().getLong("id");
                startCentralActivity(id);
                break;
            case CommunicationService.MSG_SERVER_CONNECTION_FAILED:
                Debug.d("MSG_SERVER_CONNECTION_FAILED");
                showErrorDialog(R.string.error_server);
                break;
            case CommunicationService.MSG_AUTHORIZATION_FAILED:
                Debug.d("MSG_AUTHORIZATION_FAILED");
                showErrorDialog(R.string.error_auth_device);
                break;
            case CommunicationService.MSG_CENTRAL_BUSY:
                Debug.d("MSG_CENTRAL_BUSY");
                // Looks up the waiting dialog's message view by the platform text1 id and replaces
                // its text, so the user keeps waiting for a later reply.
                TextView textView = (TextView) waitingDialog.findViewById(android.R.id.text1);
                textView.setText(R.string.waiting_busy_device);
                break;
            case CommunicationService.MSG_CENTRAL_OFFLINE:
                Debug.d("MSG_CENTRAL_OFFLINE");
                showErrorDialog(R.string.error_offline_device);
                break;
            case CommunicationService.MSG_CENTRAL_CONNECTION_FAILED:
                Debug.d("MSG_CENTRAL_CONNECTION_FAILED");
                // The central error string is formatted with the system name as its argument.
                showErrorDialog(getString(R.string.error_central, getString(R.string.versa_system_name)));
                break;
        }
    }

    /**
     * Overridable hook. By default it opens CentralActivity through its generated intent builder
     * with the given id.
     */
    protected void startCentralActivity(long centralId) {
        CentralActivity_.intent(this).centralId(centralId).start();
    }

    /**
     * Bind to the service
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Debug.d();
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.
            communicationService = new Messenger(service);

            // Registration must come before the queued message so the service has a reply address
            // when it handles the connect request. A RemoteException skips both sends and is only
            // logged.
            try {
                // Register this client as soon as it is possible
                Message msg = Message.obtain(null, CommunicationService.MSG_REGISTER_CLIENT);
                msg.replyTo = messenger;
                communicationService.send(msg);

                // onBindMessage is sent after registering.
                if(onBindMessage != null) {
                    communicationService.send(onBindMessage);
                    onBindMessage = null;
                }
            } catch (RemoteException e) {
                Debug.e("Unable to register client of service.");
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Debug.d();
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            communicationService = null;
            // Clearing the flag makes later unbind calls skip unbindService for this lost
            // connection.
            isServiceBound = false;
            hideWaitingDialog();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding here sends MSG_UNREGISTER_CLIENT if still connected, so the binding does not
        // outlive the activity.
        if (isServiceBound) unbindCommunicationService();
    }

    protected void bindCommuniactionService() {
        // Establish a connection with the service.
        bindService(new Intent(this, CommunicationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // The flag is set as soon as the bind is requested, before onServiceConnected runs. An
        // unbind right afterwards therefore still calls unbindService even though
        // communicationService is null.
        isServiceBound = true;
    }

    /**
     * The service is started as well as bound, so it keeps running after unbinding, for example
     * after success. Only abortConnecting and the waiting dialog's abort button stop it
     * explicitly.
     */
    public void connectToCentral(final Central central) {
        showWaitingDialog();

        startService(new Intent(this, CommunicationService.class));

        // Prepare message for binding
        Bundle bundle = new Bundle();
        bundle.putLong("id", central.getId());
        bundle.putString("mac", central.getMac());
        bundle.putString("code", central.getCode());
        // Built now but sent only after binding and registration, inside onServiceConnected.
        onBindMessage = Message.obtain(null, CommunicationService.MSG_CONNECT);
        onBindMessage.setData(bundle);
        bindCommuniactionService();
    }

    /**
     * Looks up the first stored central whose MAC equals the argument. With no match it only logs
     * a warning; no dialog is shown and the service is not started.
     */
    public void connectToCentral(final String mac) {
        Central central = app.getDao().getCentralDao()
                .queryBuilder()
                .where(CentralDao.Properties.Mac.eq(mac))
                .limit(1)
                .unique();
        if (central != null) {
            connectToCentral(central);
        } else {
            Debug.w("Central with MAC %s not found.", mac);
        }
    }

    public void abortConnecting() {
        // The flag is set first, so a reply already queued in the handler is dropped. The method
        // then unbinds and stops the service.
        abortConnecting = true;
        unbindCommunicationService();
        stopCommunicationService();
    }

    protected void unbindCommunicationService() {
        // Does nothing when not bound, so repeated calls, such as a failure message followed by
        // onDestroy, unregister and unbind only once.
        if (isServiceBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (communicationService != null) {
                try {
                    Message msg = Message.obtain(null, CommunicationService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = messenger;
                    communicationService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            unbindService(serviceConnection);
            isServiceBound = false;
        }
    }

    protected void stopCommunicationService() {
        stopService(new Intent(this, CommunicationService.class));
    }

    /**
     * Builds a non-cancelable progress dialog. Its abort button unbinds and stops the service and
     * then calls onWaitingDialogCancel, but unlike abortConnecting it leaves the abort flag unset.
     */
    protected AlertDialog buildWaitingDialog(int messageId) {
        return new ProgressDialogBuilder(this)
                .setTitle(R.string.waiting_title)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(R.string.abort_connecting, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        unbindCommunicationService();
                        stopCommunicationService();
                        onWaitingDialogCancel();
                    }
                }).create();
    }

    public void showWaitingDialog(int messageId) {
        // Each call builds a new dialog and replaces the reference, so hideWaitingDialog dismisses
        // only the most recent one.
        waitingDialog = buildWaitingDialog(messageId);
        waitingDialog.show();
    }

    public void showWaitingDialog() {
        showWaitingDialog(R.string.waiting);
    }

    public void hideWaitingDialog() {
        if(waitingDialog != null) waitingDialog.dismiss();
    }

    protected void onWaitingDialogCancel(){}

    protected void onErrorDialogDismiss() {}

    protected AlertDialog getErrorDialog() {
        // Built lazily once and reused for every error. The dismiss listener forwards to
        // onErrorDialogDismiss each time the dialog closes.
        if (errorDialog == null) {
            errorDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error_title)
                    .setPositiveButton(R.string.close, null)
                    .create();
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    onErrorDialogDismiss();
                }
            });
        }
        return errorDialog;
    }

    public void showErrorDialog(String msg) {
        // While the activity is finishing, the error is not shown.
        if(!isFinishing()) {
            getErrorDialog().setMessage(msg);
            getErrorDialog().show();
        }
    }

    public void showErrorDialog(int msgId) {
        if(!isFinishing()) {
            getErrorDialog().setMessage(getString(msgId));
            getErrorDialog().show();
        }
    }

    /**
     * Sends a message without a replyTo. If communicationService is null, the resulting
     * NullPointerException is logged and the message dropped, while a RemoteException is rethrown
     * as an unchecked exception.
     */
    protected void sendMessageToService(int msg, Bundle data) {
        Message message = Message.obtain(null, msg);
        message.setData(data);
        try {
            communicationService.send(message);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } catch (NullPointerException e) {
            Debug.e(e, "CommunicationService has been already closed.");
        }
    }
}
