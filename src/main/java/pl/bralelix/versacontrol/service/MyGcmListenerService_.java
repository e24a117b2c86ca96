/*
 * Fills the fields MyGcmListenerService depends on (application, preferences, notification
 * manager, event details provider) when the service is created.
 */
package pl.bralelix.versacontrol.service;

import android.app.NotificationManager;
import android.content.Context;

import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.Versa_;
import pl.bralelix.versacontrol.helper.event.EventDetailsProvider_;

public final class MyGcmListenerService_
    extends MyGcmListenerService
{


    @Override
    public void onCreate() {
        // Runs before super.onCreate, so the fields are already set while the superclass's
        // onCreate runs.
        init_();
        super.onCreate();
    }

    private void init_() {
        app = Versa_.getInstance();
        prefs = new Prefs_(this);
        notificationManager = ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE));
        eventDetailsProvider = EventDetailsProvider_.getInstance_(this);
    }

}
