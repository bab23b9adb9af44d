/*
 * Stand-in for the Play Store's purchase screen (the activity behind the billing service's
 * BUY_INTENT). Nothing can be paid here: it finishes at once with RESPONSE_CODE 1 (user
 * canceled) and no purchase data.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/** Ends every buy flow unpaid. Registered in the app's manifest. */
public class StandInBuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(StandInBillingService.TAG, "purchase of " + getIntent().getStringExtra("sku") + " ends unpaid");
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", StandInBillingService.RESULT_USER_CANCELED));
        finish();
    }
}
