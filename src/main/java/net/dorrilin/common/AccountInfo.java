/*
 * Builds a read-only profile screen for one account once the base activity has loaded it.
 * accountLoaded fills each section from the account's data: the header, academic links, cafeteria,
 * library and bus rows, contact and directory details, social links, sections, events, relatives
 * and bio. Sections with nothing to show are hidden, and the view switcher is flipped when filling
 * is done. Row click handlers open other activities, the browser, external apps, the dialer or
 * email. Pictures that finish downloading later arrive in getAndFetchStaticResourceComplete, which
 * matches them to the account or a relative row by account id.
 */
package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Lists;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.model.Relationship;

import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the base class for the loaded account, its id, the database handle, the view switcher
 * and the account-specific intents. It also relies on it to call accountLoaded once the data is
 * ready.
 */
public class AccountInfo extends PLAccountActivity {
    /**
     * Kept as a field so the dialog shown by changePassword stays referenced after the click
     * handler returns.
     */
    private ChangePasswordDialogFragment passwordDialog;
    /**
     * Created with the instance so the same receiver object is registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver accountChangedReceiver = new AccountChangedReceiver();
    /**
     * True when the screen was opened with the inDirectory extra. It hides the Edit menu item and
     * changes when the directory header is shown.
     */
    private boolean inDirectory = false;

    /**
     * Loaded once when the class is first used and shared by every instance. Relative rows whose
     * picture file is not yet available show it.
     */
    private static Drawable relationDefaultImage = PLApplication.getContext().getResources().getDrawable(R.drawable.account_default);

    @Override
    protected String getAnalyticsViewTitle() { return "Account Info"; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_info);
        setTitle(R.string.Account_Info);
        // Registered under a broadcast name string that the sender must match exactly. It is
        // undone in onDestroy.
        PLUtil.registerReceiver(accountChangedReceiver, "BROADCAST_ACCOUNT_CHANGED");

