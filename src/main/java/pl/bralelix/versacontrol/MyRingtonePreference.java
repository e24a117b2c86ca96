/*
 * Ringtone preference that, on Android O and newer, opens the system settings screen for one
 * notification channel instead of the ringtone picker. The channel id has to be set through
 * setNotificationChannelID before the click. Older versions keep the inherited picker.
 */
package pl.bralelix.versacontrol;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.util.AttributeSet;

public class MyRingtonePreference extends RingtonePreference {

    /**
     * Context from the constructor, used to read the package name and start the settings activity.
     */
    private Context context;
    private String channelID;

    public MyRingtonePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public MyRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MyRingtonePreference(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onClick() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            super.onClick();
        } else {
            // Android O+: the sound is configured in the notification channel settings
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            // The channel extra selects whose settings open; the package extra names the app that
            // owns that channel.
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, getNotificationChannelID());
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            context.startActivity(intent);
        }
    }

    public void setNotificationChannelID(String channelID) {
        this.channelID = channelID;
    }

    public String getNotificationChannelID() {
        return channelID;
    }
}
