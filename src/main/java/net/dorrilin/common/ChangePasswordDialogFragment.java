/*
 * onCreateDialog inflates the form and keeps its fields. onStart then replaces the OK button's
 * handler, which checks the entries before starting ChangePasswordTask. The task sends the request
 * off the main thread behind a progress dialog, and then either writes an error into the form's
 * error line or closes the dialog. showError is the one place errors appear, and the same line is
 * reused for every message.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

/**
 * Changes the user's own password: the current one and the new one twice. An empty field or new
 * passwords that differ are reported in the dialog; so is a change the server refuses (a wrong
 * current password). A change made closes the dialog with a toast.
 */
public class ChangePasswordDialogFragment extends DialogFragment {
    private EditText currentPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    private TextView errorText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = PLUtil.inflate(getSupportActivity(), R.layout.change_password_dialog, null);
        currentPassword = (EditText) view.findViewById(R.id.currentPassword);
        newPassword = (EditText) view.findViewById(R.id.newPassword);
        confirmPassword = (EditText) view.findViewById(R.id.confirmPassword);
        errorText = (TextView) view.findViewById(R.id.passwordError);

        // OK gets a null listener here so that onStart can replace its handler. Cancel keeps the
        // default behaviour and simply closes the dialog.
        return PLUtil.getAlertDialogBuilder(getSupportActivity())
                .setTitle(R.string.change_password)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * The OK button is taken over once the dialog shows, so that a refused entry keeps it open.
     */
    @Override
    public void onStart() {
        // super.onStart() shows the dialog. Until then, getButton has no button to return.
        super.onStart();
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current = currentPassword.getText().toString();
                String password = newPassword.getText().toString();

                // confirmPassword is checked through the length of its Editable, the other two
                // through the strings just read.
                if (current.length() == 0 || password.length() == 0 || confirmPassword.getText().length() == 0) {
                    showError(getString(R.string.Please_fill_in_all_fields));
                } else if (!password.equals(confirmPassword.getText().toString())) {
                    showError(getString(R.string.Passwords_do_not_match));
                } else {
                    // The current and new passwords are passed in that order and read back as
                    // passwords[0] and passwords[1].
                    new ChangePasswordTask().execute(current, password);
                }
            }
        });
    }

    private void showError(String message) {
        // Once shown, the error line stays visible, and each message replaces the last.
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * The server answers null when it refuses the change.
     */
    private class ChangePasswordTask extends AsyncTask<String, Void, JSONObject> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = PLUtil.getProgressDialog(getSupportActivity(), getString(R.string.Saving_in_progress), false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... passwords) {
            return Api.ChangePassword(passwords[0], passwords[1]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            progressDialog.dismiss();
            if (result == null) {
                // The dialog stays open, so the user can correct the entry and try again.
                showError(getString(R.string.Password_not_changed));
            } else {
                Toast.makeText(getSupportActivity(), R.string.Password_changed, Toast.LENGTH_SHORT).show();
                // The dialog closes only after the server accepts the change.
                dismiss();
            }
        }
    }
}
