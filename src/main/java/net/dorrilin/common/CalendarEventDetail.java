/*
 * Shows one calendar event, looked up in the database by the "eventID" intent extra, and fills the
 * layout with its color, summary, formatted time range, location, linked description, notes
 * preview and lists of linked accounts and documents parsed from JSON. Optional rows are hidden
 * when their data or target is missing: the my-events star, the survey link and the
 * device-calendar entry. The fields event, eventID and addToDeviceCalendarIntent are set in
 * onCreate and then read by the public methods taking a View, which start the follow-up actions.
 * The notes editor returns an edited copy of the event that replaces the held one.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.dorrilin.common.model.CalendarEvent;

import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEventDetail extends PLActivity {
    private static final int NOTES_REQUEST_CODE = 11;
    /**
     * Palette for updateColor; indexes wrap with modulo, so any index from 0 to length-1 is valid.
     */
    private static final int[] COLORS = {R.color.calendar_red, R.color.calendar_orange, R.color.calendar_yellow,
            R.color.calendar_green, R.color.calendar_blue, R.color.calendar_purple, R.color.calendar_brown};

    private String eventID;
    private CalendarEvent event;
    private String notes;
    private Intent addToDeviceCalendarIntent;

    /**
     * Sets the color view to COLORS[i] two seconds later, on the UI thread, and then schedules
     * itself with the next index, so the colors keep cycling; for example, i = 6 is followed by (6
     * + 1) % 7 = 0. Each step creates a new Timer.
     */
    private void updateColor(final int i) {
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        findViewById(R.id.color).setBackgroundColor(PLApplication.getContext().getResources().getColor(COLORS[i]));
                        updateColor((i + 1) % COLORS.length);
                    }
                });
            }
        }, 2000L);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar_event_detail);
        setTitle(getString(R.string.Event_Details));

        // When the extra is absent, no query runs and event stays null, so the error branch below
        // handles it.
        eventID = getIntent().getStringExtra("eventID");

        try {
            if (eventID != null) {
                event = db.getEvents().queryForId(eventID);
            }
        } catch (SQLException e) {
            PLLog.printStackTrace(e);
            showError("Error loading event.");
            return;
        }

        // A failed query, a missing ID and an unknown ID all end here, returning before any view
        // is filled, so showLoading(false) is never reached on this path.
        if (event == null) {
            showError("Error loading event.");
            return;
        } else {
            int color = event.getCalendar().getColor();
            String summary = event.getSummary();
            String location = event.getLocation();
            final DateTime start = event.getStart();
            final DateTime end = event.getEnd();
            String description = event.getDescription();
            boolean allDay = event.isAllDay();
            String rrule = event.getRrule();
            notes = event.getNotes();

            findViewById(R.id.color).setBackgroundColor(color);

            ((TextView)findViewById(R.id.summary)).setText(summary);
            String detail = "";
            // Subtracting one minute makes an event that ends exactly at midnight count as the
            // start day; for example, Monday 00:00 to Tuesday 00:00 gives Monday 23:59, so it
            // prints as one day.
            if (start.toLocalDate().equals(end.minusMinutes(1).toLocalDate())) {
                if (allDay) {
                    detail += start.toString(DateTimeFormat.forPattern("EEEE, MMMM d, yyyy")) + " (All Day)";
                } else {
                    detail += start.toString(DateTimeFormat.forPattern("EEEE, MMMM d, yyyy"));
                    detail +=  "\n" + "From " + start.toString(DateTimeFormat.forPattern("h:mm a")) + " to " + end.toString(DateTimeFormat.forPattern("h:mm a"));

                }
            } else {
                if (allDay) {
                    DateTimeFormatter dateFormat = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy");
                    // An all-day event ends at the midnight after its last day.
                    detail += start.toString(dateFormat) + " to\n" + end.minusMinutes(1).toString(dateFormat) + " (All Day)";
                } else {
                    // Timed events that span several days show both ends with full date and time,
                    // one per line.
                    DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a");
                    detail += start.toString(dateTimeFormat);
                    detail += "\n" + end.toString(dateTimeFormat);
                }
            }
            ((TextView)findViewById(R.id.time)).setText(detail);

            // With a location present, the time view keeps its other padding and gets a 5dp bottom
            // padding; otherwise the location view is removed from the layout.
            if (PLUtil.validateString(location)) {
                ((TextView)findViewById(R.id.location)).setText(location);
                View timeView = findViewById(R.id.time);
                timeView.setPadding(timeView.getPaddingLeft(), timeView.getPaddingTop(), timeView.getPaddingRight(), PLUtil.toDP(5));
            } else {
                findViewById(R.id.location).setVisibility(View.GONE);
            }

            if (PLUtil.validateString(description)) {
                ((TextView)findViewById(R.id.description)).setText(description.trim());
                // After trimming, web URLs and email addresses in the description become tappable
                // links.
                Linkify.addLinks((TextView)findViewById(R.id.description), Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            } else {
                findViewById(R.id.descriptionHeader).setVisibility(View.GONE);
                findViewById(R.id.description).setVisibility(View.GONE);
            }

            // The star row appears only when the "myEventsEnabled" setting is true (default
            // false); the false argument only draws the current star without changing membership.
            boolean addToMyEvents = PLUtil.getSetting("myEventsEnabled", false);
            if (!addToMyEvents) {
                findViewById(R.id.myEvents).setVisibility(View.GONE);
            } else {
                setupAddToMyEvents(false);
            }

            // evaluateEvent reads this same survey URL, so its row is shown only when the URL is a
            // valid string.
            String surveyUrl = event.getCalendar().getSurveyUrl();
            if (!PLUtil.validateString(surveyUrl)) {
                findViewById(R.id.evaluateEvent).setVisibility(View.GONE);
            }

            setNotesText();

            // The accounts field holds a JSON array of objects with "name" and "accountID";
            // entries that are not objects are skipped, and a parse error is logged while the rest
            // of the screen still fills.
            String accountsJsonSource = event.getAccounts();
            if (PLUtil.validateString(accountsJsonSource)) {
                try {
                    JSONArray accounts = new JSONArray(accountsJsonSource);

                    if (accounts != null && accounts.length() != 0) {
                        findViewById(R.id.accountsHeader).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.accountsHeader)).setText(PLUtil.getSetting("calendarEventLabelsAccounts", "Accounts"));
                        findViewById(R.id.accountsList).setVisibility(View.VISIBLE);
                        ViewGroup accountsList = (ViewGroup) findViewById(R.id.accountsList);

                        // A divider is created after each row but added only before the next row,
                        // so the list never ends with a divider.
                        View divider = null;
                        for (int i = 0; i < accounts.length(); i++) {
                            final JSONObject account = accounts.optJSONObject(i);
                            if (account == null) {
                                continue;
                            }

                            if (divider != null) {
                                accountsList.addView(divider);
                            }

                            TextView accountRow = (TextView) PLUtil.inflate(this, R.layout.simple_list_row, accountsList);
                            accountRow.setText(account.optString("name"));
                            accountRow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    PLUtil.analyticsTrackEvent(CalendarEventDetail.this, "View account", account.optString("name"));

                                    Intent i = new Intent(CalendarEventDetail.this, AccountInfo.class);
                                    // optInt yields 0 when "accountID" is missing.
                                    i.putExtra("accountID", account.optInt("accountID"));
                                    i.putExtra("inDirectory", true);

                                    startActivity(i);
                                }
                            });
                            accountsList.addView(accountRow);

                            // Kept for the next row; the last one created is never added by this
                            // loop.
                            divider = PLUtil.inflate(R.layout.list_divider_manual, accountsList);
                        }
                    }
                } catch (JSONException e) {
                    PLLog.printStackTrace(e);
                }
            }

            // Same pattern as the accounts list, but each row opens CustomLink with the document's
            // "url" and uses its "name" as the title.
            String documentsJsonSource = event.getDocuments();
            if (PLUtil.validateString(documentsJsonSource)) {
                try {
                    JSONArray documents = new JSONArray(documentsJsonSource);

                    if (documents != null && documents.length() != 0) {
                        findViewById(R.id.documentsHeader).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.documentsHeader)).setText(PLUtil.getSetting("calendarEventLabelsDocuments", "Documents"));
                        findViewById(R.id.documentsList).setVisibility(View.VISIBLE);
                        ViewGroup documentsList = (ViewGroup) findViewById(R.id.documentsList);

                        View divider = null;
                        for (int i = 0; i < documents.length(); i++) {
                            final JSONObject document = documents.optJSONObject(i);
                            if (document == null) {
                                continue;
                            }

                            if (divider != null) {
                                documentsList.addView(divider);
                            }

                            TextView documentRow = (TextView)PLUtil.inflate(this, R.layout.simple_list_row, documentsList);
                            documentRow.setText(document.optString("name"));
                            documentRow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PLUtil.analyticsTrackEvent(CalendarEventDetail.this, "View document", document.optString("name"));

                                    Intent i = new Intent(CalendarEventDetail.this, CustomLink.class);
                                    i.putExtra("url", document.optString("url"));
                                    i.putExtra("title", document.optString("name"));

                                    startActivity(i);
                                }
                            });
                            documentsList.addView(documentRow);

                            divider = PLUtil.inflate(R.layout.list_divider_manual, documentsList);
                        }
                    }
                } catch (JSONException e) {
                    PLLog.printStackTrace(e);
                }
            }

            // When no installed activity can handle the intent, the row is hidden and
            // addToDeviceCalendarIntent stays null; addToDeviceCalendar relies on that hidden row.
            Intent i = event.getAddToDeviceIntent();
            if (getPackageManager().queryIntentActivities(i, 0).isEmpty()) {
                findViewById(R.id.deviceCalendar).setVisibility(View.GONE);
            } else {
                addToDeviceCalendarIntent = i;
                PLLog.error("intent: " + i);
            }

            showLoading(false);
        }
    }

    /**
     * Only an OK result from the notes editor is handled: the serialized event it returns replaces
     * the held one, and eventID is left unchanged. Every other result is ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == NOTES_REQUEST_CODE) {
                event = (CalendarEvent) data.getSerializableExtra("event");
                setNotesText();
            }
        }
    }

    protected void onPause() {
        super.onPause();

    }

    /**
     * Builds a one-line preview: newlines become spaces and text longer than 50 characters is cut
     * to 50 plus "...", so a 60-character note shows as 53 characters. A note that fails
     * validation shows the Add_notes prompt instead. event must already be loaded.
     */
    public void setNotesText() {
        String text = event.getNotes();
        if (PLUtil.validateString(text)) {
        	text = text.replaceAll("\n", " ");
            int numChars = 50;
            if (text.length() > numChars) {
                text = text.substring(0, numChars) + "...";
            }
            ((TextView) findViewById(R.id.notes)).setText(PLUtil.apply2LineStyle(getString(R.string.My_notes), text));
        } else  {
            ((TextView) findViewById(R.id.notes)).setText(R.string.Add_notes);
        }

    }

    /**
     * With toggle false, only draws the star for the current membership of eventID in the stored
     * set. With toggle true, flips membership, logs the analytics action, draws the star for the
     * new state, saves the set and broadcasts the change.
     */
    private void setupAddToMyEvents(boolean toggle) {
        Set<String> myEvents = CalendarEvent.getMyEvents();
        boolean contains = myEvents.contains(eventID);
        if (toggle) {
            if (contains) {
                PLUtil.analyticsTrackEvent(this, "Remove from my events", event.getSummary());
                myEvents.remove(eventID);
            } else {
                PLUtil.analyticsTrackEvent(this, "Add to my events", event.getSummary());
                myEvents.add(eventID);
            }
            // The star drawn below reflects the state after the flip.
            contains = !contains;
        }

        TextView text = ((TextView) findViewById(R.id.myEventsTextView));

        text.setCompoundDrawablesWithIntrinsicBounds(contains ? R.drawable.star_highlighted : R.drawable.star, 0, 0, 0);

        // Only a real change is saved and announced, so the initial draw in onCreate has no side
        // effects.
        if (toggle) {
            CalendarEvent.setMyEvents(myEvents);
            PLUtil.sendBroadcast("BROADCAST_MY_EVENTS_CHANGED");
        }
    }

    public void addToMyEvents(View v) {
        setupAddToMyEvents(true);
    }

    public void addToDeviceCalendar(View v) {
        PLUtil.analyticsTrackEvent(this, "Add to device calendar", event.getSummary());
        // Uses the intent stored in onCreate, which is set only when some activity can handle it.
        startActivity(addToDeviceCalendarIntent);
    }

    public void evaluateEvent(View v) {
        PLUtil.analyticsTrackEvent(this, "Evaluate", event.getSummary());
        String url = event.getCalendar().getSurveyUrl();
        try {
            // Appends "&rn=" and the summary, UTF-8 URL-encoded, so a space becomes "+"; an
            // encoding failure shows a short error toast instead of opening the page.
            url += "&rn=" + URLEncoder.encode(event.getSummary(), "utf8");
            PLUtil.visitWebsite(url, this);
        } catch (UnsupportedEncodingException e) {
            Toast.makeText(this, getString(R.string.error_occurred_short), Toast.LENGTH_SHORT).show();
            PLLog.printStackTrace(e);
        }
    }

    /**
     * The event travels to the editor serialized. The edited copy comes back through
     * NOTES_REQUEST_CODE.
     */
    public void addEditNotes(View v) {
        Intent i = new Intent(this, CalendarEventNotes.class);
        i.putExtra("event", event);
        startActivityForResult(i, NOTES_REQUEST_CODE);
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Event Details";
    }
}
