/*
 * Receives Firebase Cloud Messaging data messages, turns them into local notifications, and stores
 * each shown notification in the app database. onMessageReceived splits messages into two kinds.
 * System notifications are posted under one fixed id. Per-central messages are matched to a stored
 * central by the MAC in the payload, then shown either as a parsed event or as plain text. Both
 * central paths meet in buildAndShowNotification, which draws a colored large icon, picks the
 * channel or sound from the event type, and stacks earlier stored texts into an inbox view. Token
 * changes re-register push-enabled centrals with the notification server.
 */
package pl.bralelix.versacontrol.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.joda.time.LocalDateTime;
import org.joda.time.format.ISODateTimeFormat;

import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa;
import pl.bralelix.versacontrol.at.NotifServerSynchronizationAT;
import pl.bralelix.versacontrol.at.NotifServerUnregistrationAT;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.CentralDao;
import pl.bralelix.versacontrol.dao.Event;
import pl.bralelix.versacontrol.dao.Notif;
import pl.bralelix.versacontrol.dao.NotifDao;
import pl.bralelix.versacontrol.dao.SystemNotif;
import pl.bralelix.versacontrol.helper.event.EventDetails;
import pl.bralelix.versacontrol.helper.event.EventDetailsProvider;
import pl.bralelix.versacontrol.helper.event.EventHelper;

import ru.noties.debug.Debug;

@EService
public class MyGcmListenerService extends FirebaseMessagingService {
    /**
     * Broadcast action sent after a message is handled, so in-app receivers can refresh. EXTRA_MAC
     * names both the payload key and the click intent extra that carries the central's MAC.
     */
    public static final String NOTIF_INTENT = "pl.bralelix.versacontrol.NOTIFICATION_INTENT";
    public static final String TEXT = "text";
    public static final String EXTRA_MAC = "mac";

    /**
     * Channel ids for each group of event types. getNotificationChannelID maps types onto the
     * first five, while system messages use SYSTEM_CHANNEL directly.
     */
    private static final String ALARM_CHANNEL = "alarm_channel";
    private static final String ARMING_CHANNEL = "arming_channel";
    private static final String BLOCKING_CHANNEL = "blocking_channel";
    private static final String REST_CHANNEL = "rest_channel";
    private static final String DIAGNOSTICS_CHANNEL = "diagnostics_channel";
    private static final String SYSTEM_CHANNEL = "system_channel";

    /**
     * Keys read from the FCM data map. A TYPE of system-notification selects the system path;
     * otherwise EVENT, or TEXT with EVENT_TYPE and DATETIME, describe a central message.
     */
    private static final String TYPE = "type";
    private static final String EXTRA_EVENT = "event";
    private static final String EXTRA_EVENT_TYPE = "event_type";
    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_DATETIME = "datetime";
    private static final String TITLE = "title";
    private static final String ZONED_DATETIME = "zoned_datetime";

    @App
    protected Versa app;

    @Pref
    protected Prefs_ prefs;

    @SystemService
    protected NotificationManager notificationManager;

    @Bean
    protected EventDetailsProvider eventDetailsProvider;

