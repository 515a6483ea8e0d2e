/*
 * Edits an event's notes through CalendarEventNotes and checks three things: the saved text in the
 * database, the result handed back to the detail screen, and the text shown when the notes are
 * opened again.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import net.dorrilin.common.model.CalendarEvent;

import org.junit.Test;

/** My notes on an event (CalendarEventNotes), started from its details. */
public class CalendarEventNotesTest extends ServerTestCase {

	@Test public void notesAreKeptInTheDatabaseAndShownBack() throws Exception {
		CalendarEventDetail detail = CalendarEventDetailTest.open("Science fair");
		detail.findViewById(R.id.notes).performClick();
		Intent edit = Screens.nextStarted();
		// The detail screen passes the whole event as a Serializable extra, not just its ID.
		assertEquals("22-1", ((CalendarEvent) edit.getSerializableExtra("event")).getId());

		CalendarEventNotes notes = Screens.start(edit);
		String text = "Bring the poster board and\nthe extension cord for the display";
		((EditText) notes.findViewById(R.id.notesText)).setText(text);
		notes.findViewById(R.id.notesSave).performClick();
		// Saving writes the notes to the database, sets RESULT_OK and finishes the screen.
		assertEquals(Activity.RESULT_OK, shadowOf(notes).getResultCode());
		assertTrue(notes.isFinishing());
		assertEquals(text, detail.db.getEvents().queryForId("22-1").getNotes());

		// Robolectric does not deliver results between activities by itself, so the result is
		// passed to the detail screen by hand.
		shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, shadowOf(notes).getResultIntent());
		// The detail shows a "My notes" heading, then the notes with the newline turned into a
		// space, cut short and ending in "...".
		assertEquals("My notes\nBring the poster board and the extension cord for ...",
				((TextView) detail.findViewById(R.id.notes)).getText().toString());

		detail.findViewById(R.id.notes).performClick();
		CalendarEventNotes again = Screens.start(Screens.nextStarted());
		assertEquals(text, ((EditText) again.findViewById(R.id.notesText)).getText().toString());
		again.onBackPressed();
		// Leaving with Back returns RESULT_CANCELED. The saved notes were already shown when the
		// screen reopened.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
	}
}
