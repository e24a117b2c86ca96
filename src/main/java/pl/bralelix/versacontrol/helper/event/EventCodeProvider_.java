/*
 * Keeps one process-wide EventCodeProvider, built from the application context on the first
 * request and returned on every later call. init_ sets prefs and app before calling setupCodes,
 * which reads the assets through app. The view-change notifier is set to null while the instance
 * is built and is put back afterwards.
 */
package pl.bralelix.versacontrol.helper.event;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.Versa_;

public final class EventCodeProvider_
    extends EventCodeProvider
{

    private Context context_;
    private static EventCodeProvider_ instance_;

    private EventCodeProvider_(Context context) {
        context_ = context;
    }

    public static EventCodeProvider_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new EventCodeProvider_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        prefs = new Prefs_(context_);
        app = Versa_.getInstance();
        setupCodes();
    }

}
