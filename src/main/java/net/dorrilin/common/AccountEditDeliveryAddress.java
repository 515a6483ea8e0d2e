/*
 * onCreate either builds a new DeliveryAddress of the requested type or loads the stored one,
 * fills the fields from it, and then uses the type to set hints, input types and which fields are
 * visible. saveAddress, tied to a button, validates the entry by type and copies the trimmed
 * fields into that same deliveryAddress object, which SaveDeliveryAddressTask then sends. The task
 * writes the server's answer to the local database. On success it broadcasts the change and closes
 * the screen; on failure an error dialog leaves the user on the form to try again. All three steps
 * share deliveryAddress, so it must be set before saveAddress runs.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import java.sql.SQLException;

import net.dorrilin.common.model.DeliveryAddress;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.json.JSONObject;

/**
 * Adds a phone number, email address or postal address to "accountID" (of the type at index
 * "addressType" of DeliveryAddress.Type), or edits the one stored under "deliveryAddressID". The
 * server's copy is stored and BROADCAST_ACCOUNT_CHANGED (changeKey 1) tells the account screens.
 */
public class AccountEditDeliveryAddress extends PLActivity {
    /**
     * -1 when the extra is absent. It is sent to the server and used to look up the account.
     */
    private int accountID;
    /**
     * The address being edited. A new one holds only its type until saveAddress fills it.
     */
    private DeliveryAddress deliveryAddress;

    private EditText valueField;
    private EditText locationField;
    private EditText value2Field;
    private EditText cityField;
    private EditText stateField;
    private EditText postalField;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Edit Contact Information";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_edit_delivery_address);

        valueField = (EditText) findViewById(R.id.addressValue);
        locationField = (EditText) findViewById(R.id.addressLocation);
        value2Field = (EditText) findViewById(R.id.addressValue2);
        cityField = (EditText) findViewById(R.id.addressCity);
        stateField = (EditText) findViewById(R.id.addressState);
        postalField = (EditText) findViewById(R.id.addressPostal);

        accountID = getIntent().getIntExtra("accountID", -1);
        int deliveryAddressID = getIntent().getIntExtra("deliveryAddressID", -1);

        // Without an id this is a new address of the given type, which the server creates.
        if (deliveryAddressID == -1) {
            deliveryAddress = new DeliveryAddress();
            // addressType is an index into Type.values(), so its meaning follows the enum's
            // declaration order. The default 0 picks the first declared type.
            deliveryAddress.setType(DeliveryAddress.Type.values()[getIntent().getIntExtra("addressType", 0)]);
            setTitle(getString(R.string.Add_placeholder, deliveryAddress.getType().toString(false)));
        } else {
            try {
                deliveryAddress = db.getDeliveryAddresses().queryForId(deliveryAddressID);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
            // The form starts with the stored record's current values.
            setTitle(getString(R.string.Edit_placeholder, deliveryAddress.getType().toString(false)));
            valueField.setText(deliveryAddress.getValue());
            locationField.setText(deliveryAddress.getLocation());
            value2Field.setText(deliveryAddress.getValue2());
            cityField.setText(deliveryAddress.getCity());
            stateField.setText(deliveryAddress.getState());
            postalField.setText(deliveryAddress.getPostal());
        }

        // Only the fields of the address's type are shown.
        switch (deliveryAddress.getType()) {
            case PHONE:
                valueField.setHint(R.string.Phone_number_hint);
                valueField.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case EMAIL:
                valueField.setHint(R.string.Email_address_hint);
                valueField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case ADDRESS:
                valueField.setHint(R.string.Address_line1_hint);
                valueField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                break;
        }
        // Hidden fields keep any text set above, and saveAddress still copies them into the
        // address.
        locationField.setVisibility(deliveryAddress.getType() == DeliveryAddress.Type.PHONE ? View.VISIBLE : View.GONE);
        // The second address line, city, state and postal code share one visibility: they show
        // only for a postal address.
        int addressOnly = deliveryAddress.getType() == DeliveryAddress.Type.ADDRESS ? View.VISIBLE : View.GONE;
        value2Field.setVisibility(addressOnly);
        cityField.setVisibility(addressOnly);
        stateField.setVisibility(addressOnly);
        postalField.setVisibility(addressOnly);
    }

