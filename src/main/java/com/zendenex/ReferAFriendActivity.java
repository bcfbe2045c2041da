package com.zendenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shares the user's referral link, carrying the stored affiliate_ref_id, through the share
 * chooser, then closes.
 */
public class ReferAFriendActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String refId = getSharedPreferences("PREFS", 0).getString("affiliate_ref_id", "");
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.refer_text, refId));
        startActivity(Intent.createChooser(share, getString(R.string.share)));
        finish();
    }
}
