package com.fenvozo.stovesdk.fragment;

import android.content.Intent;
import android.os.Bundle;

import com.fenvozo.stovesdkcore.StoveConfig;
import com.fenvozo.stovesdkcore.core.StoveCore;
import com.fenvozo.stovesdkcore.core.StoveCoreInterface;
import com.fenvozo.stovesdkcore.core.StoveNotifier;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.fragment.StoveCoreIabFragment;
import com.fenvozo.stovesdkcore.iab.google.IabHelper;
import com.fenvozo.stovesdkcore.iab.google.IabResult;
import com.fenvozo.stovesdkcore.iab.google.Purchase;
import com.fenvozo.stovesdkcore.loader.LoadTask;
import com.fenvozo.stovesdkcore.models.PurchaseModel;
import com.fenvozo.stovesdkcore.models.billing.ConfirmOrderResult;
import com.fenvozo.stovesdkcore.models.billing.ItemInfoResult;
import com.fenvozo.stovesdkcore.models.billing.OrderResult;
import com.fenvozo.stovesdkcore.utils.AnalysisWrapper;
import com.fenvozo.stovesdkcore.utils.StoveLogger;
import com.fenvozo.stovesdkcore.utils.StoveToast;
import com.fenvozo.stovesdkcore.utils.StoveUtils;

/**
 * In-app purchase on Google Play: item info, Stove order, Play purchase, confirm, then consume.
 */
public class GooglePlayIabFragment extends StoveCoreIabFragment {
    private final String TAG = "GooglePlayIabFragment";
    private static final int RC_REQUEST = 10001;

    private IabHelper mHelper;
    private Purchase mPurchase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestId = getActivity().getIntent().getStringExtra("palmple_requestid");
        initPurchase(getActivity().getIntent().getStringExtra("palmple_message"));

        mHelper = new IabHelper(getActivity(), StoveShare.getInAppBillingKey(getActivity()));
        mHelper.enableDebugLogging(StoveConfig.STOVE_FLAG_SHOW_LOG);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess())
                    getItemInfo(itemInfoListener);
                else
                    fail("06", AnalysisWrapper.ResultCode.StartBillingError, 20000, result.toString());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /** Step "03": the Stove item's market id and price. */
    private LoadTask.OnLoadListener<ItemInfoResult> itemInfoListener = new LoadTask.OnLoadListener<ItemInfoResult>() {
        @Override
        public void onLoadSuccess(ItemInfoResult entity) {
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
                marketItemID = entity.getContext().getMarketItemID();
                marketItemPrice = entity.getContext().getPrice();
                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "03"), AnalysisWrapper.ResultCode.Success);
                getOrderId(orderListener);
            }
        }

        @Override
        public void onLoadFail(int returnCode, String returnMessage) {
            fail("03", AnalysisWrapper.ResultCode.NetworkError, returnCode, returnMessage);
        }
    };

    /** Step "04": the Stove order id, sent to the store as the developer payload. */
    private LoadTask.OnLoadListener<OrderResult> orderListener = new LoadTask.OnLoadListener<OrderResult>() {
        @Override
        public void onLoadSuccess(OrderResult entity) {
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
                orderId = entity.getContext().getOrderID();
                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "04"), AnalysisWrapper.ResultCode.Success);
                mHelper.launchPurchaseFlow(getActivity(), marketItemID, RC_REQUEST, purchaseListener, orderId);
            }
        }

        @Override
        public void onLoadFail(int returnCode, String returnMessage) {
            fail("04", AnalysisWrapper.ResultCode.NetworkError, returnCode, returnMessage);
        }
    };

    /** Steps "05"/"06": the store's answer. A paid item is kept for restore until it is confirmed. */
    private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            StoveLogger.d(TAG, "onIabPurchaseFinished() " + result);
            if (result.isSuccess()) {
                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "06"), AnalysisWrapper.ResultCode.Success);
                mPurchase = purchase;
                saveRestoreOrderInfo();
                confirmOrder(purchase.getOrderId(), purchase.getToken(), confirmListener);
            } else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED
                    || result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                fail("05", AnalysisWrapper.ResultCode.UserCanceled, 31105, result.toString());
            } else {
                fail("06", AnalysisWrapper.ResultCode.MarketServerError, result.getResponse(), result.toString());
            }
        }
    };

    /** Step "07": the order is confirmed, the item consumed and the game told. */
    private LoadTask.OnLoadListener<ConfirmOrderResult> confirmListener = new LoadTask.OnLoadListener<ConfirmOrderResult>() {
        @Override
        public void onLoadSuccess(ConfirmOrderResult result) {
            if (result == null) {
                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "07"), AnalysisWrapper.ResultCode.ServerError);
                failToConfirmOrder(-1, "confirmOrderResult is null");
            } else if (result.getReturn_code() == 90001) {
                refreshAndRetry("07", new Runnable() {
                    @Override
                    public void run() {
                        confirmOrder(marketOrderId, marketTokenId, confirmListener);
                    }
                });
            } else if (result.getReturn_code() != 0) {
                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "07"), AnalysisWrapper.ResultCode.ServerError);
                failToConfirmOrder(result.getReturn_code(), result.getReturn_message());
            } else {
                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "07"), AnalysisWrapper.ResultCode.Success);
                mHelper.consumeAsync(mPurchase, null);
                StoveShare.removePurchaseRestoreInfo(getActivity(), orderId);
                StoveNotifier.notifyPurchase(new PurchaseModel(requestId, 0, result.getReturn_message(), orderId));
                finish();
            }
        }

        @Override
        public void onLoadFail(int returnCode, String returnMessage) {
            AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "07"), AnalysisWrapper.ResultCode.NetworkError);
            failToConfirmOrder(returnCode, returnMessage);
        }
    };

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

    private void fail(String step, AnalysisWrapper.ResultCode resultCode, int returnCode, String returnMessage) {
        StoveToast.showDevToast(getActivity(), "Purchase", returnCode, returnMessage);
        StoveNotifier.notifyPurchase(new PurchaseModel(requestId, returnCode, returnMessage));
        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", step), resultCode);
        finish();
    }
}
