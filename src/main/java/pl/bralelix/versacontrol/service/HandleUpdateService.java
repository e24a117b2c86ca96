package pl.bralelix.versacontrol.service;

import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Started by a tap on the update notification: opens the app's store listing, in the store app
 * when there is one, else as a web page.
 */
public class HandleUpdateService extends IntentService {

    public HandleUpdateService() {
        super("HandleUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
