/*
 * Wires EventDetailsProvider and its nested names provider by hand. Each getInstance_ call returns
 * a new object, but the EventCodeProvider it holds is always the shared singleton. rebind swaps
 * the context and reruns init_, which also builds a fresh CacheComponentNamesProvider_. A custom
 * names provider set earlier is kept across rebind, because init_ does not touch it.
 */
package pl.bralelix.versacontrol.helper.event;

import android.content.Context;

import pl.bralelix.versacontrol.helper.CacheManager_;

public final class EventDetailsProvider_
    extends EventDetailsProvider
{

    private Context context_;

    private EventDetailsProvider_(Context context) {
        context_ = context;
        init_();
    }

    public static EventDetailsProvider_ getInstance_(Context context) {
        return new EventDetailsProvider_(context);
    }

    private void init_() {
        codeProvider = EventCodeProvider_.getInstance_(context_);
        cacheComponentNamesProvider = CacheComponentNamesProvider_.getInstance_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public static final class CacheComponentNamesProvider_
        extends EventDetailsProvider.CacheComponentNamesProvider
    {

        private Context context_;

        private CacheComponentNamesProvider_(Context context) {
            context_ = context;
            init_();
        }

        public static CacheComponentNamesProvider_ getInstance_(Context context) {
            return new CacheComponentNamesProvider_(context);
        }

        /**
         * Takes the CacheManager from CacheManager_ for the current context, and rebind repeats
         * this with the new context.
         */
        private void init_() {
            cacheManager = CacheManager_.getInstance_(context_);
        }

        public void rebind(Context context) {
            context_ = context;
            init_();
        }

    }

}
