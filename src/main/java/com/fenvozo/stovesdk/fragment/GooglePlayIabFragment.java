/*
 * Supplies the Google Play side of StoreIabFragment's purchase flow through IabHelper. startSetup
 * connects with the app's billing key and reports through setupFinished, launchPurchase starts the
 * Play purchase with orderId as its payload, and consume spends the Purchase kept from the last
 * success. Play's activity result must reach the helper first, so onActivityResult forwards to the
 * base class only what the helper does not handle.
 */
package com.fenvozo.stovesdk.fragment;

import android.content.Intent;

import com.fenvozo.stovesdkcore.StoveConfig;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.iab.google.IabHelper;
import com.fenvozo.stovesdkcore.iab.google.IabResult;
import com.fenvozo.stovesdkcore.iab.google.Purchase;
import com.fenvozo.stovesdkcore.utils.AnalysisWrapper;
import com.fenvozo.stovesdkcore.utils.StoveLogger;

/**
 * In-app purchase on Google Play: item info, Stove order, Play purchase, confirm, then consume.
 */
public class GooglePlayIabFragment extends StoreIabFragment {
    private final String TAG = "GooglePlayIabFragment";

    /**
     * Set in startSetup, so onActivityResult, launchPurchase and consume depend on setup having
     * run.
     */
    private IabHelper mHelper;
    /**
     * The purchase that consume() acts on; null until a purchase succeeds.
     */
    private Purchase mPurchase;

    @Override
    protected void startSetup() {
        mHelper = new IabHelper(getActivity(), StoveShare.getInAppBillingKey(getActivity()));
        mHelper.enableDebugLogging(StoveConfig.STOVE_FLAG_SHOW_LOG);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                setupFinished(result.isSuccess(), result.toString());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void launchPurchase() {
        // RC_REQUEST, marketItemID and orderId are inherited from StoreIabFragment.
        mHelper.launchPurchaseFlow(getActivity(), marketItemID, RC_REQUEST, purchaseListener, orderId);
    }

    /** Steps "05"/"06": the store's answer. */
    private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            StoveLogger.d(TAG, "onIabPurchaseFinished() " + result);
            if (result.isSuccess()) {
                mPurchase = purchase;
                // The Play order id and token go to the base class for the next step of the flow.
                purchased(purchase.getOrderId(), purchase.getToken());
            } else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED
                    || result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                // Either cancel code counts as the user backing out and is reported as step 05
                // with 31105; any other failure is reported as step 06 with the store's own
                // response code.
                fail("05", AnalysisWrapper.ResultCode.UserCanceled, 31105, result.toString());
            } else {
                fail("06", AnalysisWrapper.ResultCode.MarketServerError, result.getResponse(), result.toString());
            }
        }
    };

    @Override
    protected void consume() {
        // With a null listener, the consume result is not observed here.
        mHelper.consumeAsync(mPurchase, null);
    }
}
