/*
 * Runs a store purchase as a chain of callbacks, where each step starts the next only on success.
 * onCreate reads the request id and purchase message and calls the store's startSetup.
 * setupFinished then asks for item info, itemInfoListener asks for the order id, and orderListener
 * calls launchPurchase. The store calls purchased, which confirms the order, and confirmListener
 * consumes the item and ends the flow. At a server step, return code 90001 refreshes the access
 * token and repeats the same request; other failures go through fail, which notifies the game and
 * finishes. The steps share the inherited fields requestId, marketItemID, marketItemPrice and
 * orderId, set along the way.
 */
package com.fenvozo.stovesdk.fragment;

import android.os.Bundle;

import com.fenvozo.stovesdkcore.core.StoveCore;
import com.fenvozo.stovesdkcore.core.StoveCoreInterface;
import com.fenvozo.stovesdkcore.core.StoveNotifier;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.fragment.StoveCoreIabFragment;
import com.fenvozo.stovesdkcore.loader.LoadTask;
import com.fenvozo.stovesdkcore.models.PurchaseModel;
import com.fenvozo.stovesdkcore.models.billing.ConfirmOrderResult;
import com.fenvozo.stovesdkcore.models.billing.ItemInfoResult;
import com.fenvozo.stovesdkcore.models.billing.OrderResult;
import com.fenvozo.stovesdkcore.utils.AnalysisWrapper;
import com.fenvozo.stovesdkcore.utils.StoveToast;
import com.fenvozo.stovesdkcore.utils.StoveUtils;

/**
 * The purchase flow every store shares: item info, Stove order, the store's purchase, confirm,
 * then consume. A store's fragment sets up its billing, launches its purchase and consumes.
 */
public abstract class StoreIabFragment extends StoveCoreIabFragment {
    protected static final int RC_REQUEST = 10001;

    /** Sets up the store's billing and ends in setupFinished. */
    protected abstract void startSetup();

    /** The store's purchase of marketItemID with orderId as payload; it ends in purchased or fail. */
    protected abstract void launchPurchase();

    /** Consumes the purchased item in the store. */
    protected abstract void consume();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate runs first, before any field of the flow is set.
        super.onCreate(savedInstanceState);

