/*
 * Lists the central's events in a RecyclerView, with a type filter, swipe-to-refresh, a details
 * dialog per event and sharing of events as email text. Events come from activity.getEvents().
 * fillVisibleEvents turns each one into EventDetails through detailsProvider, which resolves
 * component names with InMemoryComponentNamesProvider. The results go into visibleEvents, then
 * into the adapter, and each row is drawn by EventItemView.bind. Local broadcasts in the "events"
 * category drive full refreshes, single-item refreshes and the refresh spinner. The shared
 * selectedFilters list decides which events are visible and whether swipe-to-refresh is enabled.
 */
package pl.bralelix.versacontrol.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.central.CentralComponent;
import pl.bralelix.versacontrol.central.Input;
import pl.bralelix.versacontrol.central.Output;
import pl.bralelix.versacontrol.central.Zone;
import pl.bralelix.versacontrol.dao.Event;
import pl.bralelix.versacontrol.fragment.abs.CentralFragment;
import pl.bralelix.versacontrol.helper.event.EventCodeProvider;
import pl.bralelix.versacontrol.helper.event.EventDetails;
import pl.bralelix.versacontrol.helper.event.EventDetailsProvider;
import pl.bralelix.onvifcamera.widget.Bindable;
import pl.bralelix.onvifcamera.widget.ClickableRecyclerViewAdapter;
import pl.bralelix.versacontrol.widget.DividerSpecificItemDecoration;
import pl.bralelix.onvifcamera.widget.SingleViewHolder;

import ru.noties.debug.Debug;

@EFragment(R.layout.f_central_events)
@OptionsMenu(R.menu.central_zones_actions)
public class EventsFragment extends CentralFragment {

    @Bean
    protected EventRecyclerViewAdapter adapter;
    @Bean
    protected EventDetailsProvider detailsProvider;
    @Bean
    protected EventCodeProvider codeProvider;
    @ViewById(android.R.id.list)
    protected RecyclerView recyclerView;
    @ViewById(R.id.tv_empty_list)
    protected TextView emptyView;
    @ViewById(R.id.srl)
    protected SwipeRefreshLayout swipeRefreshLayout;
    @ViewById(R.id.fab_up)
    protected FloatingActionButton upActionButton;

    /**
     * Holds the EventDetails currently shown, in the same order as the adapter after
     * refreshAdapter; it is rebuilt from scratch by fillVisibleEvents on every refresh.
     */
    private List<EventDetails> visibleEvents = new ArrayList<>();
    /**
     * Filter dialog positions (0..4) chosen by the user; empty means no filtering. The dialog
     * changes it live while open, so it is shared by the dialog callbacks and the refresh methods.
     */
    private final List<Integer> selectedFilters = new ArrayList<>();

    public EventsFragment() {
        // Events for this fragment arrive under this category and are dispatched in
        // onReceiveLocalBroadcast.
        addLocalBroadcastFilterCategory("events");
    }

    @AfterInject
    protected void setupDetailsProvider() {
        // Installed right after injection so that the first getDetails call in setupRecyclerView
        // already resolves component names from the activity's in-memory lists.
        detailsProvider.setCustomNamesProvider(new InMemoryComponentNamesProvider());
    }

