/*
 * Wraps the billing service binder. startSetup binds it and stores it in mService, which every
 * later call uses, so setup must succeed first. queryInventory runs on the caller's thread and
 * pages through the owned items. consumeAsync works on its own thread and answers on the main
 * looper. launchPurchaseFlow records a request code and listener that handleActivityResult later
 * matches and clears.
 */
package com.fenvozo.stovesdkcore.iab.google;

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

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play store's billing service (version 3, items of type "inapp"): set-up, the query
 * of owned items, their purchase and their consumption. Purchase signatures are not checked against the key.
 */
public class IabHelper {
    /**
     * Store response codes; IabResult counts only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes that this helper makes for failures on its own side rather than for answers
     * from the store.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";

    private static final String TAG = "IabHelper";

    private final Context mContext;
    /**
     * Bound to the main looper, so consume callbacks reach the listener on the UI thread whichever
     * thread did the consume.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    /**
     * Set when the service connects and cleared when it disconnects; query, consume and purchase
     * calls need it set.
     */
    private IInAppBillingService mService;
    /**
     * Request code and listener of the pending purchase; handleActivityResult matches the code and
     * clears the listener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The key argument is not stored; only the application context is held, so the helper does not
     * keep an activity alive.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, so only the store's own service can
        // answer the bind.
        serviceIntent.setPackage("com.android.vending");
        boolean bound = mContext.bindService(serviceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // asInterface yields null for a null binder, which is reported as billing
                // unavailable.
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Asks whether API version 3 supports "inapp" items; any non-zero response
                    // reaches the listener as a failed setup carrying that code.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mService stays null after a disconnect until onServiceConnected runs again.
                mService = null;
            }
        }, Context.BIND_AUTO_CREATE);
        // bindService returns false when no matching service exists, and then onServiceConnected
        // never runs, so the listener is told here instead.
        if (!bound) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Reads the owned items. Sku details are not kept, so querySkuDetails and moreSkus change nothing.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inv = new Inventory();
        // A null token asks for the first page, and each reply may carry a token for the next
        // page. The loop ends at the first reply without one. For example, two pages of items take
        // two getPurchases calls, the second one using the first reply's token.
        String continueToken = null;
        try {
            do {
                Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = owned.getInt("RESPONSE_CODE");
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                // Each entry is purchase JSON; a parse error in any entry aborts the whole query
                // as IABHELPER_BAD_RESPONSE.
                for (String purchaseData : purchaseDataList) {
                    Purchase purchase = new Purchase(purchaseData);
                    logDebug("Owned sku: " + purchase.getSku());
                    inv.addPurchase(purchase);
                }
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continueToken != null);
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inv;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getSku());
                }
                logDebug(result.toString());
                final IabResult consumeResult = result;
                // A null listener is allowed: the consume still happens, and only the answer is
                // dropped.
                if (listener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConsumeFinished(purchase, consumeResult);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Starts the store's buy screen for the sku; its answer comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Recorded only after the store returns a buy intent, so a refused request never
            // becomes the pending purchase.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The buy screen's result arrives in the activity's onActivityResult under requestCode
            // and must be passed on to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Reads the buy screen's answer; false when the result is not the one launchPurchaseFlow waits for.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no pending purchase, means the result is left for the
        // caller to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so a second result with the same code is ignored.
        mPurchaseListener = null;
        // Any result code other than RESULT_OK, or missing data, is reported as
        // IABHELPER_USER_CANCELLED whatever the cause.
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as 0, success.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            return true;
        }
        try {
            listener.onIabPurchaseFinished(new IabResult(response, "Success"), new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA")));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    /**
     * Writes only after enableDebugLogging(true).
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Called from the main-thread connection callback, or on the caller's thread when bindService
     * fails.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * info is null on every failure; only a success carries a purchase.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Called on the main thread through mHandler.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
