// Stand-in for Naver's in-app billing helper (com.naver.android.appstore.iap.NIAPHelper), old and
// new API: the store is not reachable here, so set-up fails, nothing has been bought and nothing
// can be bought or consumed. Answers come on the main looper.
package com.naver.android.appstore.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class NIAPHelper {
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The context and key are dropped, and no store connection is made.
     */
    public NIAPHelper(Context context, String base64PublicKey) {
    }

    public void initialize(final OnNIAPInitializeFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This always fails with APPSTORE_UNAVAILABLE, where the real helper reaches the
                // Naver store and can succeed.
                listener.onInAppBillingInitFinished(new Result(false, NIAPHelperErrorType.APPSTORE_UNAVAILABLE.getErrorDetails()));
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Nothing is charged; the listener gets a failure and a null purchase.
                listener.onIabPurchaseFinished(new Result(false, NIAPHelperErrorType.APPSTORE_UNAVAILABLE.getErrorDetails()), null);
            }
        });
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
        return new Inventory();
    }

    public void getPurchasesAsync(final GetPurchasesListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The list is always empty, where the store would return the user's purchases.
                listener.onSuccess(new ArrayList<Purchase>());
            }
        });
    }

    public void consumeAsync(Purchase purchase, final ConsumeListener listener) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFail(NIAPHelperErrorType.APPSTORE_UNAVAILABLE);
            }
        });
    }

    public interface OnNIAPInitializeFinishedListener {
        void onInAppBillingInitFinished(Result result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(Result result, Purchase info);
    }

    public interface OnInitializeFinishedListener {
        void onSuccess();

        void onFail(NIAPHelperErrorType errorType);
    }

    public interface GetPurchasesListener {
        void onSuccess(List<Purchase> purchases);

        void onFail(NIAPHelperErrorType errorType);
    }

    public interface ConsumeListener {
        void onSuccess(Purchase purchase);

        void onFail(NIAPHelperErrorType errorType);
    }

    public static class Result {
        private final boolean success;
        private final String message;

        public Result(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            return "NIAPHelper.Result: " + message;
        }
    }

    /** Nothing has been bought from this store. */
    public static class Inventory {
        public boolean hasPurchase(String sku) {
            return false;
        }

        public Purchase getPurchase(String sku) {
            return null;
        }
    }
}