    @AfterViews
    protected void setupRecyclerView() {
        final LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(lm);
        recyclerView.addItemDecoration(new DividerSpecificItemDecoration(getActivity(), EventRecyclerViewAdapter.NON_EMPTY));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // on up action button click
        upActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From far down the list, the view first jumps to item 50 so the smooth scroll
                // animates over at most 50 items. For example, from item 800 it jumps to 50 and
                // then glides to 0.
                if (lm.findFirstVisibleItemPosition() > 50) {
                    recyclerView.scrollToPosition(50);
                }
                recyclerView.smoothScrollToPosition(0);
            }
        });

        // on item click
        adapter.setOnItemClickListener(new ClickableRecyclerViewAdapter.OnItemClickListener<EventDetails>() {

            @Override
            public void onItemClick(EventDetails item, View view, int position) {
                showDetailsDialog(item);
            }

        });

        // on recycler view scrolled
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // hiding up action button
                if (upActionButton.getVisibility() == View.VISIBLE && lm.findFirstVisibleItemPosition() == 0) {
                    upActionButton.hide();
                }
                // showing up action button
                else if (upActionButton.getVisibility() == View.GONE && lm.findFirstVisibleItemPosition() != 0) {
                    upActionButton.show();
                }

            }

        });

        // Fills the list once the views exist; the adapter and views must be set up before
        // refreshAdapter touches emptyView and swipeRefreshLayout.
        refreshAdapter();

    }

    @AfterViews
    protected void setupEmptyListView() {
        emptyView.setText(R.string.empty_events);
    }

    @AfterViews
    protected void setupTopRefreshing() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The spinner is not stopped here; it is shown and hidden by the
                // show_refreshing_top and hide_refreshing_top broadcasts.
                activity.fetchTopEvents();
            }

        });
    }

    @Override
    protected void onReceiveLocalBroadcast(Context context, Intent intent) {

        switch (intent.getAction()) {
            case "refresh_single":
                // A missing extra defaults to position 0, so the first event is refreshed.
                refreshSingleEvent(intent.getIntExtra("IntLocalArgument", 0));
                break;
            case "show_refreshing_top":
                setRefreshing(true);
                break;
            case "hide_refreshing_top":
                setRefreshing(false);
                break;
            case "refresh":
                refreshAdapter();
                break;
            case "refresh_finished":
                hideDownloadingEvents();
                break;
            default:
                // Actions not handled here go to the base fragment.
                super.onReceiveLocalBroadcast(context, intent);

        }
    }

    @OptionsItem(R.id.action_filter)
    protected void onFilterAction() {

        // The dialog offers five entries: entry 0 of the type arrays, then entries 3 to 6.
        // Position k≥1 therefore matches event type k+2, which fillVisibleEvents reproduces with
        // getType() - 2. For example, type 5 gives filter 3, whose name is event_types[5].
        String[] tmpFiltersNames = getResources().getStringArray(R.array.event_types);
        final String[] names = new String[5];
        names[0] = tmpFiltersNames[0];
        System.arraycopy(tmpFiltersNames, 3, names, 1, names.length - 1);

        int[] tmpColors = getResources().getIntArray(R.array.event_types_colors);
        final int[] colors = new int[5];
        colors[0] = tmpColors[0];
        System.arraycopy(tmpColors, 3, colors, 1, colors.length - 1);

        final List<Integer> prevSelectedFilters = new ArrayList<>();
        // A snapshot taken before any toggling, so Cancel or dismissing the dialog can undo the
        // live changes made to selectedFilters by item clicks.
        final List<Integer> initialSelectedFilters = new ArrayList<>(selectedFilters);

        AlertDialog filterDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.filter)
                .setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.i_central_events_filterdialog, android.R.id.text1, names) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Check state comes from selectedFilters rather than from the recycled
                        // row, so reused views show the current selection.
                        View v = super.getView(position, convertView, parent);

                        ((ImageView) v.findViewById(R.id.iv_circle)).setColorFilter(colors[position]);
                        ((CheckedTextView) v.findViewById(android.R.id.text1)).setChecked(selectedFilters.contains(position));

                        return v;
                    }

                }, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        prevSelectedFilters.clear();
                        prevSelectedFilters.addAll(selectedFilters);
                        // selectedFilters already holds the toggled choices; OK only rebuilds the
                        // list to apply them.
                        refreshAdapter();
                    }
                })
                .setNegativeButton(R.string.clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        selectedFilters.clear();
                        prevSelectedFilters.clear();
                        // Clearing the filters also re-enables swipe-to-refresh through
                        // refreshAdapter.
                        refreshAdapter();
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        selectedFilters.clear();
                        // Restores the selection from when the dialog opened, without refreshing
                        // the list, because the list was never changed.
                        selectedFilters.addAll(initialSelectedFilters);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        selectedFilters.clear();
                        selectedFilters.addAll(initialSelectedFilters);
                    }
                })
                .create();

        // Replacing the list's click listener makes a tap toggle the row's check mark and
        // selectedFilters in place, instead of acting through the builder's item listener.
        filterDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckedTextView ctv = ((CheckedTextView) view.findViewById(android.R.id.text1));

                if (ctv.isChecked()) {
                    // The cast selects remove(Object), so the value is removed rather than the
                    // element at that index.
                    selectedFilters.remove((Integer) position);
                }
                else {
                    selectedFilters.add(position);
                }

                ctv.setChecked(!ctv.isChecked());
            }

        });
        filterDialog.show();
    }

    @OptionsItem(R.id.action_send)
    protected void onSendAction() {

        // A colon is inserted after every two characters and the result is cut to 17 characters,
        // which is six pairs and five colons. For example, "001122AABBCC" becomes
        // "00:11:22:AA:BB:CC".
        String mac = activity.getCentral().getMac().replaceAll("(.{2})", "$1:").substring(0, 17);

        StringBuilder b = new StringBuilder();
        b.append(getString(R.string.send_intro_device));
        b.append(" \"");
        b.append(activity.getCentral().getName());
        b.append("\"");
        b.append(" - MAC ");
        b.append(mac);
        b.append("\n\n");

        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();

        // findFirstVisibleItemPosition gives -1 when nothing is laid out, so the start is clamped
        // to 0.
        int firstVisible = Math.max(lm.findFirstVisibleItemPosition(), 0);

        int toSend = 20;
        // At most 20 accessible events from the top of the screen are shared, bounded by the list
        // size.
        int last = Math.min(firstVisible + toSend, visibleEvents.size());

        for (int i = firstVisible; i < last; i++) {
            EventDetails ed = visibleEvents.get(i);
            // Access is recomputed here so the share text follows the activity's current zone
            // access, not the state from the last refresh.
            ed.setZoneAccess(activity);

            if (!ed.hasAccess()) {
                // Each skipped inaccessible event widens the range by one. This happens only while
                // last is below the list size, so last never passes it.
                last += last >= visibleEvents.size() ? 0 : 1;
                continue;
            }

            // msg array - date + title + zone + name + zone suffix + name suffix
            String[] msg = new String[6];
            msg[0] = ed.getFormattedDate();
            msg[1] = ed.getTitle();
            msg[2] = ed.getZone();
            msg[3] = ed.getName();
            msg[4] = ed.getZoneSuffix();
            msg[5] = ed.getSourceSuffix();
            String m = ed.getMonitored(true);

            // Each part is added only when it is non-empty, together with its separator, so a line
            // never has dangling commas. The zone and source suffixes appear only next to their
            // names.
            if (!"".equals(msg[0])) {
                b.append(msg[0]);
                b.append(" - ");
            }

            b.append(msg[1]);
            if (!"".equals(msg[2])) {
                b.append(", ");
                b.append(msg[2]);
                b.append(msg[4]);
            }
            if (!"".equals(msg[3])) {
                b.append(", ");
                b.append(msg[3]);
                b.append(msg[5]);
            }

            if (!"".equals(m)) {
                b.append(", ");
                b.append(m);
            }

            b.append("\n");

        }

        // sending action
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_subject) + " \"" + activity.getCentral().getName() + "\"");
        sendIntent.putExtra(Intent.EXTRA_TEXT, b.toString());

        try {
            // The chooser lets the user pick a mail client; with none installed, a short toast is
            // shown instead of crashing.
            startActivity(Intent.createChooser(sendIntent, getString(R.string.send_choose)));
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.error_email, Toast.LENGTH_SHORT).show();
        }

    }

    private void hideDownloadingEvents() {

        // Runs when fetching finishes, to clear the downloading marker that EventItemView.bind
        // turns into a progress bar.
        for (EventDetails item : visibleEvents) {
            item.hideBeingDownloaded();
        }

        adapter.notifyDataSetChanged();

        emptyView.setVisibility(visibleEvents.size() > 0 ? View.GONE : View.VISIBLE);
        // Swipe-to-refresh is enabled only when no filter is active.
        swipeRefreshLayout.setEnabled(selectedFilters.size() == 0);
    }

    private void refreshAdapter() {

        fillVisibleEvents();

        // The adapter is emptied and refilled entirely from the rebuilt visibleEvents, so it never
        // keeps stale items.
        adapter.clear();
        adapter.addAll(visibleEvents);
        adapter.notifyDataSetChanged();

        emptyView.setVisibility(visibleEvents.size() > 0 ? View.GONE : View.VISIBLE);
        swipeRefreshLayout.setEnabled(selectedFilters.size() == 0);
    }

    private void refreshSingleEvent(int position) {

        // visibleEvents is rebuilt even when the adapter is left untouched below, so the
        // empty-view check uses current data.
        fillVisibleEvents();

        // An in-place update is done only without filters, when adapter positions equal indices in
        // activity.getEvents(), and only when the adapter holds exactly 2047 items. Otherwise the
        // adapter keeps its items until the next full refresh.
        if (selectedFilters.size() == 0 && adapter.getItems().size() == 2047) {
            Event event = activity.getEvents().get(position);
            EventDetails details = detailsProvider.getDetails(event, activity.getCentral());
            details.setZoneAccess(activity);
            // Replacing one item and calling notifyItemChanged redraws only that row, not the
            // whole list.
            adapter.getItems().set(position, details);
            adapter.notifyItemChanged(position);
        }

        emptyView.setVisibility(visibleEvents.size() > 0 ? View.GONE : View.VISIBLE);
        swipeRefreshLayout.setEnabled(selectedFilters.size() == 0);
    }

    private void fillVisibleEvents() {

        visibleEvents.clear();

        // Events are read fresh from the activity each time, and a new EventDetails is built for
        // every event on every call.
        List<Event> events = activity.getEvents();

        // the last event is kept without a code
        activity.getEvents().get(activity.getEvents().size() - 1).setCode(null);

        for (Event e : events) {
            EventDetails details = detailsProvider.getDetails(e, activity.getCentral());
            details.setZoneAccess(activity);

            if (selectedFilters.size() > 0) {

                // With a filter active, empty events are always dropped. Types below 2 are clamped
                // to filter 0, so types 0, 1 and 2 all match the first dialog entry.
                if (!details.isEmptyEvent()) {
                    int type = details.getCode().getType() - 2;
                    if (type < 0) type = 0;

                    if (selectedFilters.contains(type)) {
                        visibleEvents.add(details);
                    }
                }

            }
            else {
                // With no filter, every event is kept, empty ones included, in the activity's
                // order.
                visibleEvents.add(details);
            }

        }
    }

    private void setRefreshing(final boolean refreshing) {
        // Posting defers the change to the view's message queue, so it runs on the UI thread after
        // any pending layout.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    private void showDetailsDialog(EventDetails ed) {
        // Empty events have nothing to show, so tapping them does nothing.
        if (ed.isEmptyEvent()) return;

        String date = ed.getFormattedDate();
        String title = ed.getTitle();
        String zone = ed.getZone();
        String name = ed.getName();
        String zoneSuffix = ed.getZoneSuffix();
        String sourceSuffix = ed.getSourceSuffix();
        String monitored = ed.getMonitored(false);

        StringBuilder b = new StringBuilder();
        if (!"".equals(date)) {
            b.append(date);
            b.append("\n");
        }

        b.append(title);
        // A blank line separates the title from the zone/name block, but only when that block has
        // content.
        if (!"".equals(zone) || !"".equals(name)) {
            b.append("\n");
        }

        if (!"".equals(zone)) {
            b.append("\n");
            b.append(zone);
            b.append(zoneSuffix);
        }

        if (!"".equals(name)) {
            b.append("\n");
            b.append(name);
            b.append(sourceSuffix);
        }

        if (!"".equals(monitored)) {
            b.append("\n\n");
            b.append(monitored);
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.event_info)
                .setMessage(b.toString())
                .setPositiveButton(R.string.ok, null)
                .show();

    }

    @Override
    public int getContentEndPosY() {
        return Integer.MAX_VALUE;
    }

    /**
     * Row view for one event. The adapter binds it through the Bindable interface.
     */
    @EViewGroup(R.layout.i_central_events)
    public static class EventItemView extends FrameLayout implements Bindable<EventDetails> {

        @ViewById(R.id.tv_title)
        protected TextView titleTV;
        @ViewById(R.id.tv_date)
        protected TextView dateTV;
        @ViewById(R.id.tv_name)
        protected TextView nameTV;
        @ViewById(R.id.tv_zone)
        protected TextView zoneTV;
        @ViewById(R.id.iv_circle)
        protected ImageView iconIV;
        @ViewById(R.id.pb_downloading)
        protected ProgressBar downloadingPB;
        @ViewById(R.id.ll_view)
        protected LinearLayout viewLL;
        @ViewById(R.id.rl_entire_view)
        protected RelativeLayout viewRL;

        public EventItemView(Context context) {
            super(context);
        }

        @Override
        public void bind(EventDetails item) {
            // INVISIBLE rather than GONE keeps the row's size, so empty events still take up their
            // place in the list.
            if (item.isEmptyEvent()) {
                viewLL.setVisibility(View.INVISIBLE);
            }
            else {
                viewLL.setVisibility(View.VISIBLE);

                iconIV.setColorFilter(item.getColor());
                titleTV.setText(item.getTitle());
                dateTV.setText(item.getFormattedDate());
                nameTV.setText(item.getName());
                zoneTV.setText(item.getZone());
            }

            // The spinner shows only while the event is being downloaded and is either unmonitored
            // or empty.
            if (item.isBeingDownloaded() && (item.isUnmonitored() || item.isEmptyEvent())) {
                downloadingPB.setVisibility(View.VISIBLE);
            }
            else {
                downloadingPB.setVisibility(View.GONE);
            }
        }
    }

    @EBean
    public static class EventRecyclerViewAdapter extends ClickableRecyclerViewAdapter<EventDetails, EventItemView> {

        /**
         * Rows without access get their own view type. Their hidden views are then recycled only
         * for other inaccessible rows and never reused for visible ones.
         */
        private static final int EMPTY = 1;
        /**
         * This type is passed to DividerSpecificItemDecoration in setupRecyclerView.
         */
        private static final int NON_EMPTY = 2;

        @RootContext
        protected Context context;

        @Override
        protected EventItemView onCreateItemView(ViewGroup parent, int viewType) {
            // Rows are built through the annotation-generated subclass, so their @ViewById fields
            // are bound.
            return EventsFragment_.EventItemView_.build(context);
        }

        @Override
        public void onBindViewHolder(SingleViewHolder<EventItemView> holder, int position) {

            try {
                if (!getItems().get(position).hasAccess()) {
                    // Both the inner layout and the row root are hidden, so an inaccessible event
                    // takes no visible space.
                    holder.getView().viewRL.setVisibility(View.GONE);
                    holder.getView().setVisibility(View.GONE);
                }

                super.onBindViewHolder(holder, position);
            }
            catch (ArrayIndexOutOfBoundsException e) {
                // Binding a position outside the items is logged and skipped instead of crashing
                // the list.
                Debug.i("OOB in onBindViewHolder: ", e);
            }
        }

        @Override
        public int getItemViewType(int position) {
            try {
                if (!getItems().get(position).hasAccess()) return EMPTY;
            }
            catch (ArrayIndexOutOfBoundsException aioobe) {
                Debug.i("OOB in getItemViewType: ", aioobe);
                // A position outside the items is treated as an inaccessible row.
                return EMPTY;
            }

            return NON_EMPTY;
        }
    }

    /**
     * Resolves names by index into the activity's lists of inputs, outputs, users, zones,
     * expanders, phones and timers. The id argument is not used by any of the methods.
     */
    private class InMemoryComponentNamesProvider implements EventDetails.ComponentNamesProvider {

        @Override
        public String getInputName(long id, int index) {
            Input input = activity.getInputs().get(index);
            return input.name;
        }

        @Override
        public String getOutputName(long id, int index) {
            Output output = activity.getOutputs().get(index);
            return output.name;
        }

        @Override
        public String getUserName(long id, int index) {
            CentralComponent component = activity.getUsers().get(index);
            return component.name;
        }

        @Override
        public String getZoneName(long id, int index) {
            Zone zone = activity.getZones().get(index);
            return zone.name;
        }

        @Override
        public String getExpanderName(long id, int index) {
            CentralComponent component = activity.getExpanders().get(index);
            return component.name;
        }

        @Override
        public String getPhoneName(long id, int index) {
            CentralComponent component = activity.getPhones().get(index);
            return component.name;
        }

        @Override
        public String getTimerName(long id, int index) {
            CentralComponent component = activity.getTimers().get(index);
            return component.name;
        }

    }

}
