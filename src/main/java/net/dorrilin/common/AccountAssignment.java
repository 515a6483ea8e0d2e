/*
 * Builds the detail screen for one assignment from JSON passed in the intent. onCreate parses it,
 * adds a two-line styled row for each detail that is present, and records which row holds the
 * teacher's email. The adapter enables only that row, so onListItemClick can only ever start an
 * email from it.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

/**
 * One assignment, passed as JSON text in "assignment": a row of the assignment lists (name) or an
 * academic alert (description, studentName, teacherContactEmail). Each detail it carries gets a
 * labelled row; the teacher's row opens an email to them.
 */
public class AccountAssignment extends PLListActivity {
    private String teacherEmail;
    /** Position of the teacher's row, -1 without one. */
    private int teacherRow = -1;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Assignment";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.Assignment);

        JSONObject assignment = Api.makeJsonObject(getIntent().getStringExtra("assignment"));
        List<CharSequence> rows = new ArrayList<CharSequence>();

        // Alerts name the assignment in "description".
        rows.add(PLUtil.apply2LineStyle(assignment.optString("name", assignment.optString("description")), assignment.optString("courseName")));
        if (PLUtil.validateString(assignment.optString("studentName")))
            rows.add(PLUtil.apply2LineStyle(getString(R.string.Student), assignment.optString("studentName")));
        if (PLUtil.validateString(assignment.optString("dueDate"))) {
            // The API's UTC date is shown long-form: weekday, full month name, day and year.
            String dueDate = DateTime.parse(assignment.optString("dueDate"), PLUtil.getApiDateFormatUtc())
                    .toString(DateTimeFormat.forPattern("EEEE, MMMM d, yyyy"));
            rows.add(PLUtil.apply2LineStyle(getString(R.string.Due_date), dueDate));
        }
        if (PLUtil.validateString(assignment.optString("score")))
            rows.add(PLUtil.apply2LineStyle(getString(R.string.Score), assignment.optString("score")));
        if (PLUtil.validateString(assignment.optString("gradeDisplay")))
            rows.add(PLUtil.apply2LineStyle(getString(R.string.Grade), assignment.optString("gradeDisplay")));
        // Shown as a single plain line with no label.
        if (assignment.optBoolean("missing"))
            rows.add(getString(R.string.Missing));

        teacherEmail = assignment.optString("teacherContactEmail");
        if (PLUtil.validateString(teacherEmail)) {
            // Taken before the add, so it is the index the row lands at; the email row is always
            // the last one.
            teacherRow = rows.size();
            rows.add(PLUtil.apply2LineStyle(getString(R.string.Email_teacher), teacherEmail));
        }

        setListAdapter(new ArrayAdapter<CharSequence>(this, R.layout.simple_list_row_wrap_content, rows) {
            @Override
            public boolean isEnabled(int position) {
                // Every other row is disabled, so taps only reach onListItemClick for the email
                // row.
                return position == teacherRow;
            }
        });
        showLoading(false);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (position == teacherRow)
            PLUtil.sendEmail(teacherEmail, this);
    }
}