        // Read before anything else, so every later notifyPurchase carries the caller's request
        // id.
        requestId = getActivity().getIntent().getStringExtra("palmple_requestid");
        // initPurchase gets the message before startSetup is called, so whatever it sets up exists
        // before the chain's first request.
        initPurchase(getActivity().getIntent().getStringExtra("palmple_message"));
        startSetup();
    }

    /**
     * Called by the store's setup. Success starts the item info step; failure ends the flow at
     * step "06" with StartBillingError, code 20000 and the store's result as the message.
     */
    protected void setupFinished(boolean success, String result) {
        if (success)
            getItemInfo(itemInfoListener);
        else
            fail("06", AnalysisWrapper.ResultCode.StartBillingError, 20000, result);
    }

    /** Step "03": the Stove item's market id and price. */
    private LoadTask.OnLoadListener<ItemInfoResult> itemInfoListener = new LoadTask.OnLoadListener<ItemInfoResult>() {
        @Override
        public void onLoadSuccess(ItemInfoResult entity) {
            // A null answer ends the flow with 40000 and a session error message.
            if (entity == null) {
                fail("03", AnalysisWrapper.ResultCode.ServerError, 40000, "Session Error. Check Platform Server.");
            } else if (entity.getReturn_code() == 90001) {
                refreshAndRetry("03", new Runnable() {
                    @Override
                    public void run() {
                        getItemInfo(itemInfoListener);
                    }
                });
            } else if (entity.getReturn_code() != 0) {
                fail("03", AnalysisWrapper.ResultCode.ServerError, entity.getReturn_code(), entity.getReturn_message());
            } else if (entity.getContext().getMarketItemID() == null) {
                fail("03", AnalysisWrapper.ResultCode.NotExistMarketItemId, 31111, "MarketItemId is null");
            } else {
                // Both values are kept for the store's launchPurchase, which runs once the order
                // id is known.
                marketItemID = entity.getContext().getMarketItemID();
                marketItemPrice = entity.getContext().getPrice();
                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "03"), AnalysisWrapper.ResultCode.Success);
                getOrderId(orderListener);
            }
        }

        @Override
        public void onLoadFail(int returnCode, String returnMessage) {
            // A transport failure is reported as NetworkError, with the loader's own code and
            // message passed on.
            fail("03", AnalysisWrapper.ResultCode.NetworkError, returnCode, returnMessage);
        }
    };

    /** Step "04": the Stove order id, sent to the store as the developer payload. */
    private LoadTask.OnLoadListener<OrderResult> orderListener = new LoadTask.OnLoadListener<OrderResult>() {
        @Override
        public void onLoadSuccess(OrderResult entity) {
            // A null order answer ends the flow with 40000 and "Network Error.".
            if (entity == null) {
                fail("04", AnalysisWrapper.ResultCode.ServerError, 40000, "Network Error.");
            } else if (entity.getReturn_code() == 90001) {
                refreshAndRetry("04", new Runnable() {
                    @Override
                    public void run() {
                        getOrderId(orderListener);
                    }
                });
            } else if (entity.getReturn_code() != 0) {
                fail("04", AnalysisWrapper.ResultCode.ServerError, entity.getReturn_code(), entity.getReturn_message());
            } else {
                // Stored before launchPurchase, because the store sends it as payload. Confirm,
                // restore removal and the success notice all use it too.
                orderId = entity.getContext().getOrderID();
                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "04"), AnalysisWrapper.ResultCode.Success);
                launchPurchase();
            }
        }

        @Override
        public void onLoadFail(int returnCode, String returnMessage) {
            fail("04", AnalysisWrapper.ResultCode.NetworkError, returnCode, returnMessage);
        }
    };

    /** Step "06" paid: the item is kept for restore until it is confirmed. */
    protected void purchased(String marketOrderId, String marketTokenId) {
        // Called by the store once payment succeeds, and reports step "06" as Success.
        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "06"), AnalysisWrapper.ResultCode.Success);
        // The restore record is written before confirming. It is removed only after a successful
        // confirm, so a failed or interrupted confirm leaves it in place.
        saveRestoreOrderInfo();
        confirmOrder(marketOrderId, marketTokenId, confirmListener);
    }

    /** Step "07": the order is confirmed, the item consumed and the game told. */
    private LoadTask.OnLoadListener<ConfirmOrderResult> confirmListener = new LoadTask.OnLoadListener<ConfirmOrderResult>() {
        @Override
        public void onLoadSuccess(ConfirmOrderResult result) {
            // Confirm failures go to failToConfirmOrder rather than fail. A null answer passes -1
            // and this fixed message, and the restore record saved in purchased stays.
            if (result == null) {
                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "07"), AnalysisWrapper.ResultCode.ServerError);
                failToConfirmOrder(-1, "confirmOrderResult is null");
            } else if (result.getReturn_code() == 90001) {
                refreshAndRetry("07", new Runnable() {
                    @Override
                    public void run() {
                        // Repeats the confirm with the same listener once the token refresh has
                        // succeeded.
                        confirmOrder(marketOrderId, marketTokenId, confirmListener);
                    }
                });
            } else if (result.getReturn_code() != 0) {
                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "07"), AnalysisWrapper.ResultCode.ServerError);
                failToConfirmOrder(result.getReturn_code(), result.getReturn_message());
            } else {
                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "07"), AnalysisWrapper.ResultCode.Success);
                // This order is kept on success. The item is consumed, the restore record for
                // orderId is dropped, the game gets code 0 with orderId, and the screen closes.
                consume();
                StoveShare.removePurchaseRestoreInfo(getActivity(), orderId);
                StoveNotifier.notifyPurchase(new PurchaseModel(requestId, 0, result.getReturn_message(), orderId));
                finish();
            }
        }

        @Override
        public void onLoadFail(int returnCode, String returnMessage) {
            // A transport failure during confirm is counted as NetworkError and, like the other
            // confirm failures, goes to failToConfirmOrder.
            AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "07"), AnalysisWrapper.ResultCode.NetworkError);
            failToConfirmOrder(returnCode, returnMessage);
        }
    };

    /**
     * Records step as AccessTokenInvalid, then refreshes. The retry runs only for code 0 with a
     * non-empty token; anything else fails that step with RefreshTokenServerError and 40000.
     */
    private void refreshAndRetry(final String step, final Runnable retry) {
        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", step), AnalysisWrapper.ResultCode.AccessTokenInvalid);
        StoveCore.refreshAccessToken(getActivity(), new StoveCoreInterface.OnRefreshAccessTokenCallback() {
            @Override
            public void onComplete(int returnCode, String returnMessage, String accessToken) {
                if (returnCode == 0 && !StoveUtils.isNull(accessToken))
                    retry.run();
                else
                    fail(step, AnalysisWrapper.ResultCode.RefreshTokenServerError, 40000, "Session Error. Check Platform Server.");
            }
        });
    }

    /**
     * Shows the developer toast and notifies the game with the failure code before recording the
     * step, then finishes. So the game learns of each failure once, just before the screen closes.
     */
    protected void fail(String step, AnalysisWrapper.ResultCode resultCode, int returnCode, String returnMessage) {
        StoveToast.showDevToast(getActivity(), "Purchase", returnCode, returnMessage);
        StoveNotifier.notifyPurchase(new PurchaseModel(requestId, returnCode, returnMessage));
        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", step), resultCode);
        finish();
    }
}