        // Read here, before the menu or the account data are built, because onCreateOptionsMenu
        // and accountLoaded both depend on it.
        inDirectory = getIntent().getBooleanExtra("inDirectory", false);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Accounts viewed from the directory get no Edit item, so onOptionsItemSelected never sees
        // menu_edit for them.
        if(!inDirectory) {
            menu.add(Menu.NONE, R.id.menu_edit, Menu.NONE, R.string.Edit).setIcon(R.drawable.ic_menu_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        setupOptionsMenu();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_edit) {
            // No return here, so the base class still handles the item after AccountEdit is
            // started.
            startActivity(getAccountIntent(AccountEdit.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so a destroyed activity no longer receives
        // account-change broadcasts.
        PLUtil.unregisterReceiver(accountChangedReceiver);
    }

    private void setupOptionsMenu() {
        if(action_menu != null) {

        }
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void accountLoaded() {
        setupOptionsMenu();

        // The organization list serves two purposes: it supplies the header's names, and its size
        // decides whether cafeteria and library rows add an organization-name second line.
        final List<Map<String, String>> orgList = account.getOrganizations();

        // Keyed by each organization's id string, so rows can find their organization's name
        // through their own orgID value.
        final Map<String, Map<String, String>> orgMap = new HashMap<String, Map<String, String>>();
        String sep = "";
        String orgNames = "";

        for(int i = 0; i < orgList.size(); i++) {
            Map<String, String> org = orgList.get(i);
            orgMap.put(org.get("id"), org);
            orgNames += sep;
            orgNames += org.get("name");
            // The separator is empty before the first name and becomes a comma after it. For
            // organizations A, B and C this builds the text A, B, C.
            if(i == 0) sep = ", ";
        }

        //HEADER
        TextView myInfo = (TextView) findViewById(R.id.headerText);
        // The header detail starts with the organization names. Grade level and student IDs are
        // each appended on a new line only when they hold a valid string.
        String detailText = orgNames;

        if(PLUtil.validateString(account.getGradeLevel())) {
            detailText += "\n" +  String.format(getString(R.string.Grade_Level), account.getGradeLevel());
        }
        if(PLUtil.validateString(account.getStudentIDs())) {
            detailText += "\n" + String.format(getString(R.string.Student_ID), account.getStudentIDs());
        }

        myInfo.setText(PLUtil.apply2LineStyle(account.getName(), detailText));
        // The account id is passed as the fetch id, so the completion callback can tell this
        // picture apart from relatives' pictures.
        setProfilePicture(getAndFetchStaticResource(account.getProfilePicUrl(), account.getId()));

        // The password is changed only on the user's own account, as in AccountEdit
        if (!isMyAccount || !PLUtil.getSetting("editMyPassword", false)) {
            findViewById(R.id.changePassword).setVisibility(View.GONE);
            findViewById(R.id.changePasswordHeader).setVisibility(View.GONE);
        }

        //REMOVE DIVIDERS
        {
            // Ends up pointing at the last visible academic row, checked in the order upcoming,
            // missing, classes, attendance. For example, with classes viewable but no attendance,
            // the classes row's divider is removed.
            View wrap = null;
            // The academic header is hidden only when none of the three permissions is granted.
            if(!account.canViewAssignments() && !account.canViewClasses() && !account.canViewAttendance()) {
                findViewById(R.id.academicHeader).setVisibility(View.GONE);
            }
            if(!account.canViewAssignments()) {
                findViewById(R.id.upcomingAssignments).setVisibility(View.GONE);
            } else wrap = findViewById(R.id.upcomingAssignments);
            
            // The missing-assignments row needs both the assignments permission and the
            // missing-assignments flag.
            if(account.canViewAssignments() && account.missingAssignmentsEnabled()) {
                wrap = findViewById(R.id.missingAssignments);
            } else findViewById(R.id.missingAssignments).setVisibility(View.GONE);
            
            if(!account.canViewClasses()) {
                findViewById(R.id.classes).setVisibility(View.GONE);
            } else wrap = findViewById(R.id.classes);
            
            if(!account.canViewAttendance()) {
                findViewById(R.id.attendance).setVisibility(View.GONE);
            } else wrap = findViewById(R.id.attendance);

            // The cast assumes each academic row is a LinearLayout holding a child with the
            // divider id. Removing that child keeps a divider from trailing the last visible row.
            if(wrap != null) {
                ((LinearLayout) wrap).removeView(wrap.findViewById(R.id.divider));
            }
        }

        final List<Map<String, String>> cafeteriaInfo = account.getCafeteriaInfoList();
        final List<Map<String, String>> libraryInfo = account.getLibraryInfoList();
        final ArrayList<Map<String, String>> busRoutes = account.getBusRoutes();

        // The misc header goes only when cafeteria, library and bus data are all empty. Any one of
        // them keeps it.
        if(cafeteriaInfo.isEmpty() && libraryInfo.isEmpty() && busRoutes.isEmpty()) {
            findViewById(R.id.miscHeader).setVisibility(View.GONE);
        }

        if(!cafeteriaInfo.isEmpty()) {
            final ViewGroup cafeteria = (ViewGroup) findViewById(R.id.cafeteria);
            // Clears rows from any earlier call, so each call rebuilds the list from scratch.
            cafeteria.removeAllViews();
            // A divider is created after each row but added only before the next one, so dividers
            // end up between rows and never after the last.
            View divider = null;
            for(final Map<String, String> ca : cafeteriaInfo) {
                if(divider!= null) cafeteria.addView(divider);
                
                TextView col = (TextView)PLUtil.inflate(this, R.layout.simple_list_row, cafeteria);

                String balance = "";
                // The balance suffix is added only when the balance is a valid string, giving a
                // label followed by a colon, a dollar sign and the balance.
                if(PLUtil.validateString(ca.get("balance"))) {
                    balance = ": $"+ca.get("balance");
                }

                CharSequence displayText;

                // With more than one organization each row shows its organization's name on a
                // second line. This needs the row's orgID to be a key in orgMap.
                if (orgList.size() > 1) {
                    displayText = PLUtil.apply2LineStyle(getString(R.string.Cafeteria_Balance) + balance, orgMap.get(ca.get("orgID")).get("name"));
                } else {
                    displayText = getString(R.string.Cafeteria_Balance) + balance;
                }

                col.setText(displayText);
                col.setCompoundDrawablesWithIntrinsicBounds(R.drawable.account_money, 0, 0, 0);

                // A row with an app entry launches that app even if it also has a URL. A row with
                // only a valid URL opens the browser, and a row with neither is made unclickable.
                if(ca.containsKey("app")) {
                    col.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // The app is found or created from the row's app value and
                                // launched. Database or JSON failures are only logged, so the tap
                                // does nothing.
                                ExternalApp.lookupOrCreate(ca.get("app")).launch(AccountInfo.this);
                            } catch(SQLException ex) {
                                PLLog.printStackTrace(ex);
                            } catch(JSONException ex) {
                                PLLog.printStackTrace(ex);
                            }
                        }
                    });
                } else if(PLUtil.validateString(ca.get("url"))) {
                    col.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent browser = new Intent(Intent.ACTION_VIEW);
                            browser.setData(Uri.parse(ca.get("url")));
                            startActivity(browser);
                        }
                    });
                } else {
                    col.setClickable(false);
                }
                cafeteria.addView(col);
                divider = PLUtil.inflate(R.layout.list_divider_manual, cafeteria);
            }
        }

        if(!libraryInfo.isEmpty()) {
            ViewGroup library = (ViewGroup) findViewById(R.id.library);
            library.removeAllViews();

            // Starts with a divider when cafeteria rows were shown, so the library rows are
            // separated from them.
            View divider = cafeteriaInfo.isEmpty() ? null : PLUtil.inflate(R.layout.list_divider_manual, library);
            for(final Map<String, String> li : libraryInfo) {
                if(divider != null) library.addView(divider);

                TextView col = (TextView)PLUtil.inflate(this, R.layout.simple_list_row, library);

                String balance = "";
                // A money balance takes precedence over a book count. The count is shown only when
                // there is no valid balance.
                if(PLUtil.validateString(li.get("balance"))) {
                    balance = ": $"+li.get("balance");
                } else if(PLUtil.validateString(li.get("bookCount"))) {
                    balance = ": "+String.format(getString(R.string.number_of_books), li.get("bookCount"));
                }

                CharSequence displayText;

                if (orgList.size() > 1) {
                    displayText = PLUtil.apply2LineStyle(getString(R.string.Library) + balance, orgMap.get(li.get("orgID")).get("name"));
                } else {
                    displayText = getString(R.string.Library) + balance;
                }

                col.setText(displayText);
                col.setCompoundDrawablesWithIntrinsicBounds(R.drawable.account_books, 0, 0, 0);

                // The row is clickable if it has any of a URL, a book count or an app. The handler
                // below picks among them.
                if(PLUtil.validateString(li.get("url")) || PLUtil.validateString(li.get("bookCount")) || li.containsKey("app")) {
                    col.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A book count wins first and opens the in-app Library screen with the
                            // row's details. Otherwise an app entry is launched, and only when
                            // neither applies is the URL opened in a browser.
                            if(PLUtil.validateString(li.get("bookCount"))) {
                                Intent nint = new Intent(AccountInfo.this, Library.class);
                                nint.putExtra("accountID", accountID);
                                // orgID is parsed as an integer here. Integer.parseInt throws
                                // NumberFormatException if it is missing or not numeric.
                                nint.putExtra("orgID", Integer.parseInt(li.get("orgID")));
                                nint.putExtra("url", li.get("url"));
                                if(li.containsKey("app")) nint.putExtra("app", li.get("app"));
                                nint.putExtra("balance", li.get("balance"));
                                startActivity(nint);
                            } else if(li.containsKey("app")) {
                                try {
                                    ExternalApp.lookupOrCreate(li.get("app")).launch(AccountInfo.this);
                                } catch(JSONException ex) {
                                    PLLog.printStackTrace(ex);
                                } catch (SQLException ex) {
                                    PLLog.printStackTrace(ex);
                                }
                            } else {
                                Intent browser = new Intent(Intent.ACTION_VIEW);
                                browser.setData(Uri.parse(li.get("url")));
                                startActivity(browser);
                            }
                        }
                    });
                } else {
                    col.setClickable(false);
                }

                library.addView(col);
                divider = PLUtil.inflate(R.layout.list_divider_manual, library);
            }
        }

        if(!busRoutes.isEmpty()) {
            ViewGroup busRoute = (ViewGroup) findViewById(R.id.busRoute);
            busRoute.removeAllViews();

            // A leading divider is added only when a cafeteria or library row sits above the bus
            // row.
            if(!cafeteriaInfo.isEmpty() || !libraryInfo.isEmpty())
                busRoute.addView(PLUtil.inflate(R.layout.list_divider_manual, busRoute));

            // Only one row is shown however many routes there are. The whole route list goes to
            // the next screen.
            TextView col = (TextView)PLUtil.inflate(this, R.layout.simple_list_row, busRoute);

            col.setText(getString(R.string.Bus_Info));
            col.setCompoundDrawablesWithIntrinsicBounds(R.drawable.account_bus, 0, 0, 0);

            col.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent nint = new Intent(AccountInfo.this, AccountBusRoutes.class);
                    // The ArrayList is passed as a Serializable extra, which is why the list is
                    // declared as ArrayList rather than List.
                    nint.putExtra("busRoutes", busRoutes);
                    startActivity(nint);
                }
            });

            busRoute.addView(col);
        }

        //CONTACT INFORMATION
        ViewGroup addresses = (ViewGroup) findViewById(R.id.addresses);
        addresses.removeAllViews();

        List<DeliveryAddress> phones = Lists.newArrayList();
        List<DeliveryAddress> emails = Lists.newArrayList();
        List<DeliveryAddress> postalAddresses = Lists.newArrayList();

        // Entries are split by type. Any type other than phone, email or address is left out of
        // every list and never displayed.
        for(DeliveryAddress da : account.getDeliveryAddresses()) {
            if (da.getType() == DeliveryAddress.Type.PHONE) {
                phones.add(da);
            } else if (da.getType() == DeliveryAddress.Type.EMAIL) {
                emails.add(da);
            } else if (da.getType() == DeliveryAddress.Type.ADDRESS) {
                postalAddresses.add(da);
            }
        }

        Comparator<DeliveryAddress> sorter = new Comparator<DeliveryAddress>() {
            @Override
            public int compare(DeliveryAddress lhs, DeliveryAddress rhs) {
                // Entries are ordered by ascending getOrder value. Collections.sort is stable, so
                // entries with equal order keep their original relative order.
                return Integer.valueOf(lhs.getOrder()).compareTo(rhs.getOrder());
            }
        };

        Collections.sort(phones, sorter);
        Collections.sort(emails, sorter);
        Collections.sort(postalAddresses, sorter);

        // phones is reused as the combined list, so after this point phones also holds the emails
        // and addresses.
        List<DeliveryAddress> deliveryAddresses = phones;
        // The result lists all phones first, then all emails, then all addresses, each group in
        // its own order. For example, phone 2, email 1 and phone 1 become phone 1, phone 2, email
        // 1.
        deliveryAddresses.addAll(emails);
        deliveryAddresses.addAll(postalAddresses);

        final String directoryPhone = account.getDirectoryPhone();
        final String directoryEmail = account.getDirectoryEmail();

        // With no personal entries, the section is hidden if directory contact details exist;
        // otherwise a single unclickable placeholder row is shown.
        if(!deliveryAddresses.isEmpty()) {
            View divider = null;
            for(final DeliveryAddress deliveryAddress : deliveryAddresses) {
                if(divider != null) addresses.addView(divider);

                TextView tv = (TextView)PLUtil.inflate(R.layout.simple_list_row_wrap_content, addresses);

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The list only holds these three types, so every row gets an action.
                        switch(deliveryAddress.getType()) {
                            case PHONE:
                                PLUtil.callPhone(deliveryAddress.getValue(), AccountInfo.this);
                                break;
                            case EMAIL:
                                PLUtil.sendEmail(deliveryAddress.getValue(), AccountInfo.this);
                                break;
                            case ADDRESS:
                                // Addresses are opened by their single-line form, with the account
                                // name passed along.
                                PLUtil.viewAddress(deliveryAddress.getSingleLineAddress(), account.getName(), AccountInfo.this);
                                break;
                        }
                    }
                });

                // Each row carries its address object as its tag, so other code can recover which
                // entry a row shows.
                tv.setTag(deliveryAddress);

                // Address rows show the full address and other types show their raw value. The
                // entry's location appears as the second line.
                tv.setText(PLUtil.apply2LineStyle(deliveryAddress.getType()==DeliveryAddress.Type.ADDRESS ? deliveryAddress.getFullAddress() : deliveryAddress.getValue(), deliveryAddress.getLocation()));

                addresses.addView(tv);
                divider = PLUtil.inflate(R.layout.list_divider_manual, addresses);
            }
        } else if (PLUtil.validateString(directoryPhone) || PLUtil.validateString(directoryEmail)) {
            addresses.setVisibility(View.GONE);
        } else {
            TextView tv = (TextView)PLUtil.inflate(R.layout.simple_list_row, addresses);
            tv.setText(getString(R.string.No_contact_information));
            tv.setClickable(false);
            addresses.addView(tv);
        }

        /*
            DIRECTORY INFORMATION
         */
        ViewGroup directoryLayout = (ViewGroup) findViewById(R.id.directoryAddresses);
        directoryLayout.removeAllViews();
        if(PLUtil.validateString(directoryPhone) || PLUtil.validateString(directoryEmail)) {
            // The directory header stays hidden only when the screen is in directory mode and no
            // personal entries were shown.
            if(!inDirectory || !deliveryAddresses.isEmpty()) {
                findViewById(R.id.directoryInfoHeader).setVisibility(View.VISIBLE);
            }

            // The divider is created only when a phone row exists, so it is added only between the
            // phone and email rows.
            View divider = null;

            if(PLUtil.validateString(directoryPhone)) {
                TextView tv = (TextView)PLUtil.inflate(R.layout.simple_list_row, directoryLayout);

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PLUtil.callPhone(directoryPhone, AccountInfo.this);
                    }
                });

                tv.setText(directoryPhone);
                directoryLayout.addView(tv);
                divider = PLUtil.inflate(R.layout.list_divider_manual, directoryLayout);
            }

            if(PLUtil.validateString(directoryEmail)) {
                if(divider != null) directoryLayout.addView(divider);

                TextView tv = (TextView)PLUtil.inflate(R.layout.simple_list_row, directoryLayout);

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PLUtil.sendEmail(directoryEmail, AccountInfo.this);
                    }
                });

                tv.setText(directoryEmail);
                directoryLayout.addView(tv);
            }
        }

        /*
            SOCIAL MEDIA
         */
        final JSONObject directoryTwitter = account.getDirectoryTwitter();
        final JSONObject directoryLinkedIn = account.getDirectoryLinkedIn();

        ViewGroup socialLayout = (ViewGroup) findViewById(R.id.socialMedia);
        socialLayout.removeAllViews();
        // The social header appears when at least one of the two JSON objects is present. A
        // missing one is null and skipped.
        if(directoryTwitter != null || directoryLinkedIn != null) {
            findViewById(R.id.socialMediaHeader).setVisibility(View.VISIBLE);

            View divider = null;

            if(directoryTwitter != null) {
                TextView tv = (TextView)PLUtil.inflate(R.layout.simple_list_row_wrap_content, socialLayout);

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A missing url key gives an empty string, which is then passed on to
                        // visitWebsite.
                        PLUtil.visitWebsite(directoryTwitter.optString("url", ""), AccountInfo.this);
                    }
                });

                // The Twitter row shows the handle on its second line, or an empty second line
                // when there is no handle.
                tv.setText(PLUtil.apply2LineStyle("Twitter", directoryTwitter.optString("handle", "")));
                socialLayout.addView(tv);
                divider = PLUtil.inflate(R.layout.list_divider_manual, socialLayout);
            }

            if(directoryLinkedIn != null) {
                if(divider != null) socialLayout.addView(divider);

                TextView tv = (TextView)PLUtil.inflate(R.layout.simple_list_row, socialLayout);

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PLUtil.visitWebsite(directoryLinkedIn.optString("url", ""), AccountInfo.this);
                    }
                });

                tv.setText("LinkedIn");
                socialLayout.addView(tv);
            }
        }

        /*
            SECTIONS
         */
        if(PLUtil.validateString(account.getSections())) {
            // Sections are stored as a JSON array string. Only a non-empty array makes the
            // sections list and its header visible.
            JSONArray jsections = Api.makeJsonArray(account.getSections());
            if(jsections.length() != 0) {
                ViewGroup sectionLayout = (ViewGroup) findViewById(R.id.sections);
                sectionLayout.removeAllViews();
                for(int i = 0; i < jsections.length(); i++) {
                    TextView tv = (TextView) PLUtil.inflate(R.layout.simple_list_row, sectionLayout);
                    tv.setText(jsections.optJSONObject(i).optString("name"));
                    sectionLayout.addView(tv);
                    // The check i < length - 1 puts dividers only between sections, never after
                    // the last one.
                    if(i < jsections.length() - 1) {
                        sectionLayout.addView(PLUtil.inflate(R.layout.list_divider_manual, sectionLayout));
                    }
                }

                sectionLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.sections_header).setVisibility(View.VISIBLE);
            }
        }

        /*
            EVENTS
         */
        if(PLUtil.validateString(account.getCalendarEvents())) {
            JSONArray events = Api.makeJsonArray(account.getCalendarEvents());
            ViewGroup eventsLayout = (ViewGroup) findViewById(R.id.events);
            eventsLayout.removeAllViews();

            // The pattern gives the full weekday name, full month name, day, four-digit year, and
            // a 12-hour time with an AM or PM marker.
            final DateTimeFormatter format = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a");

            for(int i = 0; i < events.length(); i++) {
                final JSONObject event = events.optJSONObject(i);
                // Array slots that are not JSON objects are skipped and get no row.
                if(event != null) {
                    TextView tv = (TextView)PLUtil.inflate(R.layout.simple_list_row_wrap_content, eventsLayout);
                    // The start time is parsed with the API date format and reformatted for
                    // display. A missing or malformed value makes DateTime.parse throw.
                    String time = DateTime.parse(event.optString("startDateTime"), PLUtil.getApiDateFormat()).toString(format);
                    tv.setText(PLUtil.apply2LineStyle(event.optString("summary"), time));

                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The tap first stores the event's calendar and the event itself
                                // in the local database. It then opens the detail screen with the
                                // stored row's _id, so the detail screen can read the event
                                // locally.
                                JSONObject calendars = Api.makeJsonObject(account.getCalendars());
                                if (calendars != null) {
                                    PLUtil.analyticsTrackEvent(AccountInfo.this, "View event");
                                    // The event's calendarID selects its calendar object within
                                    // the account's calendars JSON.
                                    JSONObject jCal = calendars.optJSONObject(event.optString("calendarID"));
                                    Cal cal = Cal.insertOrUpdate(jCal, db.getCalendars());
                                    ContentValues cv = CalendarEvent.insertOrUpdate(event, db, cal);
                                    Intent i = new Intent(AccountInfo.this, CalendarEventDetail.class);
                                    i.putExtra("eventID", cv.getAsString("_id"));
                                    startActivity(i);
                                }
                            } catch (java.sql.SQLException ex) {
                                PLLog.printStackTrace(ex);
                            }
                        }
                    });

                    eventsLayout.addView(tv);
                    if(i < events.length() - 1) {
                        eventsLayout.addView(PLUtil.inflate(R.layout.list_divider_manual, eventsLayout));
                    }
                }
            }

            eventsLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.events_header).setVisibility(View.VISIBLE);
        }

        //Family branch
        List<Relationship> family = Lists.newArrayList(account.getRelationships());
        // The relatives header and list are filled only when the account has at least one
        // relationship.
        if(family.isEmpty()) {
            findViewById(R.id.relatives).setVisibility(View.GONE);
        } else {
            // The header text comes from the first relationship's type alone, even if later
            // relationships have other types.
            Relationship.Type type = family.get(0).getType();
            ((TextView)findViewById(R.id.relatives)).setText(type.toString());

            ViewGroup relativesList = (ViewGroup) findViewById(R.id.relativesList);
            relativesList.removeAllViews();

            View divider = null;
            for(final Relationship r : family) {
                if(divider != null) relativesList.addView(divider);

                final int relativeAccountID = r.getRelativeAccountID();

                View row = PLUtil.inflate(this, R.layout.one_line_image_row, relativesList);
                TextView textView = (TextView) row.findViewById(android.R.id.text1);
                textView.setText(r.getRelativeName());

                String imgUrl = r.getThumbnail();

                try {
                    // The relative's locally stored account is preferred when it has a valid
                    // picture URL or a locally saved picture. Otherwise the relationship's
                    // thumbnail is used.
                    Account relationAccount = db.getAccounts().queryForId(relativeAccountID);
                    if(relationAccount != null && (PLUtil.validateString(relationAccount.getProfilePicUrl())
                            || relationAccount.isProfilePictureLocallySaved())) {
                        imgUrl = relationAccount.getProfilePicUrl();
                    }
                } catch (SQLException e) {
                    PLLog.printStackTrace(e);
                }

                // When no file is available yet the result is null, and the row falls back to the
                // shared default image.
                File img = getAndFetchStaticResource(imgUrl, relativeAccountID);

                if(img != null) {
                    ((ImageView) row.findViewById(R.id.image))
                            .setImageBitmap(PLUtil.decodeFile(img, Constants.one_line_row_height));
                } else {
                    ((ImageView) row.findViewById(R.id.image)).setImageDrawable(relationDefaultImage);
                }

                // The row id is set to the relative's account id.
                // getAndFetchStaticResourceComplete looks the row up by this id when a picture
                // arrives.
                row.setId(relativeAccountID);

                // Only viewable relatives get a tap action, which opens this same screen for the
                // relative's account. The others are grayed out and do nothing.
                if(r.isViewable()) {
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(AccountInfo.this, AccountInfo.class);
                            i.putExtra("accountID", relativeAccountID);
                            startActivity(i);
                        }
                    });
                } else {
                    textView.setTextColor(getResources().getColor(R.color.Gray));
                }

                relativesList.addView(row);
                divider = PLUtil.inflate(R.layout.list_divider_manual, relativesList);
            }
        }

        //Biography
        if(PLUtil.validateString(account.getBio())) {
            ((TextView) findViewById(R.id.bio_content)).setText(account.getBio());

            findViewById(R.id.bio_header).setVisibility(View.VISIBLE);
            findViewById(R.id.bio_content).setVisibility(View.VISIBLE);
        }

        // The view switcher moves to its second child only after every section has been filled.
        viewSwitcher.setDisplayedChild(1);
    }

    @Override
    protected void getAndFetchStaticResourceComplete(File f, Object id, Object extra) {
        // id must be the Integer account id that was passed to getAndFetchStaticResource. The
        // account's own id updates the profile picture; any other id is treated as a relative row
        // whose view id equals that account id.
        int pictureAccountID = (Integer)id;
        // An id equal to the shown account's id refreshes the header picture. Any other id is
        // matched to a relative row.
        if(pictureAccountID == account.getId()) {
            setProfilePicture(f);
        } else {
            ViewGroup relativesList = (ViewGroup) findViewById(R.id.relativesList);
            View row = relativesList.findViewById(pictureAccountID);
            ((ImageView)row.findViewById(R.id.image)).setImageBitmap(PLUtil.decodeFile(f, Constants.one_line_row_height));
        }

    }

    public void changePassword(View v) {
        // Each tap creates and shows a new dialog, replacing the reference held in passwordDialog.
        passwordDialog = new ChangePasswordDialogFragment();
        passwordDialog.show(this);
    }

    /**
     * These launch methods take a View so they match the View click-handler signature. Each opens
     * an account-specific screen; the assignments screen gets an upcoming or missing flag.
     */
    public void launchUpcomingAssignments(View v) {
        Intent intent = getAccountIntent(AccountAssignments.class);
        intent.putExtra("upcoming", true);
        startActivity(intent);
    }

    public void launchMissingAssignments(View v) {
        Intent intent = getAccountIntent(AccountAssignments.class);
        intent.putExtra("missing", true);
        startActivity(intent);
    }

    public void launchClasses(View v) {
        startActivity(getAccountIntent(AccountClasses.class));
    }

    public void launchAttendance(View v) {
        startActivity(getAccountIntent(AccountAttendance.class));
    }
}
