/*
 * Base for the tasks that talk to the push notifications server over a TLS socket. A subclass asks
 * for the Firebase instance token through getGcmToken, and the token reaches its receivedFcmToken
 * on a single worker thread. There the subclass builds a hex command string and passes its bytes
 * to sendCommand. sendCommand opens the connection, checks the server's host name, writes the
 * command and reads one response byte, following a redirect when the answer is 3. Since the
 * network work happens inside receivedFcmToken, it stays off the thread that created the task,
 * except when getGcmToken fails synchronously.
 */
package pl.bralelix.versacontrol.at;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.commons.io.IOUtils;

import pl.bralelix.versacontrol.Config;
import pl.bralelix.versacontrol.communication.notif.NotifConnectionFactory;
import pl.bralelix.versacontrol.util.GcmHelper;
import pl.bralelix.versacontrol.util.HexUtils;

import ru.noties.debug.Debug;

/**
 * @see NotifServerUnregistrationAT
 * @see NotifServerRegistrationAT
 * @see NotifServerSynchronizationAT
 */
public abstract class NotifServerAT {
    /**
     * Kept as passed in; getContext exposes it to subclasses for resources, the database and the
     * legacy token.
     */
    private final Context context;

    public NotifServerAT(Context context) {
        this.context = context;
    }

    /**
     * Establish connection and send given command to push notifications server.
     *
     * @param command Command to be send.
     * @return Command result or {@code -1} if error occurred.
     */
    protected final Integer sendCommand(byte[] command) {
        return sendCommandToServer(Config.NOTIFICATIONS_SERVER_ADDRESS, command);
    }

    /**
     * Returns the first byte of the reply (0 to 255), or -1 on any I/O or security error. It also
     * returns -1 when the stream ends before a byte arrives, since DataInputStream.read returns -1
     * then.
     */
    private Integer sendCommandToServer(InetSocketAddress server, byte[] command) {
        Integer retVal = 0;
        Socket connection = null;

        try {
            connection = new NotifConnectionFactory(context).openConnection(server);
            SSLSession session = ((SSLSocket) connection).getSession();

            // check host name
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify("vendor.example", session)) {
                throw new SSLHandshakeException("Expected *.vendor.example, found " + session.getPeerPrincipal());
            }

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            DataInputStream dIn = new DataInputStream(connection.getInputStream());

            out.write(command);
            retVal = dIn.read();
            Debug.d("Response: " + retVal);

            // Response 3 is followed by four bytes holding an IPv4 address. The socket is closed
            // and the same command is sent to that address on the configured port; that call's
            // result becomes this call's result.
            if (retVal == 3) {
                byte[] byteIp = new byte[4];
                dIn.readFully(byteIp);
                IOUtils.closeQuietly(connection);
                String testServerIp = HexUtils.toIp(HexUtils.fromByteArray(byteIp));
                Debug.i("Redirect to test notifications server: %s", testServerIp);
                return sendCommandToServer(InetSocketAddress.createUnresolved(testServerIp,
                        Config.NOTIFICATIONS_SERVER_ADDRESS.getPort()), command);
            } else {
                IOUtils.closeQuietly(connection);
            }
        } catch (IOException | GeneralSecurityException e) {
            // Closed here as well because the error may come before the normal close; closeQuietly
            // accepts the null left when opening failed.
            IOUtils.closeQuietly(connection);
            retVal = -1;
            Debug.e(e, "Exception thrown during communication with notification server.");
        }

        return retVal;
    }

    protected void getGcmToken() {
        try {
            // A new single-thread executor for each request; the completion listener, and so
            // receivedFcmToken with all its network work, runs on its thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();

            FirebaseInstanceId.getInstance()
                              .getInstanceId()
                              .addOnCompleteListener(executor,
                                      new OnCompleteListener<InstanceIdResult>() {
                                          @Override
                                          public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                              // the listener is the executor's only task
                                              executor.shutdown();
                                              // A failed task or an empty result passes null to
                                              // receivedFcmToken, so each subclass has to handle a
                                              // null token.
                                              if (!task.isSuccessful() || task.getResult() == null) {
                                                  Debug.e("getInstanceId failed", task.getException());
                                                  receivedFcmToken(null);
                                              } else {
                                                  receivedFcmToken(task.getResult().getToken());
                                              }
                                          }
                                      });
        } catch (Exception e) {
            // Reached only when the call chain throws synchronously. receivedFcmToken(null) then
            // runs on the caller's thread rather than on the executor.
            Debug.e(e, "Failed to obtain FCM token: " + e.toString());
            receivedFcmToken(null);
        }
    }

    /**
     * Called once per getGcmToken request, with the token or null. It is package-private, so only
     * classes in this package implement it.
     */
    abstract void receivedFcmToken(String token);

    /**
     * Unregister central using the legacy GCM token, if one is stored.
     *
     * @param mac central's mac address.
     */
    protected void unregisterUsingLegacyToken(String mac) {
        // Legacy unregistration command: 03, the MAC as given, type 01, the token length and the
        // token bytes, all as hex then turned into bytes. The server's reply is ignored.
        String legacyToken = GcmHelper.getLegacyGcmToken(getContext());
        if (!legacyToken.isEmpty()) {
            Debug.d("Unregistering central from receiving push notifications using legacy token.");

            String command = "03";
            command += mac;
            command += "01";  // registration type: google cloud messaging
            command += HexUtils.fromInt(legacyToken.length(), 2);  // token length
            command += HexUtils.fromByteArray(legacyToken.getBytes());
            sendCommand(HexUtils.toByteArray(command));
        }
    }

    protected Context getContext() {
        return context;
    }
}