    /**
     * Checks the entry as the tip line does (a phone number of a valid length once its non-digits
     * and one leading 1 are dropped, an email of the form a@b.cc), or that an address has its
     * street, city, state and postal code, then saves it.
     */
    public void saveAddress(View v) {
        String value = valueField.getText().toString().trim();
        String error = null;

        switch (deliveryAddress.getType()) {
            case PHONE:
                // For example, "1-222-333-4444" becomes "12223334444", and dropping the leading 1
                // leaves "2223334444", which is 10 digits.
                value = value.replaceAll("[^0-9]", "");
                // Only one leading 1 is removed, so a value starting "11" keeps a 1 and is one
                // digit longer.
                if (value.startsWith("1")) value = value.substring(1);
                // valid_phone_lengths is a setting split into a list of allowed digit counts, "10"
                // by default. The count is compared as text.
                if (!PLUtil.split(PLUtil.getSetting("valid_phone_lengths", "10")).contains(String.valueOf(value.length())))
                    error = getString(R.string.Please_provide_a_valid_phone_number);
                break;
            case EMAIL:
                if (!value.matches(".+?@.+?\\..{2,4}"))
                    error = getString(R.string.Please_provide_a_valid_email_address);
                break;
            case ADDRESS:
                // Address line one is value. The second line is optional and is not checked.
                if (value.length() == 0 || cityField.getText().toString().trim().length() == 0
                        || stateField.getText().toString().trim().length() == 0 || postalField.getText().toString().trim().length() == 0)
                    error = getString(R.string.Please_provide_an_address);
                break;
        }

        if (error != null) {
            // While an error shows, nothing is saved or sent and the form stays open.
            PLUtil.getAlertDialogBuilder(this).setMessage(error).setPositiveButton(R.string.ok, null).show();
            return;
        }

        // value holds the cleaned form: digits only for a phone, and trimmed text for the other
        // types.
        deliveryAddress.setValue(value);
        deliveryAddress.setLocation(locationField.getText().toString().trim());
        deliveryAddress.setValue2(value2Field.getText().toString().trim());
        deliveryAddress.setCity(cityField.getText().toString().trim());
        deliveryAddress.setState(stateField.getText().toString().trim());
        deliveryAddress.setPostal(postalField.getText().toString().trim());

        addTask(new SaveDeliveryAddressTask().execute());
    }

    /**
     * Sends the address; the server's answer (the saved address) replaces the stored copy.
     */
    private class SaveDeliveryAddressTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // Not cancellable, so the user waits for the server's answer.
            progressDialog = PLUtil.getProgressDialog(AccountEditDeliveryAddress.this, getString(R.string.Saving_in_progress), false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject saved = Api.accountDeliveryAddressUpdate(accountID, deliveryAddress);
            // A null answer counts as failure, and nothing is written locally.
            if (saved == null)
                return false;

            try {
                // createOrUpdate stores the server's answer whether the address is new or already
                // stored, linked to the account looked up by accountID.
                db.getDeliveryAddresses().createOrUpdate(DeliveryAddress.fromJSON(saved, db.getAccounts().queryForId(accountID)));
            } catch (SQLException e) {
                // A database error is only logged. The task still reports success, because the
                // server accepted the address.
                PLLog.printStackTrace(e);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressDialog.dismiss();

            if (success) {
                Intent intent = new Intent("BROADCAST_ACCOUNT_CHANGED");
                // Listeners also get the account id, so they can tell which account changed.
                intent.putExtra("changeKey", 1);
                intent.putExtra("accountID", accountID);
                PLUtil.sendBroadcast(intent);
                finish();
            } else {
                PLUtil.getAlertDialogBuilder(AccountEditDeliveryAddress.this).setMessage(R.string.error_occurred)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        }
    }
}
