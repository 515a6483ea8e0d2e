package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the old Facebook SDK's Facebook client (which can't be had here), keeping only the
 * members this app calls. Sign-in needs no dialog: authorize hands the listener a fixed access token
 * at once, the one the district server stand-in accepts for its Facebook login.
 */
public class Facebook {

    /** The token every stand-in sign-in yields. */
    private static final String STANDIN_ACCESS_TOKEN = "FACEBOOK_STANDIN_TOKEN";

    private String accessToken;

    /** The app id names the Facebook app; the stand-in signs in the same way for any id. */
    public Facebook(String appId) {
    }

    /** Signs in at once; the permissions and request code are not needed. */
    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        // The library's client opens a sign-in dialog or activity and may end in onCancel or an
        // error; this stub always calls onComplete at once.
        accessToken = STANDIN_ACCESS_TOKEN;
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        listener.onComplete(values);
    }

    /** Nothing to do: authorize starts no activity whose result would finish the sign-in. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /** The token from the last sign-in, or null before one. */
    public String getAccessToken() {
        return accessToken;
    }

    /** Told how a sign-in ended. */
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
