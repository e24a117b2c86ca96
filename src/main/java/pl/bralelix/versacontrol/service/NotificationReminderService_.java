/*
 * Sets NotificationReminderService's prefs field in onCreate, before super.onCreate runs.
 */
package pl.bralelix.versacontrol.service;

import pl.bralelix.versacontrol.Prefs_;

public final class NotificationReminderService_
    extends NotificationReminderService
{


    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    private void init_() {
        prefs = new Prefs_(this);
    }

}
