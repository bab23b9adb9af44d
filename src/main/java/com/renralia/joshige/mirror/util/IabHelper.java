/*
 * Wraps the store's in-app billing service: startSetup binds it and checks "inapp" support, after
 * which checkPurchasedItem, startBuyFlow and consumeAsync call it. The bound service lives in
 * mService, which the connection callback sets and which disconnect or dispose clears. Each of
 * those three calls copies it to a local first; if it is null, the call reports billing
 * unavailable (code 3) or returns null instead of calling the service. Setup, buy-failure and
 * consume results reach their listeners on the main thread, through runOnMain or mMainHandler.
 * dispose unbinds and resets the fields so setup can run again.
 */
package com.renralia.joshige.mirror.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (API version 3, "inapp" items). Purchases are not
 * verified here; the server checks the purchase data and signature.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Store response codes used here.
    private static final int RESULT_OK = 0;
    /**
     * The helper also uses 6 for its own failures, such as a RemoteException or a missing response
     * bundle.
     */
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ERROR = 6;

    /** The last step reached, shared by every helper so a log helper can report it. */
    private static volatile String sHelperStepProgress = "";

    Context mContext;
    boolean mDebugLog = false;
    /**
     * Null until onServiceConnected sets it, and again after a disconnect or dispose; null is how
     * each operation tells that the service is not ready.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * True only when bindService returned true; dispose unbinds only in that case.
     */
    boolean mBound = false;
    /**
     * Tied to the main looper at construction, so results can be posted to the main thread from
     * the consume worker or any other caller thread.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** Listener for the end of startSetup. */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /** Listener for a buy flow that could not be started. */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabPurchase purchase, IabResult result);
    }

    /** Listener for the end of consumeAsync. */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(IabPurchase purchase, IabResult result);
    }

    /**
     * Binds nothing yet; call startSetup.
     */
    public IabHelper(Context ctx) {
        mContext = ctx;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void setHelperStepProgress(String step) {
        sHelperStepProgress = step;
    }

    public String getHelperStepProgress() {
        return sHelperStepProgress;
    }

    /**
     * Binds the billing service and asks whether "inapp" billing is supported. The listener gets
     * the result on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // Each call makes a new connection and replaces mServiceConn; the listener is captured
        // here and answered once the service connects.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface gives null for a null binder, which is reported as billing
                // unavailable.
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
                } else {
                    try {
                        int response = mService.isBillingSupported(API_VERSION,
                                mContext.getPackageName(), ITEM_TYPE_INAPP);
                        // The service's own code passes through unchanged: 0 is success, and any
                        // other code, e.g. 3, becomes a failing result with the not-supported
                        // message.
                        result = new IabResult(response, response == RESULT_OK
                                ? "Setup successful." : "Billing v3 not supported.");
                    } catch (RemoteException e) {
                        result = new IabResult(RESULT_ERROR, "RemoteException during setup.");
                    }
                }
                logDebug("Setup finished: " + result);
                reportSetup(listener, result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the service is cleared; mBound and mServiceConn stay, so dispose still
                // unbinds, and the setup listener is not called again.
                mService = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the store package makes the intent explicit, which recent Android versions
        // require for binding to a service.
        serviceIntent.setPackage("com.android.vending");
        try {
            // A SecurityException from bindService is handled like a refused bind.
            mBound = bindContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            mBound = false;
        }
        // On a failed bind the listener hears code 3 at once; otherwise it waits for
        // onServiceConnected.
        if (!mBound) {
            reportSetup(listener, new IabResult(RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Looks for an owned "inapp" purchase of the sku, following continuation tokens.
     * Returns null when none is owned or the service cannot answer.
     */
    public IabPurchase checkPurchasedItem(String sku) {
        // A local copy keeps a concurrent disconnect from nulling the service between the null
        // check and the calls below.
        IInAppBillingService service = mService;
        if (service == null || sku == null) {
            return null;
        }
        // A null token asks for the first page of owned items.
        String token = null;
        try {
            do {
                Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(),
                        ITEM_TYPE_INAPP, token);
                // A non-OK page, or a null bundle (read as 6), ends the search with null, even
                // after earlier pages were read.
                if (responseCode(owned) != RESULT_OK) {
                    logDebug("getPurchases failed: " + responseCode(owned));
                    return null;
                }
                ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (dataList != null) {
                    for (int i = 0; i < dataList.size(); i++) {
                        // Data and signatures are paired by index; a signature missing at that
                        // index becomes empty rather than throwing.
                        String signature = (signatureList != null && i < signatureList.size())
                                ? signatureList.get(i) : "";
                        try {
                            // IabPurchase throws JSONException on null or malformed data; such an
                            // entry is skipped and the scan goes on.
                            IabPurchase purchase = new IabPurchase(ITEM_TYPE_INAPP, dataList.get(i), signature);
                            // The first entry whose productId equals sku is returned, without
                            // reading later pages.
                            if (sku.equals(purchase.getItemId())) {
                                return purchase;
                            }
                        } catch (JSONException e) {
                            logDebug("Bad purchase data skipped.");
                        }
                    }
                }
                // The loop goes on while the store returns a non-empty continuation token; null or
                // "" means the last page was read.
                token = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (token != null && token.length() > 0);
        } catch (RemoteException e) {
            logDebug("RemoteException in getPurchases.");
        }
        // Reached on no match or on a RemoteException, so the caller cannot tell these cases
        // apart.
        return null;
    }

    /**
     * Starts the store's buy screen for the sku. Its result goes to act.onActivityResult with
     * requestCode; the listener hears only of a flow that could not start.
     */
    public void startBuyFlow(Activity act, String sku, String itemType, int requestCode,
                             final OnIabPurchaseFinishedListener listener, String payload) {
        IInAppBillingService service = mService;
        IabResult failure;
        if (service == null) {
            failure = new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service not connected.");
        } else {
            try {
                Bundle buy = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                        itemType, payload);
                int response = responseCode(buy);
                // A null bundle gives response 6 and no pending intent.
                PendingIntent pendingIntent = (buy == null) ? null
                        : (PendingIntent) buy.getParcelable("BUY_INTENT");
                if (response == RESULT_OK && pendingIntent != null) {
                    logDebug("Launching buy intent for " + sku);
                    // Launches the store's sender with an empty fill-in intent and no flags; from
                    // here the result comes only through onActivityResult, so the listener is not
                    // called.
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                            new Intent(), 0, 0, 0);
                    return;
                }
                // A 0 response without BUY_INTENT is reported as 6, so isFailure is true; a
                // non-zero store code is kept, e.g. 3 stays 3.
                failure = new IabResult(response == RESULT_OK ? RESULT_ERROR : response,
                        "Unable to buy item.");
            } catch (RemoteException e) {
                failure = new IabResult(RESULT_ERROR, "RemoteException in getBuyIntent.");
            } catch (IntentSender.SendIntentException e) {
                failure = new IabResult(RESULT_ERROR, "Failed to send buy intent.");
            }
        }
        logDebug("Buy flow failed: " + failure);
        final IabResult result = failure;
        // Called on the main thread, the listener runs before startBuyFlow returns; from another
        // thread it is posted.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onIabPurchaseFinished(null, result);
            }
        });
    }

    /**
     * Consumes the purchase on a background thread; the listener gets the result on the main
     * thread.
     */
    public void consumeAsync(final IabPurchase purchase, final OnConsumeFinishedListener listener) {
        // Service and package name are read on the caller's thread, so the worker uses the service
        // as it was at call time even if dispose clears mService meanwhile.
        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // The service check comes first: with no service the result is 3 even for a null
                // purchase; with a service, a null or empty token gives 5 and no remote call is
                // made.
                String token = (purchase == null) ? null : purchase.getToken();
                if (service == null) {
                    result = new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service not connected.");
                } else if (token == null || token.length() == 0) {
                    result = new IabResult(RESULT_DEVELOPER_ERROR, "No purchase token.");
                } else {
                    try {
                        int response = service.consumePurchase(API_VERSION, packageName, token);
                        result = new IabResult(response, response == RESULT_OK
                                ? "Successful consume." : "Error consuming.");
                    } catch (RemoteException e) {
                        result = new IabResult(RESULT_ERROR, "RemoteException in consumePurchase.");
                    }
                }
                logDebug("Consume finished: " + result);
                final IabResult answer = result;
                // Always posted, never run inline, because this code runs on the worker thread.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onConsumeFinished(purchase, answer);
                    }
                });
            }
        }, "IabHelper-consume").start();
    }

    /**
     * Unbinds the service if it was bound.
     */
    public void dispose() {
        // Unbinds only after a successful bind; an IllegalArgumentException from a connection that
        // is already unbound is ignored.
        if (mBound && mServiceConn != null) {
            try {
                bindContext().unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                // already unbound
            }
        }
        // Reset in every case, so later calls report billing unavailable until startSetup binds
        // again.
        mBound = false;
        mServiceConn = null;
        mService = null;
    }

    // Binding on the application context keeps a finished activity from leaking the connection.
    private Context bindContext() {
        // Falls back to the given context when it has no application context.
        Context app = mContext.getApplicationContext();
        return app != null ? app : mContext;
    }

    private void reportSetup(final OnIabSetupFinishedListener listener, final IabResult result) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onIabSetupFinished(result);
            }
        });
    }

    private void runOnMain(Runnable r) {
        // Runs the task inline when already on the main thread, otherwise posts it there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mMainHandler.post(r);
        }
    }

    private static int responseCode(Bundle b) {
        // A missing bundle and a missing RESPONSE_CODE both read as 6.
        return (b == null) ? RESULT_ERROR : b.getInt("RESPONSE_CODE", RESULT_ERROR);
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
