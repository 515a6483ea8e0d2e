/*
 * Base for screens that show one account, named by the "accountID" extra (-1 when absent). Each
 * start takes a cached Account when no refresh is needed and calls the subclass hook accountLoaded
 * only while loadNeeded is set; otherwise it starts at most one FetchAccountInfo. That task shows
 * switcher child 0, loads the account in the background, then calls accountLoaded or shows an
 * error dialog. AccountChangedReceiver sets loadNeeded so the next start runs accountLoaded again.
 */
package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.io.File;

import net.dorrilin.common.model.Account;

public abstract class PLAccountActivity extends PLActivity {

    /**
     * Loaded once at class initialization from the application context and shared by every
     * instance.
     */
    protected static Drawable account_default_full =
            PLApplication.getContext().getResources().getDrawable(R.drawable.account_default_full);

    protected int accountID;
    protected Account account;
    protected boolean isMyAccount;

    protected ViewSwitcher viewSwitcher;

    // Whether accountLoaded() should run again on the next start with a cached account
    protected boolean loadNeeded;
    /**
     * Non-null while a fetch is running; onStart uses it to avoid starting a second one.
     */
    private AsyncTask loadAccountTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountID = getIntent().getIntExtra("accountID", -1);
        // True when the requested id matches the signed-in account's id.
        isMyAccount = PLUtil.getMyAccountID() == accountID;
        loadNeeded = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Looked up on the first start only, after onCreate has run.
        if (viewSwitcher == null)
            viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);

        account = Account.getAccountIfRefreshNotNeeded(accountID);
        if (account != null) {
            if (loadNeeded)
                accountLoaded();
        } else if (loadAccountTask == null) {
            loadAccountTask = new FetchAccountInfo().execute(accountID);
        }
        // Cleared after every start, so a cached account reruns accountLoaded only on the first
        // start or after AccountChangedReceiver fires.
        loadNeeded = false;
    }

    @Override
    protected void onDestroy() {
        if (loadAccountTask != null)
            loadAccountTask.cancel(false);
        super.onDestroy();
    }

    protected Intent getAccountIntent(Class c) {
        Intent intent = new Intent(this, c);
        intent.putExtra("accountID", accountID);
        return intent;
    }

    protected void accountLoaded() {

    }

    public void viewImage (View v) {
        PLUtil.viewImage(this, PLUtil.getCachedFile(account.getProfilePicUrl()));
    }

    protected void setProfilePicture(File f) {
        // A null file shows the shared default drawable instead of a decoded picture.
        if (f == null) {
            ((ImageView) findViewById(R.id.profileImage)).setImageDrawable(account_default_full);
        } else {
            ((ImageView) findViewById(R.id.profileImage))
                    .setImageBitmap(PLUtil.decodeFile(f, Constants.profile_picture_size));
        }
    }

    protected class AccountChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadNeeded = true;
        }
    }

    private class FetchAccountInfo extends AsyncTask<Integer, Void, Void> {
        @Override
        protected void onPreExecute() {
            viewSwitcher.setDisplayedChild(0);
        }

        @Override
        protected Void doInBackground(Integer... ids) {
            // account is assigned on the background thread and read in onPostExecute on the UI
            // thread.
            account = Account.loadAccount(ids[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Cleared first so a later onStart can start a new fetch.
            loadAccountTask = null;
            if (account == null) {
                try {
                    // Any exception while building or showing the dialog is printed and otherwise
                    // ignored.
                    PLUtil.getAlertDialogBuilder(PLAccountActivity.this)
                            .setTitle(R.string.error)
                            .setMessage(getString(R.string.unable_to_retrieve, "account information"))
                            .setNeutralButton(android.R.string.ok, null)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                accountLoaded();
            }
        }
    }
}
