/*
 * Application subclass that stores itself in a static field and sets up preferences and the DAO
 * before the superclass onCreate runs.
 */
package pl.bralelix.versacontrol;

public final class Versa_
    extends Versa
{

    private static Versa INSTANCE_;

    public static Versa getInstance() {
        return INSTANCE_;
    }

    public static void setForTesting(Versa application) {
        INSTANCE_ = application;
    }

    @Override
    public void onCreate() {
        // Set first, so getInstance already works inside init_ and super.onCreate.
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
        prefs = new Prefs_(this);
        initDao();
    }

}
