/*
 * Shows events from the selected calendars in one of two ways: a pager of month grids with a list
 * for the chosen day, or one scrolling list grouped by day. A separate mode instead shows the
 * events named by CalendarEvent.getMyEvents beside the complete list. Months are fetched in
 * background batches. Each LoadEvents task asks the server for a span of months, syncs the local
 * CalendarEvent table, queries it again and merges the rows into mDateMap, which the month pages,
 * the day lists and the complete list all read. mLoadedMonthsList records whether each page is
 * unloaded, loading or loaded, and paging, list scrolling and empty results use it to start
 * further batches. A calendar-selection broadcast resets that state and reloads from the current
 * month, and once every page is loaded a cleanup deletes old stored events.
 */
package com.belririx.pt;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PLPagerTabStrip;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.PLFragmentActivity;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.widget.MonthView;

import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the day listener for its MonthView pages, the page-change listener for the month pager
 * and the scroll listener for the complete list, so all three views call back into this activity.
 */
public class Calendar extends PLFragmentActivity implements MonthView.DaySelectionListener, ViewPager.OnPageChangeListener, AbsListView.OnScrollListener {
    /**
     * Per-page load states kept in mLoadedMonthsList. NOT_LOADED is zero, so a freshly allocated
     * int array starts every page unloaded.
     */
    private static final int NOT_LOADED = 0, LOADING = 1, LOADED = 2;
    /**
     * Shared SELECT for event rows. Each row carries the event fields plus its calendar's color,
     * name and survey URL and its organization name, under the column names the adapters read,
     * such as start, end, summary, color and _id. Callers append their own WHERE and ORDER BY.
     */
    private static final String queryBase = "SELECT CalendarEvent.start, CalendarEvent.end, CalendarEvent.allDay, CalendarEvent.rrule, CalendarEvent.summary, CalendarEvent.description, CalendarEvent.location, Calendar.color, Calendar.name calendar, Calendar.surveyUrl, Organization.name organization, CalendarEvent._id, CalendarEvent.accounts, CalendarEvent.documents FROM CalendarEvent JOIN Calendar ON CalendarEvent.calendarID = Calendar._id JOIN Organization ON Calendar.organizationID = Organization._id";

    private ListView mDayEvents, mEventList;
    private ViewSwitcher mViewSwitcher, mMonthViewSwitcher, mMonthEventListViewSwitcher, mMonthLoadingViewSwitcher, mListViewSwitcher;
    private MonthPagerAdapter mMonthPagerAdapter;
    private ViewPager mMonthViewPager;

    /**
     * True when the view switcher shows child 1, which is the list, or the all-events list in
     * my-events mode. It is saved per category in onDestroy.
     */
    private boolean mListShown = false;
    /**
     * Set while any page is LOADING. It stops scroll-triggered loads and loadEvents(-1) from
     * starting another batch.
     */
    private boolean mEventsLoading = false;
    /**
     * Becomes true only once all MONTH_COUNT pages are LOADED; after that, scrolling stops asking
     * for more.
     */
    private boolean mDoneLoading = false;
    private boolean myEventsEnabled = false;
    private String mCategory = "", mTitle = "";
    /**
     * Day of month carried across pages. onPageSelected clamps it to the length of the page's
     * month.
     */
    private int mCurrentDay = DateMidnight.now().getDayOfMonth();
    private CleanupEventsTask mCleanupEventsTask;
    /**
     * Loaded events keyed by day at UTC midnight, shared by the month pages, the day lists and the
     * complete list. Being a TreeMap, it iterates in date order.
     */
    private TreeMap<DateMidnight, List<ContentValues>> mDateMap = new TreeMap<DateMidnight, List<ContentValues>>();
    private TreeMap<DateMidnight, List<ContentValues>> mMyEventsDateMap = new TreeMap<DateMidnight, List<ContentValues>>();
    /**
     * First day of the month three months before the current one, in UTC. Page p shows this date
     * plus p months, so page CUR_MONTH_INDEX is the current month.
     */
    private DateMidnight mBeginningDateMidnight = DateMidnight.now(DateTimeZone.UTC).withDayOfMonth(1).minusMonths(3);
    /**
     * Sixteen pages: three earlier months, the current month and twelve later ones.
     */
    private static final int MONTH_COUNT = 16, CUR_MONTH_INDEX = 3;
    /**
     * Calendar IDs split from the comma-separated setting. They must be set before a LoadEvents
     * task builds its final query.
     */
    private String[] mSelectedCalendars;
    private CalendarsChangedReceiver mReceiver = new CalendarsChangedReceiver();
    private MyEventsChangedReceiver mMyEventsReceiver = new MyEventsChangedReceiver();
    /**
     * Every load task started, kept so that onDestroy and a selection change can cancel them.
     */
    private ArrayList<LoadEvents> mLoadEventsTaskList = new ArrayList<LoadEvents>();
    /**
     * One adapter over all loaded events, plus, in my-events mode, a second one over
     * mMyEventsDateMap.
     */
    private CompleteEventListAdapter mCompleteEventListAdapter, mMyEventsListAdapter;

    @Override
    protected String getAnalyticsViewTitle() { return "Calendar"; }

