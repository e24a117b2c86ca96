/*
 * Lists stored system notifications, newest first, in a RecyclerView, and lets the user expand one
 * row at a time to read its full title and text. On view setup the list is loaded from the
 * database through the DAO and handed to the adapter, which builds a SystemNotifItemView for each
 * row and binds it in the collapsed state. A tap on a row runs ExpandCollapseAnimation, which
 * swaps the short and full text views and sizes the row frame by frame from the shared collapsed
 * height oldHeight. Pull-to-refresh reloads the list, and the floating button scrolls back to the
 * top.
 */
package pl.bralelix.versacontrol.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.Versa;
import pl.bralelix.versacontrol.activity.abs.SecuredActivity;
import pl.bralelix.versacontrol.dao.SystemNotif;
import pl.bralelix.versacontrol.dao.SystemNotifDao;
import pl.bralelix.onvifcamera.widget.Bindable;
import pl.bralelix.onvifcamera.widget.ClickableRecyclerViewAdapter;
import pl.bralelix.onvifcamera.widget.DividerItemDecoration;
import pl.bralelix.onvifcamera.widget.SingleViewHolder;

@EActivity(R.layout.a_system_notifications)
public class SystemNotificationsActivity extends SecuredActivity {


    @Bean
    protected SystemNotificationsRecyclerViewAdapter adapter;
    @App
    protected Versa app;

    @ViewById(R.id.tv_empty_list)
    protected TextView emptyViewTV;

    @ViewById(android.R.id.list)
    protected RecyclerView recyclerView;

    @ViewById(R.id.fab_up)
    protected FloatingActionButton upActionButton;

    @ViewById(R.id.srl)
    protected SwipeRefreshLayout swipeRefreshLayout;

    @ViewById(R.id.toolbar)
    Toolbar toolbar;


    /**
     * True while previousView is the expanded row; a second tap on that row collapses it instead
     * of expanding it again.
     */
    private boolean mActive = false;
    /**
     * Until the first animation frame runs, oldHeight holds a fallback of 150; that frame replaces
     * it with the tapped row's real height, and every row then shares that one collapsed height.
     */
    private boolean firstView = true ;
    private int oldHeight = 150 ;

    /**
     * The expand or collapse animation for the row tapped last; previousAnimation collapses the
     * row that was expanded before it.
     */
    private ExpandCollapseAnimation animation = null;
    private ExpandCollapseAnimation previousAnimation = null;

    /**
     * Row view expanded last. Rows are recycled, so this names a view on screen, not a
     * notification.
     */
    private View previousView ;


    List<SystemNotif> systemNotificationsList = new ArrayList<>();

    /**
     * Only ever assigned false here, so setTopRefreshing(refreshingTop) always stops the
     * pull-to-refresh spinner.
     */
    private boolean refreshingTop = false;


    @AfterViews
    protected void setupViews() {
        setupRecyclerView();
        displayNotifications();
    }

    @AfterViews
    protected void setupToolbar() {
        setSupportActionBar(toolbar);

    }

    @AfterViews
    protected void setupEmptyListView() {
        emptyViewTV.setText(getText(R.string.empty_notifications));
    }

