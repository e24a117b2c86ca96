/*
 * Builds a new CacheManager on each getInstance_ call and fills its app field from
 * Versa_.getInstance(); rebind stores a new context and runs the same setup again.
 */
package pl.bralelix.versacontrol.helper;

import android.content.Context;

import pl.bralelix.versacontrol.Versa_;

public final class CacheManager_
    extends CacheManager
{

    private Context context_;

    private CacheManager_(Context context) {
        context_ = context;
        init_();
    }

    public static CacheManager_ getInstance_(Context context) {
        return new CacheManager_(context);
    }

    private void init_() {
        app = Versa_.getInstance();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
