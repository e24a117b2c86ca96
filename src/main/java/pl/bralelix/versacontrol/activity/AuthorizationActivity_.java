/*
 * Wires AuthorizationActivity to its layout, preferences, application object and intent extras,
 * and builds intents that launch it. In onCreate, fields and extras are injected before
 * super.onCreate, and the layout is set afterwards. Each setContentView override then fires
 * onViewChanged, which binds the four views and attaches the two click handlers. Only after that
 * does it run the two @AfterViews methods. setIntent re-reads the mac extra. IntentBuilder_ starts
 * the screen from a support fragment, a framework fragment, an activity or a plain context,
 * whichever it was built with.
 */
package pl.bralelix.versacontrol.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.Versa_;

public final class AuthorizationActivity_
    extends AuthorizationActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * The extra key read by injectExtras_ and written by IntentBuilder_.mac. Both use the literal
     * "mac", which must stay equal to this constant.
     */
    public final static String MAC_EXTRA = "mac";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one, so that registerOnViewChangedListener in
        // init_ attaches to it. The previous notifier is restored after super.onCreate, so
        // components created later register elsewhere.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after super.onCreate. Setting the layout is what fires onViewChanged, and with it
        // the view binding and the @AfterViews methods.
        setContentView(pl.bralelix.versacontrol.R.layout.a_authorization);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller picks T, and a mismatched view type only fails when the
        // result is assigned.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Each activity builds its own Prefs_, and all of them work over the same default
        // preferences file.
        prefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        app = Versa_.getInstance();
        // Extras are read before super.onCreate, so mac is set before any view code runs.
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant notifies, so binding happens whichever one is used.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static AuthorizationActivity_.IntentBuilder_ intent(Context context) {
        return new AuthorizationActivity_.IntentBuilder_(context);
    }

    public static AuthorizationActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new AuthorizationActivity_.IntentBuilder_(fragment);
    }

    public static AuthorizationActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new AuthorizationActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The layout must contain bt_reset, because initResetOptions uses resetBtn without a null
        // check. The listener blocks below skip missing views.
        passwordET = ((TextInputEditText) hasViews.internalFindViewById(pl.bralelix.versacontrol.R.id.et_password));
        passwordTIL = ((TextInputLayout) hasViews.internalFindViewById(pl.bralelix.versacontrol.R.id.til_password));
        loginBtn = ((Button) hasViews.internalFindViewById(pl.bralelix.versacontrol.R.id.bt_login));
        resetBtn = ((Button) hasViews.internalFindViewById(pl.bralelix.versacontrol.R.id.bt_reset));
        {
            View view = ((View) hasViews.internalFindViewById(pl.bralelix.versacontrol.R.id.bt_login));
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onLoginClick();
                    }

                }
                );
            }
        }
        {
            View view = ((View) hasViews.internalFindViewById(pl.bralelix.versacontrol.R.id.bt_reset));
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onResetClick();
                    }

                }
                );
            }
        }
        // Runs once all views and listeners are bound, in this fixed order.
        initResetOptions();
        enableSubmitByEnter();
    }

    private void injectExtras_() {
        // A key missing from the extras leaves mac at its old value. After a setIntent without a
        // mac extra, the previous one stays.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("mac")) {
                mac = extras_.getString("mac");
            }
        }
        // Called even when there are no extras.
        updateExtraInOnNewIntent();
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Whenever a new intent is set, mac is re-read from it. continueToMainActivity also takes
        // its action from this latest intent.
        injectExtras_();
    }

    public static class IntentBuilder_
        extends org.androidannotations.api.builder.ActivityIntentBuilder<AuthorizationActivity_.IntentBuilder_>
    {

        /**
         * The constructor used sets at most one of these. If both are null, the start goes through
         * the context.
         */
        private android.support.v4.app.Fragment fragmentSupport_;
        private android.app.Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, AuthorizationActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // getActivity() returns null for a fragment that is not attached, which leaves the
            // builder without a context.
            super(fragment.getActivity(), AuthorizationActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), AuthorizationActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public org.androidannotations.api.builder.PostActivityStarter startForResult(int requestCode) {
            // A support fragment is tried first, then a framework fragment, so the result returns
            // to that fragment's onActivityResult. The support path passes no lastOptions.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an activity cannot receive a result, so
                        // requestCode goes unused and a plain start is made.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new org.androidannotations.api.builder.PostActivityStarter(context);
        }

        public AuthorizationActivity_.IntentBuilder_ mac(String mac) {
            // Writes the key that injectExtras_ reads back on the activity side.
            return super.extra("mac", mac);
        }

    }

}
