// Stand-in helper (no real counterpart): how the notification server stand-in hands a data message to a push service.
package pl.bralelix.stand.notif;

import java.util.Map;

public interface PushSender {
    /** Sends the data message to the install with the token; false when it cannot be delivered. */
    boolean send(String token, Map<String, String> data);
}
