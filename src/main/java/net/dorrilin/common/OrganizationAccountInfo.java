/*
 * Shows a staff member's card. The header is built at once from the intent extras, and
 * LoadStaffInfo fetches the directory details in the background. That task also saves the person
 * to the local DirectoryAccount store before returning, even when the fetch failed. Back on the UI
 * thread, the picture and then the phone, email and bio rows are added, with dividers between rows
 * and a fallback row when none apply.
 */
package net.dorrilin.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.sql.SQLException;

import net.dorrilin.common.model.DirectoryAccount;

import org.holoeverywhere.widget.TextView;
import org.json.JSONObject;

/**
 * One staff member's card from the directory: the name, title and organization passed in ("id",
 * "name", "accountTitle", "orgName"), then the picture, phone, email and bio the directory view of
 * the account gives. The person is stored as a DirectoryAccount for the recent list.
 */
public class OrganizationAccountInfo extends PLActivity {
    private int accountID;
    private String name;
    private String accountTitle;
    private String orgName;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Directory - Staff Info";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.organization_account_info);

        // The id defaults to 0 when missing, and the same id keys the API call, the saved record
        // and the picture fetch.
        accountID = getIntent().getIntExtra("id", 0);
        name = getIntent().getStringExtra("name");
        accountTitle = getIntent().getStringExtra("accountTitle");
        orgName = getIntent().getStringExtra("orgName");
        setTitle(name);

        // Title and organization each on their own line, only when present.
        String detail = PLUtil.validateString(accountTitle) ? accountTitle : "";
        // With a title and an organization, the detail is the title, a newline, then the
        // organization; with only the organization, it has no leading newline.
        if (PLUtil.validateString(orgName))
            detail += (detail.length() > 0 ? "\n" : "") + orgName;
        ((TextView) findViewById(R.id.headerText)).setText(PLUtil.apply2LineStyle(name, detail));

        showLoading(true);
        addTask(new LoadStaffInfo().execute());
    }

    @Override
    protected void getAndFetchStaticResourceComplete(File file, Object id, Object extra) {
        ((ImageView) findViewById(R.id.profileImage)).setImageBitmap(PLUtil.decodeFile(file, Constants.profile_picture_size));
    }

    /**
     * Adds a row to the card, after a divider when rows are already there.
     */
    private TextView addRow(ViewGroup rows, CharSequence text) {
        // A divider goes only between rows, never above the first one.
        if (rows.getChildCount() > 0)
            rows.addView(PLUtil.inflate(R.layout.list_divider_manual, rows));
        TextView row = (TextView) PLUtil.inflate(this, R.layout.simple_list_row_wrap_content, rows);
        row.setText(text);
        rows.addView(row);
        return row;
    }

    private class LoadStaffInfo extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jAccount = Api.DirectoryStaffInfoGet(accountID);

            // The name is kept as first and last name: the last word is the last name.
            int space = name.lastIndexOf(' ');
            // For a name "Ab Cd Ef" the last space is at 5, giving first name "Ab Cd" and last
            // name "Ef"; a one-word name has no space (-1), so the first name is empty and the
            // whole name is the last name.
            String firstName = space < 0 ? "" : name.substring(0, space);
            String lastName = name.substring(space + 1);
            try {
                // A database failure is only logged, so the card still loads. When jAccount is
                // null, the record is saved with a null picture address.
                db.getDirectoryAccounts().createOrUpdate(new DirectoryAccount(accountID, firstName, lastName, accountTitle, orgName,
                        jAccount != null ? jAccount.optString("profilePicUrl") : null));
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
            return jAccount;
        }

        @Override
        protected void onPostExecute(JSONObject jAccount) {
            showLoading(false);
            if (jAccount == null) {
                showError(getString(R.string.unable_to_retrieve, "staff information"));
                return;
            }

            // A picture already in the cache comes back as a file and is drawn at once through the
            // same method that handles a finished fetch.
            File picture = getAndFetchStaticResource(jAccount.optString("profilePicUrl"), accountID);
            if (picture != null)
                getAndFetchStaticResourceComplete(picture, accountID, null);

            ViewGroup rows = (ViewGroup) findViewById(R.id.staffRows);
            final String phone = jAccount.optString("directoryPhone");
            final String email = jAccount.optString("directoryEmail");
            String bio = jAccount.optString("bio");

            // The phone and email rows are tappable and pass their value to PLUtil.callPhone or
            // PLUtil.sendEmail; the values are final so the listeners can capture them.
            if (PLUtil.validateString(phone)) {
                addRow(rows, PLUtil.apply2LineStyle(getString(R.string.phone), phone)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PLUtil.callPhone(phone, OrganizationAccountInfo.this);
                    }
                });
            }
            if (PLUtil.validateString(email)) {
                addRow(rows, PLUtil.apply2LineStyle(getString(R.string.email), email)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PLUtil.sendEmail(email, OrganizationAccountInfo.this);
                    }
                });
            }
            if (PLUtil.validateString(bio)) {
                // The bio row only shows text, so it is made unclickable.
                addRow(rows, PLUtil.apply2LineStyle(getString(R.string.biography), bio)).setClickable(false);
            }
            // When none of the three fields is present, a single unclickable
            // No_contact_information row fills the card.
            if (rows.getChildCount() == 0) {
                addRow(rows, getString(R.string.No_contact_information)).setClickable(false);
            }
        }
    }
}