    @Override
    public void onNewToken(String token) {
        // Only centrals with Push enabled are re-registered, and nothing is sent when there are
        // none. Any query or task failure is only logged.
        super.onNewToken(token);
        Debug.i("GCM token changed, registering again for notifications. New Token: " + token);
        try {
            List<Central> centrals = app.getDao().getCentralDao().queryBuilder()
                    .where(CentralDao.Properties.Push.eq(true))
                    .list();
            if (!centrals.isEmpty()) {
                new NotifServerSynchronizationAT(this, centrals);
            }
        } catch (Exception e) {
            Debug.e("Register with new token failed.", e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        String mac;
        Debug.e("FCM notif data: "+message.getData().toString());

        Map<String, String> data = message.getData();
        Debug.d("Received FCM message from %s: %s", from, data);

        String type = data.get(TYPE);
        mac = data.get(EXTRA_MAC);

        // System notifications carry no MAC and skip the central lookup. Type 7 falls into the
        // default branch of every type mapping, so on older Android they use the rest ringtone.
        if (type != null && type.equals("system-notification")) {
            String title = data.get(TITLE);
            String text = data.get(TEXT);
            String zonedDateTime = data.get(ZONED_DATETIME);
            buildAndShowSystemNotification(title, text, zonedDateTime,
                    7);
            Intent intent = new Intent();
            intent.setAction(NOTIF_INTENT);
            sendBroadcast(intent);
        } else {
            if (mac == null) {
                Debug.w("GCM message had no MAC set.");
                return;
            }

            // Only the first 12 characters are kept, upper-cased, so a longer or lower-case MAC
            // from the server matches the stored form. The value must have at least 12 characters.
            mac = mac.substring(0, 12).toUpperCase(Locale.getDefault());

            // find our central
            Central central = findCentral(mac);
            // A MAC with no matching push-enabled central is unregistered from the notification
            // server, and nothing is shown.
            if (central == null) {
                new NotifServerUnregistrationAT(this, mac);
            } else {
                String event = data.get(EXTRA_EVENT);
                String text = data.get(EXTRA_TEXT);

                // An event payload takes precedence over text. A text message with a missing or
                // non-numeric event_type gets type 0; the mappings treat that as an alarm, while
                // showTextNotification colors it gray.
                if (event != null) {
                    showEventNotification(central, event);
                } else if (text != null) {
                    String datetime = data.get(EXTRA_DATETIME);
                    int eventType;
                    try {
                        eventType = Integer.valueOf(data.get(EXTRA_EVENT_TYPE));
                    } catch (NumberFormatException e) {
                        eventType = 0;
                    }
                    showTextNotification(central, text, datetime, eventType);
                } else {
                    Debug.w("Unrecognized GCM message.");
                }
                // The broadcast is sent whenever the central was found, even if the message itself
                // was unrecognized.
                Intent intent = new Intent();
                intent.setAction(NOTIF_INTENT);
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Returns the first central whose stored MAC equals the normalized value and whose push flag
     * is set, or null when none matches.
     */
    private Central findCentral(String mac) {
        return app.getDao().getCentralDao()
                .queryBuilder()
                .where(CentralDao.Properties.Mac.eq(mac), CentralDao.Properties.Push.eq(true))
                .limit(1)
                .unique();
    }

    private void showEventNotification(Central central, String event) {
        // The all-F event string is handled before parsing and shown as the discontinuity message,
        // in gray with type 7.
        if ("FFFFFFFFFFFFFFFF".equals(event)) {
            buildAndShowNotification(central, getString(R.string.push_discontinuity_1),
                    getString(R.string.push_discontinuity_2), new Date(),
                    getResources().getColor(R.color.event_gray), 7);
        } else {
            EventDetails ed;
            // If parsing or the details lookup fails, the message is dropped after logging, so no
            // notification or database row is made for it.
            try {
                Event e = EventHelper.parse(event);
                ed = eventDetailsProvider.getDetails(e, central);
            } catch (Exception e) {
                Debug.e(e, "Event from GCM parse exception.");
                return;
            }
            // Events without a date are stamped with the current time. Title, color and type all
            // come from the EventDetails of the decoded code.
            Date date = ed.getDate() != null ? ed.getDate() : new Date();
            buildAndShowNotification(central, ed.getTitle(), getEventSubText(ed), date,
                    ed.getColor(), ed.getCode().getType());
        }
    }

    private void buildAndShowSystemNotification(String title, String text, String dateTime, int type) {
        // createdAt stays 0 if the date is missing or does not match the pattern (for example, a
        // value without the milliseconds part). The notification then shows epoch time and is
        // stored with 0.
        Long createdAt = 0L;
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
        try {
            createdAt = isoFormat.parse(dateTime).getTime();
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every system notification shares one
        // PendingIntent to HandleSystemNotifClickService, updated each time.
        Intent notifIntent = new Intent(this, HandleSystemNotifClickService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, notifIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notifBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.logo_simple_white_24dp)
                        .setColor(getResources().getColor(R.color.primary))
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setLights(Color.WHITE, 300, 200)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setWhen(createdAt)
                        .setContentTitle(title)
                        .setContentText(text);
        // On Android O and later the sound belongs to the channel, so only older versions set it
        // on the builder. The system channel is created with default channel settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(SYSTEM_CHANNEL, "Versa Channel", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            notifBuilder.setChannelId(SYSTEM_CHANNEL);
        }else {
            notifBuilder.setSound(getSoundForNotificationType(type));
        }

        try {
            // Notification id 0 is reused, so a new system notification replaces the visible one,
            // yet each is still saved as a SystemNotif row. A failure in either step is only
            // logged.
            notificationManager.notify(0, notifBuilder.build());
            SystemNotif notification = new SystemNotif(null, text, title, createdAt, new Date());
            app.getDao().insert(notification);
        } catch (Exception e) {
            Debug.e("Failed to create notification in database.", e);
        }
    }

    private void showTextNotification(Central central, String text, String datetime, int eventType) {
        Date date;
        try {
            LocalDateTime ldt = ISODateTimeFormat.localDateOptionalTimeParser().parseLocalDateTime(datetime);
            date = ldt.toDate();
        } catch (IllegalArgumentException e) {
            date = new Date();
        }

        int color;
        try {
            color = getResources().getIntArray(R.array.event_types_colors)[eventType - 1];
        } catch (IndexOutOfBoundsException e) {
            color = getResources().getColor(R.color.event_gray);
        }

        buildAndShowNotification(central, text, null, date, color, eventType);
    }

    private void buildAndShowNotification(Central central, String title, String subText, Date date,
                                          int color, int type) {
        // The click intent carries the central's MAC. Using the central id as both request code
        // and notification id gives each central its own PendingIntent and a single notification,
        // replaced on every new message.
        Intent notifIntent = new Intent(this, HandleNotifClickService.class);
        notifIntent.putExtra(EXTRA_MAC, central.getMac());
        PendingIntent pendingIntent = PendingIntent.getService(this,
                central.getId().intValue() /* not requesting but unique */,
                notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = getLargeIcon(central, color);

        NotificationCompat.Builder notifBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.logo_simple_white_24dp)
                        .setColor(getResources().getColor(R.color.primary))
                        .setLargeIcon(largeIcon)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setLights(Color.WHITE, 300, 200)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setWhen(date.getTime())
                        .setContentTitle(central.getName())
                        .setContentText(title);

        // On O and later the channel is rebuilt before posting so the current ringtone preference
        // applies; older versions take the sound directly on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setNotificationChannel(type);
            notifBuilder.setChannelId(getNotificationChannelID(type));
        } else {
            notifBuilder.setSound(getSoundForNotificationType(type));
        }

        if (subText != null) {
            notifBuilder.setSubText(subText);
        }

        // Earlier texts are read before the new row is inserted below. The inbox therefore lists
        // the new title first, then stored texts newest first, and the count is stored rows plus
        // one (3 stored rows show 4).
        List<Notif> list = app.getDao().getNotifDao()
                .queryBuilder()
                .where(NotifDao.Properties.CentralId.eq(central.getId()))
                .orderDesc(NotifDao.Properties.CreatedAt)
                .list();
        if (list.size() > 0) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle()
                    .setBigContentTitle(central.getName())
                    .setSummaryText(" ");
            style.addLine(title);
            for (Notif n : list) {
                style.addLine(n.getText());
            }
            notifBuilder.setNumber(list.size() + 1).setStyle(style);
        }

        notificationManager.notify(central.getId().intValue(), notifBuilder.build());
        // The large icon bitmap is freed once the notification has been built and posted.
        largeIcon.recycle();

        // Stored with the event time as createdAt, which orders the inbox lines of later
        // notifications for this central.
        Notif notification = new Notif(null, title, date.getTime(), new Date(), central.getId());
        app.getDao().insert(notification);
    }

    private Bitmap getLargeIcon(Central central, int color) {
        // Draws a filled circle in the event color and centers the central's white icon on it. For
        // example, with a 64 px square and a 48 px icon, the icon is drawn at offset 8,8.
        int width = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int height = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        int minSize = Math.min(width, height);
        int size = Math.min(minSize, height);

        Bitmap b = Bitmap.createBitmap(minSize, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(color);
        RectF r = new RectF(0, 0, minSize, size);
        c.drawOval(r, p);

        TypedArray ta = getResources().obtainTypedArray(R.array.central_icons_white_48dp);
        // central.getIcon() is used as an index into the icon array; an entry that is not a
        // resource gives id 0.
        int iconId = ta.getResourceId(central.getIcon(), 0);
        ta.recycle();
        Bitmap icon = BitmapFactory.decodeResource(getResources(), iconId);

        c.drawBitmap(icon, minSize / 2 - icon.getWidth() / 2, size / 2 - icon.getHeight() / 2, null);
        return b;
    }

    private String getEventSubText(EventDetails ed) {
        // Builds the zone text, then the user text, each followed by its suffix and joined by a
        // comma. Zone Z with suffix s and user U with suffix t give "Zs, Ut"; an empty zone gives
        // just "Ut", and two empty values give an empty string.
        String zone = ed.getZone();
        String user = ed.getName();
        String zoneSuffix = ed.getZoneSuffix();
        String userSuffix = ed.getSourceSuffix();

        StringBuilder sb = new StringBuilder();

        if (!"".equals(zone)) {
            sb.append(zone);
            sb.append(zoneSuffix);
        }

        if (!"".equals(zone) && !"".equals(user)) {
            sb.append(", ");
        }

        if (!"".equals(user)) {
            sb.append(user);
            sb.append(userSuffix);
        }

        return sb.toString();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setNotificationChannel(int type) {
        String channelID = getNotificationChannelID(type);
        if (notificationManager.getNotificationChannel(channelID) != null) {
            notificationManager.deleteNotificationChannel(channelID);
        }
        String channelName = getNotificationChannelName(type);
        NotificationChannel notificationChannel = new NotificationChannel(
                channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        notificationChannel.setSound(getSoundForNotificationType(type), audioAttributes);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Types 0 to 2 share the alarm group. This switch, getSoundForNotificationType and
     * getNotificationChannelID use the same grouping and must stay aligned.
     */
    private String getNotificationChannelName(int type) {
        switch (type) {
            case 0:
            case 1:
            case 2:
                return getString(R.string.filters_alarms);
            case 3:
                return getString(R.string.filters_arming);
            case 4:
                return getString(R.string.filters_bypasses);
            case 5:
                return getString(R.string.filters_diagnostics);
            default:
                return getString(R.string.filters_other);
        }
    }

    /**
     * Returns the ringtone chosen in preferences for the type's group.
     */
    private Uri getSoundForNotificationType(int type) {
        String ringtoneStr;
        switch (type) {
            case 0:
            case 1:
            case 2:
                ringtoneStr = prefs.alarmRingtone().get();
                break;
            case 3:
                ringtoneStr = prefs.armingRingtone().get();
                break;
            case 4:
                ringtoneStr = prefs.blockRingtone().get();
                break;
            case 5:
                ringtoneStr = prefs.diagnosticsRingtone().get();
                break;
            default:
                ringtoneStr = prefs.restRingtone().get();
                break;

        }
        // If the stored string does not resolve to a playable ringtone, the default notification
        // sound is used instead.
        Uri soundUri = Uri.parse(ringtoneStr);
        if (soundUri == null || RingtoneManager.getRingtone(this, soundUri) == null) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return soundUri;
    }

    private String getNotificationChannelID(int type) {
        switch (type) {
            case 0:
            case 1:
            case 2:
                return ALARM_CHANNEL;
            case 3:
                return ARMING_CHANNEL;
            case 4:
                return BLOCKING_CHANNEL;
            case 5:
                return DIAGNOSTICS_CHANNEL;
            default:
                return REST_CHANNEL;

        }
    }
}
