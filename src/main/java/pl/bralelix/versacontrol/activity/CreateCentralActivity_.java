/*
 * Launches the central-creation screen and fills in the superclass's fields. Preferences, the
 * input method manager, the application object and the mac extra are set before super.onCreate.
 * Views and click handlers are bound after the content view is set, and setupView then runs. A
 * menu item starts the QR code action, and a new intent re-reads the extras. IntentBuilder_ builds
 * the launch intent and starts it from an activity, a fragment or a plain context.
 */
package pl.bralelix.versacontrol.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa_;
import pl.bralelix.versacontrol.widget.NonSwipeableViewPager;

/**
 * Subclass that performs the injection declared by the annotations on CreateCentralActivity. Start
 * the screen through intent(...) so this class is the one launched.
 */
public final class CreateCentralActivity_
    extends CreateCentralActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra key shared by the builder's mac() and injectExtras_.
     */
    public final static String MAC_EXTRA = "mac";

    /**
     * Per-activity notifier; each setContentView override fires it so that onViewChanged rebinds
     * the views.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this activity's notifier while init_ and super.onCreate run, so listeners
        // registered meanwhile (this one in init_) attach to it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the previous notifier so later registrations elsewhere do not land here.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after super.onCreate, so during the superclass onCreate toolbar, pager and the other
        // views are still null.
        setContentView(R.layout.a_create_central);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Cast to whatever type the caller assigns to; a layout id of the wrong kind fails with
        // ClassCastException there.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inputMethodManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        app = Versa_.getInstance();
        // Runs before super.onCreate, so mac and the connect step are handled before the
        // superclass's onCreate.
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies after the content is in place, so views resolve
        // against the new layout.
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

    public static CreateCentralActivity_.IntentBuilder_ intent(Context context) {
        return new CreateCentralActivity_.IntentBuilder_(context);
    }

    public static CreateCentralActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new CreateCentralActivity_.IntentBuilder_(fragment);
    }

    public static CreateCentralActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new CreateCentralActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Ids missing from the layout give null fields, which is why the button listeners are
        // guarded.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        stepBackBT = ((Button) hasViews.internalFindViewById(R.id.bt_step_back));
        stepNextBT = ((Button) hasViews.internalFindViewById(R.id.bt_step_next));
        pager = ((NonSwipeableViewPager) hasViews.internalFindViewById(R.id.pager));
        stepperDotsVG = ((ViewGroup) hasViews.internalFindViewById(R.id.ll_stepper_dots));
        blockView = hasViews.internalFindViewById(R.id.block_view);
        skip = ((FrameLayout) hasViews.internalFindViewById(R.id.fl_skip));
        if (stepBackBT!= null) {
            stepBackBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CreateCentralActivity_.this.onStepBackClick();
                }
            });
        }
        if (stepNextBT!= null) {
            stepNextBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CreateCentralActivity_.this.onStepNextClick();
                }
            });
        }
        // Called only after all view fields are assigned.
        setupView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_central_actions, menu);
        // Kept so the superclass can reach the scan item once the menu exists.
        qrcodeScan = menu.findItem(R.id.scan_qrcode);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.scan_qrcode) {
            onQRCodeAction();
            // Returning true consumes the selection; other items go to the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // If the key is absent, mac keeps its previous value.
            if (extras_.containsKey(MAC_EXTRA)) {
                mac = extras_.getString(MAC_EXTRA);
            }
        }
        // Runs on every injection, with or without extras.
        executeConnectToCentralFromExtra();
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A replacing intent updates mac and runs the connect step again.
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<CreateCentralActivity_.IntentBuilder_>
    {

        /**
         * At most one of the two fragment fields is set, depending on the constructor used.
         */
        private Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, CreateCentralActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), CreateCentralActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), CreateCentralActivity_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment is tried first; its call passes no options bundle.
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // With a non-activity context there is no result; requestCode is ignored.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public CreateCentralActivity_.IntentBuilder_ mac(String mac) {
            // Stored under MAC_EXTRA, which injectExtras_ reads back into mac.
            return super.extra(MAC_EXTRA, mac);
        }

    }

}
