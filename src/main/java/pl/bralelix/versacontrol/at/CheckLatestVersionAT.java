/*
 * Checks in the background whether the store lists a newer version of the app than the installed
 * one, and if so posts a notification. doInBackground first makes sure a network is up. It then
 * fetches the store page for this package and pulls the version text out of the HTML, yielding
 * null on any failure. onPostExecute runs on the main thread, compares that text part by part with
 * the installed versionName, and calls showUpdateNotification only when the listing is newer.
 */
package pl.bralelix.versacontrol.at;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.service.HandleUpdateService;

import ru.noties.debug.Debug;

public class CheckLatestVersionAT extends AsyncTask<Void, Void, String> {
    /**
     * Store listing the latest version is read from; the package name is appended. A setting, so
     * that another store page (a stand-in) can serve it.
     */
    public static String storeListingUrl = "https://play.google.com/store/apps/details?id=";

    /**
     * Application context, taken in the constructor so the task does not keep an Activity alive
     * while the request runs. It supplies the package name, the system services and the strings.
     */
    private final Context context;

    public CheckLatestVersionAT(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(Void... params) {
        // With no active network, returning null makes onPostExecute skip the comparison, and
        // nothing is sent.
        if (!isOnline()) {
            return null;
        }

        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet =
                new HttpGet(storeListingUrl + context.getPackageName());
        String latestVersion = null;

        try {
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity httpEntity = response.getEntity();
            // A response without a body has nothing to search, so null makes onPostExecute do
            // nothing.
            if (httpEntity == null) {
                Debug.w("No entity in response while checking newest app version.");
                return null;
            }

            InputStream content = httpEntity.getContent();
            Scanner scanner = new Scanner(content);

            // Horizon 0 searches the whole response. The capture accepts only digits, dots and
            // spaces, and trim() drops the outer spaces.
            if (scanner.findWithinHorizon(
                    Pattern.compile("itemprop=\"softwareVersion\">([0-9. ]+)</"), 0) != null) {
                MatchResult result = scanner.match();

                latestVersion = result.group(1).trim();
            } else {
                Debug.w("Version not found in response while checking newest app version.");
            }
        } catch (IOException e) {
            Debug.e("IOException while checking newest app version: " + e);
        } finally {
            // Runs on every path, including the early return for a missing body, so the client's
            // connections are always released.
            httpClient.getConnectionManager().shutdown();
        }

        // Stays null unless the pattern matched, for example after an IOException, which is only
        // logged here.
        return latestVersion;
    }

    @Override
    protected void onPostExecute(String latestVersion) {
        // Null covers being offline, an empty body, no match and I/O errors; in each of these
        // cases no notification is posted.
        if (latestVersion == null) {
            return;
        }

        try {
            PackageManager pm = context.getPackageManager();
            String appPackName = context.getPackageName();
            String appVersion = pm.getPackageInfo(appPackName, 0).versionName;
            // Splitting on dots and comparing each part as an integer makes 1.10 newer than 1.9,
            // which a plain string comparison would not.
            String[] ver1parts = latestVersion.split("\\.");
            String[] ver2parts = appVersion.split("\\.");
            // Only the parts both versions have are compared here. Example: latest 1.10.2 against
            // installed 1.9; i=0 gives 1 and 1, i=1 gives 10 > 9, so the notification is shown.
            int comparable = Math.min(ver1parts.length, ver2parts.length);
            for (int i = 0; i < comparable; ++i) {
                int e1 = Integer.parseInt(ver1parts[i]);
                int e2 = Integer.parseInt(ver2parts[i]);

                if (e1 > e2) {
                    showUpdateNotification(latestVersion);
                    return;
                } else if (e2 > e1) {
                    return;
                }
            }

            // When all shared parts are equal, a longer listing wins. So 1.2.1 against installed
            // 1.2 notifies, while 1.2 against 1.2.1, or two identical versions, do not.
            if (ver1parts.length > ver2parts.length) {
                showUpdateNotification(latestVersion);
            }

        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * True when there is an active network that is connected or connecting; a null NetworkInfo
     * means there is no active network.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Tapping the notification starts HandleUpdateService. FLAG_UPDATE_CURRENT reuses the pending
     * intent with request code 1, and autoCancel removes the notification on tap.
     */
    private void showUpdateNotification(String latest) {
        final Intent notificationIntent = new Intent(context, HandleUpdateService.class);
        PendingIntent contentIntent =
                PendingIntent.getService(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context).setSmallIcon(R.drawable.logo_simple_white_24dp)
                                                       .setPriority(Notification.PRIORITY_DEFAULT)
                                                       .setContentIntent(contentIntent)
                                                       .setAutoCancel(true)
                                                       .setDefaults(Notification.DEFAULT_VIBRATE)
                                                       .setOnlyAlertOnce(true)
                                                       .setContentTitle(context.getString(R.string.notif_update) + " " + context.getString(R.string.versa_app_name))
                                                       .setContentText(context.getString(R.string.notif_update_click, latest));

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed tag and id make a later check replace this notification instead of adding
        // another, and setOnlyAlertOnce keeps that repost from vibrating again.
        mNotificationManager.notify("app-update", 1, mBuilder.build());
    }
}
