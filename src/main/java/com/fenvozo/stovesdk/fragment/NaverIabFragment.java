/*
 * Naver store side of StoreIabFragment. startSetup initialises the Naver helper and reports the
 * outcome through setupFinished. launchPurchase opens the Naver purchase flow for marketItemID
 * with the Stove orderId, and the listener hands a successful purchase to purchased. consume uses
 * the Purchase kept from that answer, so it needs a successful purchase first.
 */
package com.fenvozo.stovesdk.fragment;

import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.utils.AnalysisWrapper;
import com.fenvozo.stovesdkcore.utils.StoveLogger;
import com.naver.android.appstore.iap.NIAPHelper;
import com.naver.android.appstore.iap.Purchase;

/**
 * In-app purchase on the Naver store: item info, Stove order, Naver purchase, confirm, then consume.
 */
public class NaverIabFragment extends StoreIabFragment {
    private final String TAG = "NaverIabFragment";

    private NIAPHelper mHelper;
    private Purchase mPurchase;

    @Override
    protected void startSetup() {
        // The helper is built with the billing key stored by StoveShare and must exist before
        // launchPurchase or consume runs.
        mHelper = new NIAPHelper(getActivity(), StoveShare.getInAppBillingKey(getActivity()));
        mHelper.initialize(new NIAPHelper.OnNIAPInitializeFinishedListener() {
            @Override
            public void onInAppBillingInitFinished(NIAPHelper.Result result) {
                setupFinished(result.isSuccess(), result.toString());
            }
        });
    }

    @Override
    protected void launchPurchase() {
        mHelper.launchPurchaseFlow(getActivity(), marketItemID, RC_REQUEST, purchaseListener, orderId);
    }

    /** Step "06": the store's answer. */
    private NIAPHelper.OnIabPurchaseFinishedListener purchaseListener = new NIAPHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(NIAPHelper.Result result, Purchase purchase) {
            StoveLogger.d(TAG, "onIabPurchaseFinished() " + result);
            if (result.isSuccess()) {
                mPurchase = purchase;
                // Keeps the purchase for consume and passes Naver's order id and payment sequence
                // on.
                purchased(purchase.getOrderId(), purchase.getPaymentSeq());
            } else {
                // A failed answer ends the flow at step 06 as a market server error, carrying the
                // result text.
                fail("06", AnalysisWrapper.ResultCode.MarketServerError, 20000, result.toString());
            }
        }
    };

    @Override
    protected void consume() {
        // No listener is given, so the consume result is not reported.
        mHelper.consumeAsync(mPurchase, null);
    }
}