    /**
     * swipeRefreshLayout is null until the views are bound, so a call made before that does
     * nothing.
     */
    @UiThread
    public void setTopRefreshing(boolean isRefreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(isRefreshing);
        }
    }

    /**
     * Shows the full title and text views and returns the expanded height: oldHeight plus one line
     * height for every line past the first in each. With oldHeight 150, a 3-line text at 40 px per
     * line and a 2-line title at 50 px, the result is 150 + 80 + 50 = 280.
     */
    protected int setFullText(View view) {
        TextView shortTV = view.findViewById(R.id.tv_text);
        TextView longTV = view.findViewById(R.id.tv_text_full);
        TextView longTitleTV = view.findViewById(R.id.tv_title_full);
        TextView shorTitleTV = view.findViewById(R.id.tv_title);
        int height;
        shortTV.setVisibility(View.GONE);
        longTV.setVisibility(View.VISIBLE);
        height = oldHeight + (longTV.getLineCount()-1)*longTV.getLineHeight();
        shorTitleTV.setVisibility(View.GONE);
        longTitleTV.setVisibility(View.VISIBLE);
        // The full text is placed below the full title, because the short title it would otherwise
        // follow is now gone.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) longTV.getLayoutParams();
        layoutParams.addRule(RelativeLayout.BELOW,R.id.tv_title_full);
        longTV.setLayoutParams(layoutParams);
        height +=  (longTitleTV.getLineCount()-1)*longTitleTV.getLineHeight();
        return height;
    }

    /**
     * Undoes setFullText: shows the short title and text again and places the short text below the
     * short title, but leaves the row height alone.
     */
    protected void setShortText(View view) {
        TextView shortTV = view.findViewById(R.id.tv_text);
        TextView longTV = view.findViewById(R.id.tv_text_full);
        TextView shorTitleTV = view.findViewById(R.id.tv_title);
        TextView longTitleTV = view.findViewById(R.id.tv_title_full);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) shortTV.getLayoutParams();
        if (shortTV.getVisibility()!= View.VISIBLE) {
            longTV.setVisibility(View.GONE);
            shortTV.setVisibility(View.VISIBLE);
        }
        if (shorTitleTV.getVisibility() != View.VISIBLE) {
            longTitleTV.setVisibility(View.GONE);
            shorTitleTV.setVisibility(View.VISIBLE);
        }
        layoutParams.addRule(RelativeLayout.BELOW,R.id.tv_title);
        shortTV.setLayoutParams(layoutParams);

    }

    /**
     * Resizes a row each frame, either from oldHeight up to its expanded height (down) or from its
     * current height back to oldHeight. It reads and writes the activity's firstView, oldHeight
     * and text-swap methods, so every instance shares the same collapsed height.
     */
    private class ExpandCollapseAnimation extends Animation {
        private final View view;
        private final boolean down;

        private ExpandCollapseAnimation(View view, boolean down) {
            this.view = view;
            this.down = down;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            int height;
            // The very first frame of any animation records that row's height before it changes,
            // which makes it the collapsed height for all rows.
            if(firstView) {
                oldHeight = view.getHeight();
                firstView = false ;
            }
            if(down) {
                // The target is computed again each frame, and the text is swapped to full before
                // the row grows, so the full text's line count feeds the target.
                height = setFullText(view);
                height = oldHeight + (int) ((height - oldHeight)*interpolatedTime);
             }
            else {
                // Collapsing starts from the height the layout params hold now, so each frame
                // closes a share of the gap left by the previous one. For example, at 300 px with
                // oldHeight 150 and interpolatedTime 0.5, the next height is 300 - 75 = 225.
                height = view.getLayoutParams().height;
                // The short text comes back only once the row is within 5 px of the collapsed
                // height, so the full text stays visible while the row shrinks.
                if (view.getLayoutParams().height <= oldHeight+5) {
                    setShortText(view);
                }
                height = height - (int) ((height - oldHeight)*interpolatedTime);

            }

            // Writes the height straight into the row's layout params; requestLayout makes the
            // list lay the row out at that size.
            view.getLayoutParams().height = height;
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }


    protected void setupRecyclerView() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL_LIST, getResources().getDimensionPixelSize(R.dimen.list_item_divider_margin),0));
        recyclerView.setAdapter(adapter);

        upActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From far down the list, it first jumps to row 50 so that the smooth scroll
                // covers at most 50 rows.
                if (layoutManager.findFirstVisibleItemPosition() > 50) {
                    recyclerView.scrollToPosition(50);
                }
                recyclerView.smoothScrollToPosition(0);
            }
        });

        adapter.setOnItemClickListener(new ClickableRecyclerViewAdapter.OnItemClickListener<SystemNotif>() {
            @Override
            public void onItemClick(SystemNotif systemNotif, View view, int position) {
                // A tap on the row that is already expanded collapses it. Any other tap expands
                // the tapped row and collapses the previous one, if there is one.
                if (view == previousView && mActive ) {
                    animation = new ExpandCollapseAnimation(view,false);
                    mActive = false;
                }
                else {
                    animation = new ExpandCollapseAnimation(view,true);
                    // This is built even when previousView is null, but it is started only for an
                    // existing view.
                    previousAnimation = new ExpandCollapseAnimation(previousView,false);
                    previousAnimation.setDuration(400);
                    if (previousView != null) {
                        previousView.startAnimation(previousAnimation);
                    }
                    previousView = view;
                    mActive = true;
                }
                animation.setDuration(400);
                view.startAnimation(animation);
            }

        });


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // No item laid out yet
                if (layoutManager.findFirstVisibleItemPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                // The button is hidden while row 0 is the first visible row and shown otherwise;
                // the visibility checks keep hide and show from being called again when the state
                // already matches.
                if (upActionButton.getVisibility() == View.VISIBLE && layoutManager.findFirstVisibleItemPosition() == 0) {
                    upActionButton.hide();
                } else if (upActionButton.getVisibility() == View.GONE && layoutManager.findFirstVisibleItemPosition() != 0) {
                    upActionButton.show();
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshSystemNotifications();
            }
        });
    }

    /**
     * Replaces the adapter's contents with notifications. A null or empty list leaves the adapter
     * cleared and shows the empty-list label.
     */
    public void showSystemNotifications(List<SystemNotif> notifications) {
        adapter.clear();
        if (notifications != null && notifications.size() > 0) {
            adapter.addAll(notifications);
        }
        adapter.notifyDataSetChanged();

        if (emptyViewTV != null) {
            emptyViewTV.setVisibility((notifications != null && notifications.size() > 0) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Reloads from the database, redraws the list and then stops the refresh spinner;
     * swipe-to-refresh and displayNotifications both come here.
     */
    public void refreshSystemNotifications() {

            systemNotificationsList = getNotificationFromDB();
            showSystemNotifications(systemNotificationsList);

            setTopRefreshing(refreshingTop);
    }

    /**
     * Queries every SystemNotif ordered by CreatedAt, descending, and also stores the result in
     * systemNotificationsList.
     */
    public List<SystemNotif> getNotificationFromDB() {
            systemNotificationsList = app.getDao().getSystemNotifDao().queryBuilder()
                    .orderDesc(SystemNotifDao.Properties.CreatedAt)
                    .list();
            return systemNotificationsList;
    }

    public void displayNotifications(){
        refreshSystemNotifications();
        showSystemNotifications(systemNotificationsList);
        refreshingTop = false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Adapter for the list; its context field is the owning activity and is used to build each row
     * view.
     */
    @EBean
    public static class SystemNotificationsRecyclerViewAdapter extends ClickableRecyclerViewAdapter<SystemNotif, SystemNotifItemView> {

        @RootContext
        protected SystemNotificationsActivity_ context;

        @Override
        protected SystemNotifItemView onCreateItemView(ViewGroup parent, int viewType) {

            // Builds an already inflated row whose view fields are set, ready for bind.
            return SystemNotificationsActivity_.SystemNotifItemView_.build(context);
        }

        @Override
        public void onBindViewHolder(SingleViewHolder<SystemNotifItemView> holder, int position) {
            super.onBindViewHolder(holder, position);

        }
    }

    /**
     * One notification row, holding a short title and first text line for the collapsed state and
     * full title and text views for the expanded state.
     */
    @EViewGroup(R.layout.i_system_notification)
    public static class SystemNotifItemView extends RelativeLayout implements Bindable<SystemNotif> {

        @ViewById(R.id.tv_text)
        protected TextView textTV;
        @ViewById(R.id.tv_text_full)
        protected TextView fullTextTV;
        @ViewById(R.id.tv_date)
        protected TextView dateTV;
        @ViewById(R.id.tv_title)
        protected TextView titleTV;
        @ViewById(R.id.tv_title_full)
        protected TextView titleFullTV;

        public SystemNotifItemView(Context context) {
            super(context);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void bind(SystemNotif model) {
            // The short text is the first line of the text; null text, or text with no characters
            // other than newlines, gives an empty one.
            StringTokenizer st = new StringTokenizer(model.getText() == null ? "" : model.getText(),"\n");
            String shortText = st.hasMoreTokens() ? st.nextToken() : "";
            // A recycled row may have been expanded for another notification, so it starts
            // collapsed: short title and text, at the height its layout gives it.
            textTV.setVisibility(VISIBLE);
            fullTextTV.setVisibility(GONE);
            titleTV.setVisibility(VISIBLE);
            titleFullTV.setVisibility(GONE);
            if (getLayoutParams() != null)
                getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            titleTV.setText(model.getTitle());
            titleFullTV.setText(model.getTitle());
            textTV.setText(shortText);
            fullTextTV.setText(model.getText());
            // Shows the notification's millis as local time, for example "14:05, 3 Mar 2021"; if
            // Joda rejects a field value, the date is left blank.
            try {
                String dataText = new LocalDateTime(model.getMillis().longValue())
                        .toString(DateTimeFormat.forPattern("HH:mm, d MMM yyyy"));
                dateTV.setText(dataText);
            }
            catch (IllegalFieldValueException ex) {
                dateTV.setText("");
            }

        }


    }

}