    /**
     * Builds one of two layouts. With my-events enabled, only the my-events list and the complete
     * list exist, so the pager and month switcher fields stay null and later code guards on
     * myEventsEnabled. updateEmptyListText runs before the first loadEvents because it fills
     * mSelectedCalendars, which the load's query joins. That first load covers pages 0 through 4.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myEventsEnabled = PLUtil.getSetting("myEventsEnabled", false);
        setContentView(myEventsEnabled ? R.layout.calendar_my_events : R.layout.calendar);
        mCategory = getIntent().getExtras().containsKey("calendarCategory") ? getIntent().getExtras().getString("calendarCategory") : "";
        mTitle = getIntent().getExtras().containsKey("title") ? getIntent().getExtras().getString("title") : "";
        // The list choice is remembered per category and defaults to shown in my-events mode.
        mListShown = PLUtil.getSetting("calendar_native_list_view" + mCategory, myEventsEnabled);
        analyticsSendView();
        mViewSwitcher = (ViewSwitcher) findViewById(R.id.native_calendar_view);
        mListViewSwitcher = (ViewSwitcher) findViewById(R.id.list_view_switcher);
        mViewSwitcher.setDisplayedChild(!mListShown ? 0 : 1);
        if( myEventsEnabled ) {
            mMyEventsListAdapter = new CompleteEventListAdapter(this);
            mMyEventsListAdapter.eventMap = mMyEventsDateMap;
            ListView myEventsList = (ListView) findViewById(R.id.my_events);
            myEventsList.setAdapter(mMyEventsListAdapter);
            myEventsList.setOnItemClickListener(new EventClickListener());
            myEventsList.setEmptyView(findViewById(R.id.myEventsEmpty));
            // Fills the my-events list now; the receiver registered next refills it on each change
            // broadcast.
            initMyEvents();
            PLUtil.registerReceiver(mMyEventsReceiver, "BROADCAST_MY_EVENTS_CHANGED");
        } else {
            PLPagerTabStrip pts = (PLPagerTabStrip) findViewById(R.id.tabs);
            pts.setTabIndicatorColorResource(R.color.holo_blue_light);
            pts.setTabIndicatorHeight((int) getResources().getDimension(R.dimen._5dp));
            mMonthPagerAdapter = new MonthPagerAdapter();
            mMonthViewPager = (ViewPager) findViewById(R.id.pager);
            mMonthViewPager.setAdapter(mMonthPagerAdapter);
            mMonthViewPager.setOnPageChangeListener(this);
            mMonthViewSwitcher = (ViewSwitcher) findViewById(R.id.month_view_switcher);
            mMonthLoadingViewSwitcher = (ViewSwitcher) findViewById(R.id.month_loading_empty_view_switcher);
            mMonthEventListViewSwitcher = (ViewSwitcher) findViewById(R.id.month_event_list_view_switcher);
            mDayEvents = (ListView) findViewById(R.id.day_events);
            mDayEvents.setOnItemClickListener(new EventClickListener());
        }
        mCompleteEventListAdapter = new CompleteEventListAdapter(this);
        mCompleteEventListAdapter.eventMap = mDateMap;
        mEventList = (ListView) findViewById(R.id.all_events);
        mEventList.setAdapter(mCompleteEventListAdapter);
        mEventList.setOnItemClickListener(new EventClickListener());
        mEventList.setEmptyView(findViewById(R.id.listEmpty));
        mEventList.setOnScrollListener(this);
        // The adapter needs the list view to capture and restore the scroll position in update.
        mCompleteEventListAdapter.listView = mEventList;
        updateEmptyListText();
        PLUtil.registerReceiver(mReceiver, "BROADCAST_CALENDAR_CHANGED");
        // Opens on the current month's page. In my-events mode there is no pager, but the
        // current-month batch still loads for the complete list.
        if( !myEventsEnabled ) mMonthViewPager.setCurrentItem(CUR_MONTH_INDEX);
        loadEvents(CUR_MONTH_INDEX);
    }

    /**
     * Stores the menu in action_menu so that onOptionsItemSelected can later retitle the switch
     * item. In my-events mode the switch item names the view it would switch to. Otherwise there
     * is also a today item, and the switch item carries a month or list icon. The web-calendars
     * item is added only when the per-category web_calendars setting is on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        action_menu = menu;
        if( myEventsEnabled ) {
            menu.add(Menu.NONE, R.id.ab_switch, Menu.NONE, mListShown ? R.string.My_events : R.string.All_events)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
        } else {
            menu.add(Menu.NONE, R.id.today, Menu.NONE, R.string.today)
                .setIcon(R.drawable.ic_menu_today)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(Menu.NONE, R.id.ab_switch, Menu.NONE, mListShown ? R.string.month : R.string.list)
                .setIcon(mListShown ? R.drawable.ic_menu_calendar : R.drawable.ic_menu_agenda )
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        menu.add(Menu.NONE, R.id.ab_settings, Menu.NONE, R.string.Settings)
            .setIcon(R.drawable.ic_menu_preferences)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if( PLUtil.getSetting("web_calendars" + mCategory, false) )
            menu.add(Menu.NONE, R.id.ab_switch_calendars, Menu.NONE, "".equals(mCategory) ? R.string.switch_to_web_calendars :
                R.string.switch_to_web_menus).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    /**
     * Handles this screen's menu items; any other id goes to the superclass, and its result is
     * returned.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch( item.getItemId() ) {
            case R.id.ab_settings:
                Intent intent = new Intent(this, SourceSelection.class);
                // An empty category sets up ordinary calendars; any other category sets up
                // cafeteria calendars.
                intent.putExtra("types", EnumSet.of("".equals(mCategory) ? SourceSelection.SourceType.CALENDARS : SourceSelection.SourceType.CALENDARS_CAFETERIA));
                intent.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
                intent.putExtra("logo", R.drawable.ic_calendar);
                startActivityForResult(intent, 0);
                break;
            case R.id.ab_switch:
                // Flips between month (child 0) and list (child 1), then relabels the switch item
                // with the name of the other view.
                mListShown = !mListShown;
                mViewSwitcher.setDisplayedChild(mListShown ? 1 : 0);
                analyticsSendView();
                if( myEventsEnabled ) {
                    action_menu.findItem(R.id.ab_switch).setTitle(mListShown ? R.string.My_events : R.string.All_events);
                } else {
                    action_menu.findItem(R.id.ab_switch).setTitle(mListShown ? R.string.month : R.string.list);
                    action_menu.findItem(R.id.ab_switch).setIcon(mListShown ? R.drawable.ic_menu_calendar : R.drawable.ic_menu_agenda);
                }
                break;
            case R.id.ab_switch_calendars:
                // Turns off the per-category native default, then replaces this activity with the
                // web calendar for the same category and title.
                PLUtil.addSetting("calendar_defaultview_native" + mCategory, false);
                intent = new Intent(this, CalendarWeb.class);
                intent.putExtra("calendarCategory", mCategory);
                intent.putExtra("title", mTitle);
                startActivity(intent);
                finish();
                break;
            case R.id.today:
                selectToday();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override protected void onPostResume() {
        if( !myEventsEnabled ) mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem());
        super.onPostResume();
    }

    /**
     * Load tasks are cancelled with interruption, while a running cleanup is cancelled without it
     * so its delete can finish.
     */
    @Override protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMyEventsReceiver);
        // Saves the list/month choice under the same key that onCreate reads.
        PLUtil.addSetting("calendar_native_list_view" + mCategory, mListShown);
        if( mLoadEventsTaskList != null ) for( LoadEvents loadEventsTask : mLoadEventsTaskList ) if( loadEventsTask != null ) loadEventsTask.cancel(true);
        if( mCleanupEventsTask != null ) mCleanupEventsTask.cancel(false);
        super.onDestroy();
    }

    private void analyticsSendView() {
        PLUtil.analyticsSendView("Calendar - " + (mListShown ? "List" : "Month"));
    }

    /**
     * Rebuilds mMyEventsDateMap from the stored rows whose ids CalendarEvent.getMyEvents returns,
     * ordered by start, then refreshes its adapter. An empty id set becomes IN ('') through
     * quotedList, so no row matches and the list shows its empty view.
     */
    private void initMyEvents() {
        mMyEventsDateMap.clear();
        Set<String> myEventIDs = CalendarEvent.getMyEvents();
        Cursor c;
        if( (c = Data.selectFromDB(String.format("%1$s WHERE CalendarEvent._id IN (%2$s) ORDER by start", queryBase, quotedList(myEventIDs)))) != null ) {
            while( c.moveToNext() ) {
                ContentValues cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cv);
                CalendarEvent.populateEventMapForContentValues(mMyEventsDateMap, cv);
            }
            c.close();
        }
        mMyEventsListAdapter.update();
    }

    /**
     * Escapes each non-null value with sqlEscapeString, which wraps it in single quotes and
     * doubles inner quotes, then joins them with commas: a and b'c give 'a','b''c'. With no values
     * it returns '' so an IN clause stays valid SQL.
     */
    private static String quotedList(Iterable<String> values) {
        List<String> quoted = new ArrayList<String>();
        for( String value : values ) if( value != null ) quoted.add(DatabaseUtils.sqlEscapeString(value));
        return quoted.isEmpty() ? "''" : Joiner.on(",").join(quoted);
    }

    /**
     * A day before the page's first day pages back, and a day after its last day pages forward;
     * onPageSelected then reselects mCurrentDay on the new page. Only a day inside the shown month
     * builds a day list. month is 1-based, as DateMidnight takes it.
     */
    public void onDaySelected(int year, int month, int day) {
        DateMidnight selected = new DateMidnight(year, month, day, DateTimeZone.UTC);
        mCurrentDay = day;
        DateMidnight currentPage = mMonthPagerAdapter.getCurrentMonth();
        if( selected.isBefore(currentPage) ) {
            mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem() - 1, true);
        } else if( selected.isAfter(currentPage.dayOfMonth().withMaximumValue()) ) {
            mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem() + 1, true);
        } else {
            // The day adapter reads that day's list from mDateMap. An empty adapter shows the
            // dayEmpty view instead.
            mDayEvents.setAdapter(new DailyEventListAdapter(selected));
            if( mDayEvents.getAdapter().isEmpty() ) findViewById(R.id.dayEmpty).setVisibility(View.VISIBLE);
            else findViewById(R.id.dayEmpty).setVisibility(View.GONE);
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
    public void onPageScrollStateChanged(int state) { }

    /**
     * Shows the loading child while the page is NOT_LOADED or LOADING. Once the page is LOADED, it
     * marks event days on the page and selects mCurrentDay, clamped to the month, so day 31 on a
     * 30-day month becomes 30. That day then goes to onDaySelected, which falls inside the current
     * page and fills the day list. It is also called after each load finishes and when the
     * calendar selection changes.
     */
    public void onPageSelected(int position) {
        DateMidnight currentMonth = mMonthPagerAdapter.getCurrentMonth();
        if( mLoadedMonthsList[position] == NOT_LOADED ) {
            mMonthEventListViewSwitcher.setDisplayedChild(0);
        } else {
            MonthView widget = mMonthPagerAdapter.views[position];
            if( widget == null ) widget = (MonthView) mMonthViewPager.getChildAt(position); // fall back to the pager's own child view
            if( widget != null ) {
                if( mLoadedMonthsList[position] == LOADED ) {
                    mMonthEventListViewSwitcher.setDisplayedChild(1);
                    addEventsToMonthView(widget);
                    if( mCurrentDay > currentMonth.dayOfMonth().getMaximumValue() ) {
                        mCurrentDay = currentMonth.dayOfMonth().getMaximumValue();
                    }
                    DateMidnight selected = currentMonth.withDayOfMonth(mCurrentDay);
                    widget.setSelectedDay(mCurrentDay);
                    onDaySelected(selected.getYear(), selected.getMonthOfYear(), mCurrentDay);
                } else {
                    mMonthEventListViewSwitcher.setDisplayedChild(0);
                }
            }
        }
    }

    private int[] mLoadedMonthsList = new int[MONTH_COUNT];

    /**
     * While the list is shown and nothing is loading or left unloaded, reaching within ten rows of
     * the end asks for the next unloaded months. With 100 rows, first visible 80 and 12 visible,
     * 92 >= 90 triggers a load. restoreScrollPosition makes the next update keep the current
     * position instead of jumping to today.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if( mListShown && totalItemCount != 0 && !mDoneLoading && !mEventsLoading && firstVisibleItem + visibleItemCount >= totalItemCount - 10 ) {
            mCompleteEventListAdapter.restoreScrollPosition = true;
            loadEvents(-1);
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    // monthIndex -1 loads the next not yet loaded months
    private void loadEvents(int monthIndex) {
        // A specific page is loaded only from NOT_LOADED, so pages already loading or loaded are
        // skipped. -1 always searches.
        if( monthIndex == -1 || mLoadedMonthsList[monthIndex] == NOT_LOADED ) {
            ArrayList<Integer> monthIndexesToLoad = new ArrayList<Integer>();
            // The current-month request loads pages 0 through 4 in one task: the three earlier
            // months, the current month and the next one.
            if( monthIndex == CUR_MONTH_INDEX ) {
                monthIndexesToLoad.add(0); monthIndexesToLoad.add(1);
                monthIndexesToLoad.add(2); monthIndexesToLoad.add(3);
                monthIndexesToLoad.add(4);
            } else if( monthIndex == -1 && !mEventsLoading ) {
                for( int i = 0; i < MONTH_COUNT; i++ ) {
                    if( mLoadedMonthsList[i] == NOT_LOADED ) {
                        monthIndexesToLoad.add(i);
                        if( i + 1 < MONTH_COUNT ) {
                            monthIndexesToLoad.add(i + 1);
                        }
                        break;
                    }
                }
            } else {
                monthIndexesToLoad.add(monthIndex);
            }
            // All chosen pages become LOADING before the task starts, so instantiateItem and
            // onScroll do not request them again.
            if( monthIndexesToLoad.size() > 0 ) {
                for( Integer index : monthIndexesToLoad ) mLoadedMonthsList[index] = LOADING;
                mEventsLoading = true;
                LoadEvents task = new LoadEvents(monthIndexesToLoad);
                mLoadEventsTaskList.add(task);
                // From Honeycomb on, execute runs tasks one at a time, so the thread pool executor
                // lets several batches run in parallel.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) task.execute();
                else task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Scrolls the list to today's header, or to the last row if no header index is set. If the
     * current month's page is shown, it selects today there. Otherwise it moves the pager there,
     * and onPageSelected then selects the updated mCurrentDay.
     */
    private void selectToday() {
        if( mCompleteEventListAdapter.todaysIndex != -1 ) mEventList.setSelection(mCompleteEventListAdapter.todaysIndex);
        else mEventList.setSelection(mEventList.getCount()-1);
        mCurrentDay = DateMidnight.now(DateTimeZone.UTC).getDayOfMonth();
        if( mMonthViewPager.getCurrentItem() == CUR_MONTH_INDEX ) {
            DateMidnight selected = mMonthPagerAdapter.getCurrentMonth().withDayOfMonth(mCurrentDay);
            // CUR_MONTH_INDEX is the current month's page.
            mMonthPagerAdapter.views[CUR_MONTH_INDEX].setSelectedDay(mCurrentDay);
            onDaySelected(selected.getYear(), selected.getMonthOfYear(), mCurrentDay);
        } else {
            mMonthViewPager.setCurrentItem(CUR_MONTH_INDEX);
        }
    }

    /**
     * Deletes stored events that ended before mBeginningDateMidnight, the start of the first page.
     * onPostExecute starts it once every page is loaded.
     */
    private class CleanupEventsTask extends AsyncTask<Void, Void, Void> {
        @Override protected Void doInBackground(Void... params) {
            Data.removeFromDB("CalendarEvent", "end < '" + mBeginningDateMidnight.getMillis() + "'", db);
            return null;
        }
    }

    /**
     * Loads one batch of page indexes. doInBackground syncs the local table with the server for
     * the batch's date span and returns a cursor of matching rows. onPostExecute merges those rows
     * on the main thread and updates load state and views.
     */
    private class LoadEvents extends AsyncTask<Void, Void, Cursor> {
        private ArrayList<Integer> mMonthIndexesToLoad = new ArrayList<Integer>();

        public LoadEvents(ArrayList<Integer> list) {
            mMonthIndexesToLoad = list;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            // Turns each index into a UTC month start relative to now and tracks the span. If the
            // current month is May, indexes 2 and 3 give April 1 and May 1, so start is April 1
            // 00:00:00 and end is May 31 23:59:59.
            ArrayList<DateTime> monthsToLoad = new ArrayList<DateTime>();
            DateTime start = null, end = null;
            for( Integer index : mMonthIndexesToLoad ) {
                DateTime monthDate = DateTime.now(DateTimeZone.UTC).withDayOfMonth(1).plusMonths(index - CUR_MONTH_INDEX).withTimeAtStartOfDay();
                monthsToLoad.add(monthDate);
                if( start == null || monthDate.isBefore(start) ) start = monthDate;
                if( end == null || monthDate.isAfter(end) ) end = monthDate.plusMonths(1).minusSeconds(1);
            }
            // If the response is null, the sync steps are skipped, but the local query still runs
            // for the span.
            JSONObject eventResponse = Api.CalendarEventsForMonthsGet(monthsToLoad, mCategory);
            // Each load keeps its own IDs; loads run at the same time on the thread pool.
            JSONObject validEvents;
            // For each calendar in eventInstanceIDs, deletes its local events that start in the
            // span and whose ids the server no longer lists. valid is cleared after each calendar
            // so ids do not carry over. A calendar with an empty id array gets NOT IN ('') and
            // loses every event in the span.
            if( eventResponse != null && (validEvents = eventResponse.optJSONObject("eventInstanceIDs")) != null && validEvents.length() > 0 ) {
                List<String> valid = new ArrayList<String>();
                for( Iterator<String> it = validEvents.keys(); it.hasNext(); ) {
                    String calendarID = it.next();
                    JSONArray eventIDs = validEvents.optJSONArray(calendarID);
                    for( int i = 0; i < eventIDs.length(); i++ ) {
                        valid.add(eventIDs.optString(i));
                    }
                    String where = "calendarID = %1$s AND _id NOT IN (%2$s) AND start BETWEEN %3$s AND %4$s";
                    Data.removeFromDB("CalendarEvent", String.format(where, DatabaseUtils.sqlEscapeString(calendarID), quotedList(valid), start.getMillis(), end.getMillis()), db);
                    valid.clear();
                }
            }
            if( eventResponse != null && eventResponse.length() > 0 ) {
                ContentValues cv = new ContentValues();
                JSONObject eventsObject = eventResponse.optJSONObject("events");
                if( eventsObject != null && eventsObject.length() != 0 ) {
                    // Reads every stored id once, so an incoming event is updated if its
                    // eventInstanceID is already stored and inserted otherwise.
                    Set<String> existingEventIDs = new HashSet<String>();
                    Cursor c = Data.selectFromDB("SELECT CalendarEvent._id FROM CalendarEvent", db);
                    if( c != null ) {
                        while( c.moveToNext() ) {
                            existingEventIDs.add(c.getString(0));
                        }
                        c.close();
                    }
                    int numNew = 0, numUpdated = 0;
                    Iterator<String> it = eventsObject.keys();
                    // All writes share one transaction, which is ended in finally even if a write
                    // throws.
                    Data.beginTransaction(db);
                    try {
                        while( it.hasNext() ) {
                            JSONObject event = eventsObject.optJSONObject(it.next());
                            CalendarEvent.contentValuesFromJson(event, cv, null);
                            String eventID = event.optString("eventInstanceID");
                            if( existingEventIDs.contains(eventID) ) {
                                numUpdated++;
                                Data.updateInDB("CalendarEvent", cv, "_id = " + DatabaseUtils.sqlEscapeString(eventID), db);
                            } else {
                                numNew++;
                                Data.insertToDB("CalendarEvent", cv, db);
                            }
                            // cv is reused across events, so it is cleared after each write to
                            // keep one event's columns out of the next.
                            cv.clear();
                        }
                    } finally {
                        Data.endTransaction(db);
                    }
                }
            }
            // Returns the selected calendars' rows that overlap the span, ordered by start: those
            // starting in it, ending in it, or starting before it and ending after it.
            return Data.selectFromDB( String.format("%1$s WHERE CalendarEvent.calendarID IN (%2$s) AND (start BETWEEN %3$s AND %4$s OR end BETWEEN %3$s AND %4$s OR (start < %3$s AND end > %4$s)) ORDER BY start",
                    queryBase, PLUtil.join(Lists.newArrayList(mSelectedCalendars)), start.getMillis(), end.getMillis()), db);
        }

        @Override
        protected void onPostExecute(Cursor c) {
            // Hands each row to populateEventMapForContentValues, which files it into mDateMap.
            if( c != null ) {
                while( c.moveToNext() ) {
                    ContentValues cv = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, cv);
                    CalendarEvent.populateEventMapForContentValues(mDateMap, cv);
                }
                c.close();
            }
            for( Integer index : mMonthIndexesToLoad ) {
                mLoadedMonthsList[index] = LOADED;
            }
            // allDone needs all sixteen pages LOADED. stillLoading is true while another batch is
            // in flight and becomes mEventsLoading, so new batches can start once it clears.
            boolean allDone = true;
            boolean stillLoading = false;
            for( int i=0; i<MONTH_COUNT; i++ ) {
                if( mLoadedMonthsList[i] == LOADING ) stillLoading = true;
                if( mLoadedMonthsList[i] != LOADED ) allDone = false;
            }
            mDoneLoading = allDone;
            mCompleteEventListAdapter.loading = !mDoneLoading;
            mEventsLoading = stillLoading;
            if( mDoneLoading ) {
                (mCleanupEventsTask = new CleanupEventsTask()).execute();
            }
            // Refreshes the shown page, which may be one of the months just loaded.
            if( !myEventsEnabled ) onPageSelected(mMonthViewPager.getCurrentItem());
            mCompleteEventListAdapter.update();
            boolean hasEvents = mDateMap.size() != 0;
            // All pages loaded with no events shows the empty views. No events yet with nothing in
            // flight chains a load of the next unloaded pages, repeating until events appear or
            // every page is loaded. Any events reveal the month and list contents.
            if( mDoneLoading && !hasEvents ) {
                if( !myEventsEnabled) mMonthLoadingViewSwitcher.setDisplayedChild(1);
                mListViewSwitcher.setDisplayedChild(1);
            } else if( !hasEvents && !stillLoading ) {
                loadEvents(-1);
            } else if( hasEvents ) {
                if( !myEventsEnabled ) mMonthViewSwitcher.setDisplayedChild(1);
                mListViewSwitcher.setDisplayedChild(1);
            }
        }
    }

    /**
     * Reads this category's comma-separated calendar selection into mSelectedCalendars and picks
     * the empty-view text: no events when online, network required when offline, or no calendars
     * when nothing is selected, in which case mSelectedCalendars becomes empty.
     */
    private void updateEmptyListText() {
        String calString = PLUtil.getSetting("calendars_selected_native" + mCategory, (String) null);
        if( PLUtil.validateString(calString) ) {
            mSelectedCalendars = calString.split(",");
            if( PLUtil.isNetworkOn() ) {
                ((TextView) findViewById(R.id.listEmpty)).setText(R.string.no_events);
                if( !myEventsEnabled ) ((TextView) findViewById(R.id.monthEmptyTextView)).setText(R.string.no_events);
            } else {
                ((TextView) findViewById(R.id.listEmpty)).setText(R.string.network_required);
                if( !myEventsEnabled ) ((TextView) findViewById(R.id.monthEmptyTextView)).setText(R.string.network_required);
            }
        } else {
            mSelectedCalendars = new String[0];
            ((TextView) findViewById(R.id.listEmpty)).setText(R.string.no_calendars);
            if( !myEventsEnabled ) ((TextView) findViewById(R.id.monthEmptyTextView)).setText(R.string.no_calendars);
        }
    }

    /**
     * Pages are month views cached in views by position. Each is created once, which also requests
     * its month's events, and is reused on later instantiation. destroyItem only detaches it, so
     * marked days and the selected day survive paging.
     */
    private class MonthPagerAdapter extends PagerAdapter {
        MonthView[] views = new MonthView[MONTH_COUNT];

        @Override public int getCount() {
            return MONTH_COUNT;
        }

        @Override public String getPageTitle(int position) {
            return mBeginningDateMidnight.plusMonths(position).toString("MMMM yyyy");
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {
            MonthView mv;
            if( views[position] == null ) {
                loadEvents(position);
                mv = new MonthView(Calendar.this);
                // MonthView takes a 0-based month, so DateMidnight's 1-based month is reduced by
                // one.
                mv.setMonth(mBeginningDateMidnight.plusMonths(position).getYear(), mBeginningDateMidnight.plusMonths(position).getMonthOfYear() - 1);
                mv.setListener(Calendar.this);
                mv.setSelectedDay(mCurrentDay);
                views[position] = mv;
                // A month whose events arrived before its page was made is shown now.
                if( mLoadedMonthsList[position] == LOADED && position == mMonthViewPager.getCurrentItem() ) onPageSelected(position);
            } else {
                mv = views[position];
            }
            container.addView(mv, 0);
            return mv;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((MonthView) object);
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * First day of the shown month: mBeginningDateMidnight plus the pager position in months.
         */
        public DateMidnight getCurrentMonth() {
            return mBeginningDateMidnight.plusMonths(mMonthViewPager.getCurrentItem());
        }

        public void clearEvents() {
            for( MonthView v : views ) {
                if( v != null ) v.clearEvents();
            }
        }
    }

    private class CalendarsChangedReceiver extends BroadcastReceiver {
        /**
         * Rereads the selection and empties the event map. It resets every page to NOT_LOADED,
         * clears the month markers and shows the loading child of each switcher, then reloads from
         * the current-month batch.
         */
        @Override public void onReceive(Context context, Intent intent) {
            // Loads still running queried the old selection; their events must not come back.
            for( LoadEvents loadEventsTask : mLoadEventsTaskList ) loadEventsTask.cancel(false);
            updateEmptyListText();
            mDateMap.clear();
            mLoadedMonthsList = new int[MONTH_COUNT];
            if( !myEventsEnabled ) {
                mMonthPagerAdapter.clearEvents();
                onPageSelected(mMonthViewPager.getCurrentItem());
                mMonthViewSwitcher.setDisplayedChild(0);
                mMonthEventListViewSwitcher.setDisplayedChild(0);
                mMonthLoadingViewSwitcher.setDisplayedChild(0);
            }
            loadEvents(CUR_MONTH_INDEX);
            mListViewSwitcher.setDisplayedChild(0);
        }
    }

    private class MyEventsChangedReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Rebuilds the my-events list on each change broadcast.
            initMyEvents();
        }
    }

    /**
     * Formats an event's time in UTC. All-day events get the all_day string. Other events get
     * start - end, including weekday and date when the end minus one minute falls on a different
     * day of month. For 22:00 to 00:00 the next day, that check gives 23:59 on the start day, so
     * only times are shown.
     */
    private static String getEventDateString(Context context, ContentValues cv) {
        String time;
        DateTime start = new DateTime(cv.getAsLong("start"), DateTimeZone.UTC),
                end = new DateTime(cv.getAsLong("end"), DateTimeZone.UTC);
        if( !CalendarEvent.isAllDay(cv) ) {
            DateTimeFormatter format;
            if( start.getDayOfMonth() != end.minusMinutes(1).getDayOfMonth() )
                format = DateTimeFormat.forPattern("EEE, d MMM h:mm a");
            else format = DateTimeFormat.shortTime();
            time = String.format("%1$s - %2$s", start.toString(format), end.toString(format));
        } else {
            time = context.getString(R.string.all_day);
        }
        return time;
    }

    /**
     * Flattens an event map into rows: DateMidnight or DateTime headers, ContentValues events and
     * a trailing String loading row, which getItemViewType tells apart by class. Being public and
     * static, it also serves the my-events list with a different map.
     */
    public static class CompleteEventListAdapter extends ArrayAdapter {
        /**
         * Row types. There are four, matching getViewTypeCount so that recycled views match their
         * type.
         */
        final int HEADER = 0;
        final int HEADER_TODAY = 1;
        final int EVENT = 2;
        final int LOADING = 3;
        Map eventMap;
        /**
         * Row index of today's header, or -1 until update places one.
         */
        int todaysIndex = -1;
        /**
         * groupByTime comes from settings. onScroll sets restoreScrollPosition for a single
         * update. loading adds the trailing loading row.
         */
        boolean groupByTime, restoreScrollPosition, loading;
        ListView listView;

        public CompleteEventListAdapter(Context context) {
            super(context, -1);
            groupByTime = PLUtil.getSetting("groupEventsByTime", false);
        }

        /**
         * Inflates a layout per row type only when no view is recycled, keeping an event row's
         * children in an EventTag. Headers are TextViews, and their format adds a time when the
         * header is a DateTime from time grouping.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            int type = getItemViewType(position);
            if( v == null ) {
                switch( type ) {
                    case HEADER:
                        v = PLUtil.GetPump().inflate(R.layout.simple_list_header, parent, false);
                        break;
                    case HEADER_TODAY:
                        v = PLUtil.GetPump().inflate(R.layout.simple_list_header_highlighted, parent, false);
                        break;
                    case LOADING:
                        v = PLUtil.GetPump().inflate(R.layout.list_row_loading, parent, false);
                        break;
                    default:
                        v = PLUtil.GetPump().inflate(R.layout.event_row, parent, false);
                        EventTag t = new EventTag();
                        t.circle = (ImageView) v.findViewById(R.id.color_code);
                        t.summary = (TextView) v.findViewById(R.id.event_summary);
                        t.time = (TextView) v.findViewById(R.id.event_time);
                        v.setTag(t);
                        break;
                }
            }
            switch( type ) {
                case HEADER:
                case HEADER_TODAY: {
                    BaseDateTime day = (BaseDateTime) getItem(position);
                    TextView tv = (TextView) v;
                    tv.setText(day.toString(DateTimeFormat.forPattern(DateMidnight.class.isInstance(day) ? "EEEE, MMMM d, yyyy" : "EEEE, MMMM d, yyyy h:mm a")));
                    break;
                }
                case LOADING:
                    break;
                default: {
                    EventTag t = (EventTag) v.getTag();
                    ContentValues cv = (ContentValues) getItem(position);
                    // Tints the dot drawable with the calendar color using multiply.
                    t.circle.getDrawable().setColorFilter(cv.getAsInteger("color"), PorterDuff.Mode.MULTIPLY);
                    t.time.setText(getEventDateString(getContext(), cv));
                    t.summary.setText(cv.getAsString("summary"));
                    break;
                }
            }

            return v;
        }

        /**
         * Today's position takes priority over its class, so today's header uses the highlighted
         * layout.
         */
        @Override public int getItemViewType(int position) {
            Object item = getItem(position);
            return position == todaysIndex ? HEADER_TODAY :
                    BaseDateTime.class.isInstance(item) ? HEADER : String.class.isInstance(item) ? LOADING : EVENT;
        }

        /**
         * Headers and the loading row cannot be clicked, so EventClickListener only receives
         * ContentValues items.
         */
        @Override public boolean isEnabled(int position) {
            int type = getItemViewType(position);
            return !(type == HEADER || type == HEADER_TODAY || type == LOADING);
        }

        @Override public int getViewTypeCount() {
            return 4;
        }

        /**
         * Rebuilds every row from eventMap and places a header for today. If today has events, its
         * own date header is used. Otherwise a header for now goes before the first later date, or
         * at the end when every date is earlier. For dates 3rd and 5th with today the 4th, the
         * rows are: 3rd header, its events, today's header, 5th header, its events. Afterwards the
         * list keeps its old first visible row and offset if restoreScrollPosition was set, and
         * otherwise scrolls to today.
         */
        public void update() {
            int index, top;
            // Position and offset are captured before clear because the rows change underneath
            // them.
            if( restoreScrollPosition && listView != null ) {
                int screenIndex = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                index = screenIndex;
                top = (v == null) ? 0 : v.getTop();
            } else {
                index = todaysIndex;
                top = 0;
            }
            clear();
            Set<Map.Entry<DateMidnight, List<ContentValues>>> entries = eventMap.entrySet();
            todaysIndex = -1;
            DateMidnight now = DateMidnight.now(DateTimeZone.UTC);
            for( Map.Entry<DateMidnight, List<ContentValues>> entry : entries ) {
                DateMidnight curDate = entry.getKey();
                if( curDate.equals(now) ) {
                    todaysIndex = getCount();
                } else if( todaysIndex == -1 && curDate.compareTo(now) == 1 ) {
                    todaysIndex = getCount();
                    add(now);
                }
                // Splits each day by start time. All-day events group under the day itself, and
                // timed events under that day at their start hour and minute. Each group is headed
                // by its key, in time order.
                if( groupByTime ) {
                    TreeMap<BaseDateTime, List<ContentValues>> map = new TreeMap<BaseDateTime, List<ContentValues>>();
                    for( ContentValues cv : entry.getValue() ) {
                        BaseDateTime start = new DateTime(cv.getAsLong("start"), DateTimeZone.UTC), eventStart;
                        if( CalendarEvent.isAllDay(cv) ) eventStart = curDate;
                        else eventStart = new DateTime(curDate.getYear(), curDate.getMonthOfYear(), curDate.getDayOfMonth(), start.getHourOfDay(), start.getMinuteOfHour());
                        List<ContentValues> events = map.get(eventStart);
                        if( events == null ) {
                            events = new ArrayList<ContentValues>();
                            map.put(eventStart, events);
                        }
                        events.add(cv);
                    }
                    for( Map.Entry<BaseDateTime, List<ContentValues>> groupEntry : map.entrySet() ) {
                        add(groupEntry.getKey());
                        for( ContentValues cv : groupEntry.getValue() ) {
                            add(cv);
                        }
                    }
                } else {
                    add(curDate);
                    for( ContentValues cv : entry.getValue() ) {
                        add(cv);
                    }
                }
            }
            // An empty map gets no today header and no loading row, so the list stays empty and
            // shows its empty view.
            if( todaysIndex == -1 && entries.size() > 0 ) {
                todaysIndex = getCount();
                add(now);
            }
            if( entries.size() > 0 && loading ) {
                add(getContext().getString(R.string.loading));
            }
            if( !restoreScrollPosition ) {
                index = todaysIndex;
                top = 0;
            }
            // The restore flag lasts for one update only.
            restoreScrollPosition = false;
            notifyDataSetChanged();
            if( listView != null )
                listView.setSelectionFromTop(index, top);
        }

        private class EventTag {
            ImageView circle;
            TextView time;
            TextView summary;
        }
    }

    /**
     * Lists one day's events directly from that day's list in mDateMap, or from an empty list if
     * the day has none.
     */
    private class DailyEventListAdapter extends ArrayAdapter<ContentValues> {
        DateMidnight day;
        public DailyEventListAdapter(DateMidnight key) {
            super(Calendar.this, -1, mDateMap.containsKey(key) ? mDateMap.get(key) : new ArrayList<ContentValues>());
            day = key;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if( v == null ) {
                v = PLUtil.GetPump().inflate(R.layout.event_row, parent, false);
                Tag t = new Tag();
                t.color = (ImageView) v.findViewById(R.id.color_code);
                t.summary = (TextView) v.findViewById(R.id.event_summary);
                t.time = (TextView) v.findViewById(R.id.event_time);
                v.setTag(t);
            }

            Tag t = (Tag) v.getTag();
            ContentValues cv = getItem(position);
            t.color.getDrawable().setColorFilter(cv.getAsInteger("color"), PorterDuff.Mode.MULTIPLY);
            t.time.setText(getEventDateString(Calendar.this, cv));
            t.summary.setText(cv.getAsString("summary"));

            return v;
        }

        private class Tag {
            ImageView color;
            TextView summary;
            TextView time;
        }
    }

    private class EventClickListener implements AdapterView.OnItemClickListener {
        /**
         * Opens the detail screen for the clicked event's _id.
         */
        @Override public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            ContentValues cv = (ContentValues) adapterView.getItemAtPosition(index);
            Intent intent = new Intent(adapterView.getContext(), CalendarEventDetail.class);
            intent.putExtra("eventID", cv.getAsString("_id"));
            startActivity(intent);
        }
    }

    /**
     * Marks each day of the shown month that has a key in mDateMap. The walk starts on day 1 and
     * stops when adding a day rolls over to the next month's 1st, so a leap-year February takes 29
     * steps.
     */
    private void addEventsToMonthView(MonthView widget) {
        DateMidnight curDate = new DateMidnight(mMonthPagerAdapter.getCurrentMonth());
        // walk every day of the month until the first day of the next month is reached
        do {
            if( mDateMap.containsKey(curDate) ) {
                widget.addEventToDay(curDate.getDayOfMonth());
            }
            curDate = curDate.plusDays(1);
        } while( curDate.getDayOfMonth() != 1 );
    }
}
