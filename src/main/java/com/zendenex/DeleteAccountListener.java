/*
 * Handles the reply to the account-deletion request sent from SettingsActivity. A JSON result of
 * "success" hands control back to the activity's accountDeleted. A result of "fail", or an HTTP
 * error, shows a toast with the server's reason. Anything that cannot be read falls back to the
 * connect_error string.
 */
package com.zendenex;

import android.widget.Toast;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

class DeleteAccountListener implements JSONObjectRequestListener {
    /**
     * Set once in the constructor and used both for accountDeleted and as the context for every
     * toast.
     */
    final SettingsActivity activity;

    DeleteAccountListener(SettingsActivity activity) {
        this.activity = activity;
    }

    public void onResponse(JSONObject response) {
        try {
            // A missing result or reason key throws and lands in the catch below. A result that is
            // neither "fail" nor "success" does nothing at all.
            if(response.getString("result").equals("fail")) {
                Toast.makeText(this.activity.getApplicationContext(), response.getString("reason"), Toast.LENGTH_LONG).show();
            } else if(response.getString("result").equals("success"))
                this.activity.accountDeleted();
        } catch(JSONException jsonException) {
            Toast.makeText(this.activity.getApplicationContext(), R.string.connect_error, Toast.LENGTH_LONG).show();
        }
    }

    public void onError(ANError error) {
        JSONObject errorJson;
        // A null body skips parsing and goes straight to the generic connect_error message.
        if(error.getErrorBody() == null) {
            errorJson = null;
        } else {
            try {
                errorJson = new JSONObject(error.getErrorBody());
            } catch(JSONException jsonException) {
                // An error body that is not JSON shows the generic connect error.
                errorJson = null;
            }
        }
        try {
            if(errorJson == null)
                Toast.makeText(this.activity.getApplicationContext(), R.string.connect_error, Toast.LENGTH_LONG).show();
            else {
                // A JSON body without a reason key throws here and falls to the outer catch, which
                // shows the generic message.
                String reason = errorJson.getString("reason");
                Toast.makeText(this.activity.getApplicationContext(), reason, Toast.LENGTH_LONG).show();
            }
        } catch(JSONException jsonException) {
            Toast.makeText(this.activity.getApplicationContext(), R.string.connect_error, Toast.LENGTH_LONG).show();
        }
    }
}
