/*
 * Takes a serialized CalendarEvent from the intent and shows its notes. On save, it writes the new
 * notes to the events table and hands the event back to the caller as the activity result. The
 * event must be present in the intent, since onCreate reads its notes at once.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.sql.SQLException;

import net.dorrilin.common.model.CalendarEvent;

import org.holoeverywhere.widget.EditText;

/**
 * Edits the user's notes on the calendar event passed in "event". Saving stores them with the
 * event in the database and returns the edited event in "event"; Back leaves them unchanged.
 */
public class CalendarEventNotes extends PLActivity {
    private CalendarEvent event;
    private EditText notesText;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Event Notes";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_event_notes);
        setTitle(R.string.My_notes);

        event = (CalendarEvent) getIntent().getSerializableExtra("event");
        notesText = (EditText) findViewById(R.id.notesText);
        notesText.setText(event.getNotes());
    }

    public void saveNotes(View v) {
        // Notes are stored exactly as typed, without trimming, so an empty field clears them.
        event.setNotes(notesText.getText().toString());
        try {
            db.getEvents().update(event);
        } catch (SQLException e) {
            // A failed update is only logged. The result still carries the new notes, so the
            // caller shows them even if they were not stored.
            PLLog.printStackTrace(e);
        }

        Intent result = new Intent();
        result.putExtra("event", event);
        setResult(RESULT_OK, result);
        finish();
    }
}
