/*
 * Bound service that brokers between UI clients and one background CentralCommunicator thread.
 * Clients bind, receive the Messenger's binder, and send MSG_REGISTER_CLIENT with replyTo set. The
 * request codes 1 to 6 are then handled on the handler's thread. Replies (codes 101 to 111) go to
 * every registered client through sendMessageToClients. MSG_CONNECT starts the communicator with
 * this service passed in. Queued commands and the public send and setter methods are the points
 * that thread can reach.
 */
package pl.bralelix.versacontrol.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import pl.bralelix.versacontrol.Config;
import pl.bralelix.versacontrol.communication.Command;
import pl.bralelix.versacontrol.communication.central.CentralAliveCommand;
import pl.bralelix.versacontrol.service.runnable.CentralCommunicator;

import ru.noties.debug.Debug;

public class CommunicationService extends Service {

    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_CONNECT = 3;
    public static final int MSG_SEND_COMMAND = 4;
    public static final int MSG_VERIFY = 5;
    public static final int MSG_GET_FIRST_KEEP_ALIVE = 6;

    public static final int MSG_AUTHORIZATION_FAILED = 101;
    public static final int MSG_CENTRAL_BUSY = 102;
    public static final int MSG_CENTRAL_OFFLINE = 103;
    public static final int MSG_CONNECTED_SUCCESSFUL = 104;
    public static final int MSG_RECEIVED_COMMAND = 105;
    public static final int MSG_VERIFICATION_SUCCEED = 106;
    public static final int MSG_SERVER_CONNECTION_FAILED = 108;
    public static final int MSG_CENTRAL_CONNECTION_FAILED = 109;
    public static final int MSG_CLIENT_REGISTERED = 110;
    public static final int MSG_FIRST_KEEP_ALIVE = 111;

    public static final String ARG_ID = "id";
    public static final String ARG_MAC = "mac";
    public static final String ARG_CODE = "code";
    public static final String ARG_COMMAND = "command";

    /**
     * Reply Messengers of registered clients. add does not check for duplicates, so a client that
     * registers twice gets every reply twice.
     */
    private final ArrayList<Messenger> clients = new ArrayList<>();
    private final Messenger messenger = new Messenger(new IncomingHandler(this));
    /**
     * A concurrent queue because commands are added here on the handler's thread, while the queue
     * itself is handed out to other code through getCommandQueue.
     */
    private final Queue<Command> commandQueue = new ConcurrentLinkedQueue<>();
    private Thread socketThread;
    private long centralId;
    private CentralAliveCommand firstAliveCommand;

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed service
     * alive. Once the service is collected, every message is ignored.
     */
    private static class IncomingHandler extends Handler {

        private final WeakReference<CommunicationService> service;

        private IncomingHandler(CommunicationService service) {
            this.service = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            if (service.get() == null) return;

            Bundle data = msg.getData();

            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    Debug.d("MSG_REGISTER_CLIENT");
                    service.get().clients.add(msg.replyTo);
                    try {
                        msg.replyTo.send(Message.obtain(null, MSG_CLIENT_REGISTERED));
                    } catch (RemoteException ex) {
                        Debug.w(ex, "Exception during message sent.");
                    }
                    break;
                case MSG_UNREGISTER_CLIENT:
                    Debug.d("MSG_UNREGISTER_CLIENT");
                    if (service.get().clients != null)
                        service.get().clients.remove(msg.replyTo);
                    break;
                case MSG_CONNECT:
                    Debug.d("MSG_CONNECT");
                    // Only one communicator thread is kept: any earlier one is interrupted and
                    // dropped before the new one starts.
                    if (service.get().socketThread != null) {
                        service.get().closeSocketThread();
                    }
                    // The id is stored so that sendConnectedSuccessfulMessage can echo it back to
                    // clients later.
                    service.get().centralId = data.getLong(ARG_ID);
                    String mac = data.getString(ARG_MAC);
                    String code = data.getString(ARG_CODE);
                    service.get().socketThread = new Thread(new CentralCommunicator(service.get(), Config.CENTRALS_SERVER_ADDRESS, mac, code));
                    service.get().socketThread.start();
                    break;
                case MSG_SEND_COMMAND:
                    Debug.d("MSG_SEND_COMMAND");
                    Command c = (Command) data.getSerializable(ARG_COMMAND);
                    // A bundle without a Command under ARG_COMMAND is logged and dropped rather
                    // than queued.
                    if (c == null) {
                        Debug.e("Command object not found in MSG_SEND_COMMAND bundle.");
                        break;
                    }
                    service.get().commandQueue.offer(c);
                    break;
                case MSG_VERIFY:
                    Debug.d("MSG_VERIFY");
                    service.get().sendMessageToClients(Message.obtain(null, MSG_VERIFICATION_SUCCEED));
                    // Clients are told verification succeeded before the service stops itself.
                    // onDestroy then clears clients and interrupts the thread.
                    service.get().stopSelf();
                    break;
                case MSG_GET_FIRST_KEEP_ALIVE:
                    Debug.d("MSG_GET_FIRST_KEEP_ALIVE");
                    Bundle b = new Bundle();
                    // This is null until setFirstKeepAlive has been called, but clients still get
                    // the reply.
                    b.putSerializable(ARG_COMMAND, service.get().firstAliveCommand);
                    Message m = Message.obtain(null, MSG_FIRST_KEEP_ALIVE);
                    m.setData(b);
                    service.get().sendMessageToClients(m);
                    break;
                default:
                    break;
            }
        }
    }

    public void onCreate() {
        Debug.d();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Debug.d();
        // Not sticky, so the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Debug.d();
        if (messenger == null) throw new IllegalStateException("CommunicationService must be started before bind to activity.");
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        Debug.d();
        this.clients.clear();
        // Interrupting only signals the thread; it is not joined, so it may still run briefly
        // after destruction.
        closeSocketThread();
    }

    private void closeSocketThread() {
        if (socketThread != null) {
            Thread dying = socketThread;
            socketThread = null; // first set to null, then interrupt
            dying.interrupt();
        }
    }

    public void sendMessageToClients(Message message) {
        // The loop walks backwards so that removing a dead client at i does not shift entries not
        // yet visited.
        for (int i = clients.size()-1; i >= 0; i--) {
            try {
                // Each client gets its own copy because a Message cannot be sent twice. The
                // original is recycled below, so callers must not touch it after this call.
                clients.get(i).send(Message.obtain(message));
            } catch (final RemoteException ex) {
                clients.remove(i);
            }
        }
        message.recycle();
    }

    public void sendConnectedSuccessfulMessage() {
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_ID, centralId);
        Message m = Message.obtain(null, MSG_CONNECTED_SUCCESSFUL);
        m.setData(bundle);
        sendMessageToClients(m);
    }

    public void setFirstKeepAlive(CentralAliveCommand firstAliveCommand) {
        this.firstAliveCommand = firstAliveCommand;
    }

    public Queue<Command> getCommandQueue() {
        return commandQueue;
    }
}
