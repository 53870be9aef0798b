/*
 * Drives one in-app purchase through the T store billing plugin, from the item lookup to the
 * server-side order confirmation. onCreate reads the request from the hosting activity's intent
 * and starts a chain of asynchronous steps: item info, then an order id, then the payment request
 * through IapPlugin, then confirmOrder with the market's transaction id and receipt. Each step's
 * listener either starts the next step or reports a PurchaseModel through StoveNotifier, sends an
 * analytics result and ends the screen. The steps share the inherited fields requestId,
 * marketItemID and orderId, so they must run in this order. A 90001 reply at any server step
 * refreshes the access token and repeats that step.
 */
package com.fenvozo.stovesdkcore.fragment;

import android.os.Bundle;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.fenvozo.stovesdkcore.core.StoveCore;
import com.fenvozo.stovesdkcore.core.StoveCoreInterface;
import com.fenvozo.stovesdkcore.core.StoveNotifier;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.iab.tstore.ParamsBuilder;
import com.fenvozo.stovesdkcore.iab.tstore.Response;
import com.fenvozo.stovesdkcore.loader.LoadTask;
import com.fenvozo.stovesdkcore.models.OrderRestoreInfoEntity;
import com.fenvozo.stovesdkcore.models.PurchaseModel;
import com.fenvozo.stovesdkcore.models.billing.ConfirmOrderResult;
import com.fenvozo.stovesdkcore.models.billing.ItemInfoResult;
import com.fenvozo.stovesdkcore.models.billing.OrderResult;
import com.fenvozo.stovesdkcore.models.online.OnlineSetting;
import com.fenvozo.stovesdkcore.utils.AnalysisWrapper;
import com.fenvozo.stovesdkcore.utils.StoveGson;
import com.fenvozo.stovesdkcore.utils.StoveLogger;
import com.fenvozo.stovesdkcore.utils.StoveToast;
import com.fenvozo.stovesdkcore.utils.StoveUtils;

/**
 * 인앱 결제 TStore
 *
 */
public class TStoreIabFragment extends StoveCoreIabFragment {
    /**
     * Log tag for every StoveLogger call in this class.
     */
    private final String TAG = "TStoreIabFragment";

    /**
     * Billing plugin created in onCreate for the launching zone; requestPayment uses it, and
     * onDestroy exits and clears it.
     */
    private IapPlugin mPlugin;
    /**
     * Id read from the plugin's reply bundle under "req.id". It is only stored here and is
     * separate from the inherited requestId that every PurchaseModel carries.
     */
    private String mRequestId;

    /**
     * Reads "palmple_requestid" and "palmple_message" from the activity intent and hands the
     * message to initPurchase before creating the plugin, so the shared purchase fields are set
     * before getItemInfo fires the first request. Without an intent the purchase is reported as
     * failed with 31108 and the screen closes at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity().getIntent() != null) {
            requestId = getActivity().getIntent().getStringExtra("palmple_requestid");
            String msg = getActivity().getIntent().getStringExtra("palmple_message");
            initPurchase(msg);


            // A launching zone of exactly "live" selects the plugin's "release" environment; any
            // other zone selects "development".
            String zone = OnlineSetting.getInstance().getLaunchingZone();
            String environment = zone.equals("live") ? "release" : "development";
            // The plugin is bound to the hosting activity and stays open until onDestroy exits it.
            mPlugin = IapPlugin.getPlugin(getActivity(), environment);

            // First asynchronous step; itemInfoListener decides whether the flow continues to
            // getOrderId.
            getItemInfo(itemInfoListener);
        } else {
            // The intent was not read on this path, so requestId is whatever the shared field
            // already held.
            StoveNotifier.notifyPurchase(new PurchaseModel(requestId, 31108,
                "TStore Intent is null."));
            AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "03"), AnalysisWrapper.ResultCode.UnknownException);
            finish();
        }
    }

    /**
     * Handles the item lookup. Return code 0 with a market item id moves on to the order step.
     * Code 0 without an id, any other server code, or a null body ends the purchase with a
     * reported error. Every outcome is reported under the funnel pair "07","03".
     */
    private LoadTask.OnLoadListener<ItemInfoResult> itemInfoListener = new LoadTask.OnLoadListener<ItemInfoResult>() {
        @Override
        public void onLoadSuccess(ItemInfoResult entity) {
            if (entity != null) {
                int returnCode = entity.getReturn_code();
                String returnMessage = entity.getReturn_message();

                // marketItemPrice is stored, but only marketItemID is checked before continuing.
                if (returnCode == 0) {
                    marketItemID = entity.getContext().getMarketItemID();
                    marketItemPrice = entity.getContext().getPrice();

                    // Without a market item id, makeRequest would have no product_id to send, so
                    // the flow stops here with 31111.
                    if (marketItemID == null) {
                        StoveToast.showDevToast(getActivity(), "Purchase", 31111,
                            "MarketItemId is null");
                        StoveNotifier.notifyPurchase(new PurchaseModel(requestId, 31111,
                            "MarketItemId is null"));
                        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "03"), AnalysisWrapper.ResultCode.NotExistMarketItemId);
                        finish();
                    } else {
                        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "03"), AnalysisWrapper.ResultCode.Success);

                        getOrderId(onOrderLoadListener);

                    }
                } else if (returnCode == 90001) {
                    // 90001 is reported as an invalid access token. The token is refreshed and the
                    // same lookup is retried with this listener, so a repeated 90001 leads to
                    // another refresh.
                    AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "03"), AnalysisWrapper.ResultCode.AccessTokenInvalid);

                    StoveCore.refreshAccessToken(getActivity(), new StoveCoreInterface.OnRefreshAccessTokenCallback() {
                        @Override
                        public void onComplete(int returnCode, String returnMessage, String accessToken) {
                            if (returnCode == 0 && !StoveUtils.isNull(accessToken)) {
                                getItemInfo(itemInfoListener);
                            } else {
                                StoveToast.showDevToast(getActivity(), "Purchase", 40000,
                                    "Session Error. Check Platform Server.");
                                StoveNotifier.notifyPurchase(new PurchaseModel(requestId, 40000,
                                    "Session Error. Check Platform Server.", orderId));
                                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "03"), AnalysisWrapper.ResultCode.RefreshTokenServerError);
                                finish();
                            }
                        }
                    });
                } else {
                    // Any other server code is passed to the caller unchanged as the purchase
                    // result code.
                    StoveToast.showDevToast(getActivity(), "Purchase", returnCode, returnMessage);
                    StoveNotifier.notifyPurchase(new PurchaseModel(requestId, returnCode, returnMessage));
                    AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "03"), AnalysisWrapper.ResultCode.ServerError);
                    finish();
                }
            } else {
                // A null body is reported as a session error with 40000, the same code used when a
                // token refresh fails.
                StoveToast.showDevToast(getActivity(), "Purchase", 40000,
                    "Session Error. Check Platform Server.");
                StoveNotifier.notifyPurchase(new PurchaseModel(requestId, 40000,
                    "Session Error. Check Platform Server."));
                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "03"), AnalysisWrapper.ResultCode.ServerError);
                finish();
            }
        }

        // Transport failure. The loader's own code and message reach the caller, and analytics
        // records NetworkError.
        @Override
        public void onLoadFail(int returnCode, String returnMessage) {
            StoveToast.showDevToast(getActivity(), "Purchase", returnCode, returnMessage);
            StoveNotifier.notifyPurchase(new PurchaseModel(requestId, returnCode, returnMessage));
            AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "03"), AnalysisWrapper.ResultCode.NetworkError);
            finish();
        }
    };

    /**
     * Handles order creation under the funnel pair "07","04". It uses the same three-way split as
     * the item step: success, token refresh and retry, or a reported failure.
     */
    private LoadTask.OnLoadListener<OrderResult> onOrderLoadListener = new LoadTask.OnLoadListener<OrderResult>() {
        @Override
        public void onLoadSuccess(OrderResult entity) {
            if (entity != null) {
                int returnCode = entity.getReturn_code();
                String returnMessage = entity.getReturn_message();

                if (returnCode == 0) {
                    // orderId becomes the "tid" in makeRequest and the key of the saved restore
                    // record, so it must be set before requestPayment runs.
                    orderId = entity.getContext().getOrderID();

                    AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "04"), AnalysisWrapper.ResultCode.Success);

                    // The boolean result is not read; success or failure of the payment arrives
                    // through the plugin callback instead.
                    requestPayment();
                } else if (returnCode == 90001) {
                    AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "04"), AnalysisWrapper.ResultCode.AccessTokenInvalid);

                    StoveCore.refreshAccessToken(getActivity(), new StoveCoreInterface.OnRefreshAccessTokenCallback() {
                        @Override
                        public void onComplete(int returnCode, String returnMessage, String accessToken) {
                            if (returnCode == 0 && !StoveUtils.isNull(accessToken)) {
                                getOrderId(onOrderLoadListener);
                            } else {
                                StoveToast.showDevToast(getActivity(), "Purchase", 40000,
                                    "Session Error. Check Platform Server.");
                                StoveNotifier.notifyPurchase(new PurchaseModel(requestId, 40000,
                                    "Session Error. Check Platform Server.", orderId));
                                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "04"), AnalysisWrapper.ResultCode.RefreshTokenServerError);
                                finish();
                            }
                        }
                    });
                } else {
                    StoveToast.showDevToast(getActivity(), "Purchase", returnCode, returnMessage);
                    StoveNotifier.notifyPurchase(new PurchaseModel(requestId, returnCode, returnMessage));
                    AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "04"), AnalysisWrapper.ResultCode.ServerError);
                    finish();
                }
            } else {
                // Unlike the item step, a null order body is reported to the caller as "Network
                // Error.", while analytics still records ServerError.
                StoveToast.showDevToast(getActivity(), "Purchase", 40000, "Network Error.");
                StoveNotifier.notifyPurchase(new PurchaseModel(requestId, 40000,
                    "Network Error."));
                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "04"), AnalysisWrapper.ResultCode.ServerError);
                finish();
            }
        }

        // Transport failure at the order step, handled like the item step's onLoadFail but
        // recorded under "07","04".
        @Override
        public void onLoadFail(int returnCode, String returnMessage) {
            StoveToast.showDevToast(getActivity(), "Purchase", returnCode, returnMessage);
            StoveNotifier.notifyPurchase(new PurchaseModel(requestId, returnCode, returnMessage));
            AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "04"), AnalysisWrapper.ResultCode.NetworkError);
            finish();
        }
    };

    /**
     * Builds the request string, hands it to the plugin with a callback, and returns true only
     * when the plugin's reply bundle has a non-empty "req.id". The callback does the real work: it
     * saves a restore record, confirms the order with the server and reports the final result.
     */
    private boolean requestPayment() {
        boolean result = false;

        String parameter = makeRequest();

        StoveLogger.d(TAG, parameter);

        // sendPaymentRequest returns a bundle straight away; onResponse or onError runs later with
        // the market's answer.
        Bundle req = mPlugin.sendPaymentRequest(parameter, new IapPlugin.RequestCallback() {
            @Override
            public void onResponse(IapResponse data) {

                StoveLogger.e(TAG,"@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
                // An absent reply, or one with zero content length, is handled like an unparsable
                // one. The restore record for orderId is removed and 20000 is reported.
                if (data != null && data.getContentLength() > 0L) {
                    // The reply body is JSON. result.code, result.message, result.txid and
                    // result.receipt are read from the parsed Response.
                    Response response = StoveGson.gson.fromJson(data.getContentToString(), Response.class);
                    if (response == null) {
                        StoveLogger.d(TAG, "onResponse() invalid response data");
                        // response invalid.
                        StoveToast.showToast(getActivity(), "onResponse() invalid response data");
                        StoveShare.removePurchaseRestoreInfo(getActivity(), orderId);
                        StoveNotifier.notifyPurchase(new PurchaseModel(requestId,
                            20000,
                            "onResponse() invalid response data"));
                        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "06"), AnalysisWrapper.ResultCode.StartBillingError);
                        finish();
                    } else if (response.result.code.equals("0000")) {
                        StoveLogger.d(TAG, "Success to purchase. TStore Side. Starting OrderConfirm to StoveSide.");
                        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "06"), AnalysisWrapper.ResultCode.Success);

                        // The record copies the item, order, sender and receiver ids and the
                        // caller's requestId from the shared fields.
                        OrderRestoreInfoEntity restoreInfoEntity = new OrderRestoreInfoEntity();
                        restoreInfoEntity.setMarketItemId(marketItemID);
                        restoreInfoEntity.setOrderId(orderId);
                        restoreInfoEntity.setNickNameNo(nicknameNo);
                        restoreInfoEntity.setSenderNickNameNo(sNicknameNo);
                        restoreInfoEntity.setReceiverMemberNo(rMemberNo);
                        restoreInfoEntity.setReceiverNickNameNo(rNicknameNo);
                        restoreInfoEntity.setRequestId(requestId);

                        // The record is stored before confirmOrder is sent, and this file removes
                        // it only after the server returns 0. A payment accepted by the market but
                        // not confirmed therefore leaves its record in StoveShare, keyed by
                        // orderId.
                        StoveShare.addPurchaseRestoreInfo(getActivity(), restoreInfoEntity);

                        // 구매처리가 완료 되었으므로 confirm 으로 주문상태를 변경한다.
                        confirmOrder(response.result.txid, response.result.receipt, new LoadTask.OnLoadListener<ConfirmOrderResult>() {
                            @Override
                            public void onLoadSuccess(ConfirmOrderResult confirmOrderResult) {
                                // Confirmation outcomes are reported under the funnel pair
                                // "07","07". Code 0 completes the purchase, 90001 refreshes the
                                // token, and anything else goes to failToConfirmOrder with the
                                // server's code and message.
                                if (confirmOrderResult != null) {
                                    int returnCode = confirmOrderResult.getReturn_code();
                                    String returnMessage = confirmOrderResult.getReturn_message();

                                    if (returnCode == 0) {
                                        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "07"), AnalysisWrapper.ResultCode.Success);

                                        // 구매 기록 데이터 삭제
                                        StoveShare.removePurchaseRestoreInfo(getActivity(), orderId);

                                        // Success is reported with the orderId attached, after the
                                        // restore record is gone.
                                        StoveNotifier.notifyPurchase(new PurchaseModel(requestId, returnCode, returnMessage, orderId));

                                        // getActivity() can return null once the fragment is
                                        // detached, hence the check before ending the activity.
                                        if (getActivity() != null) {
                                            getActivity().finish();
                                        }

                                    } else if (returnCode == 90001) {
                                        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "07"), AnalysisWrapper.ResultCode.AccessTokenInvalid);

                                        // After a refresh, the confirmation is retried once. The
                                        // inner listener has no 90001 branch, so a second token
                                        // error goes to failToConfirmOrder like any other code.
                                        StoveCore.refreshAccessToken(getActivity(), new StoveCoreInterface.OnRefreshAccessTokenCallback() {
                                            @Override
                                            public void onComplete(int returnCode, String returnMessage, String accessToken) {
                                                if (returnCode == 0 && !StoveUtils.isNull(accessToken)) {
                                                    confirmOrder(marketOrderId, marketTokenId, new LoadTask.OnLoadListener<ConfirmOrderResult>() {
                                                        @Override
                                                        public void onLoadSuccess(ConfirmOrderResult confirmOrderResult) {
                                                            if (confirmOrderResult != null) {
                                                                int returnCode = confirmOrderResult.getReturn_code();
                                                                String returnMessage = confirmOrderResult.getReturn_message();

                                                                // Same success handling as the first attempt, except
                                                                // that analytics is sent after the notification
                                                                // instead of before.
                                                                if (returnCode == 0) {
                                                                    // 구매 기록 데이터 삭제
                                                                    StoveShare.removePurchaseRestoreInfo(getActivity(), orderId);

                                                                    StoveNotifier.notifyPurchase(new PurchaseModel(requestId, returnCode, returnMessage, orderId));

                                                                    AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "07"), AnalysisWrapper.ResultCode.Success);

                                                                    if (getActivity() != null) {
                                                                        getActivity().finish();
                                                                    }

                                                                } else {
                                                                    AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "07"), AnalysisWrapper.ResultCode.ServerError);
                                                                    failToConfirmOrder(returnCode, returnMessage);
                                                                }
                                                            } else {
                                                                // 실패시 Send Server Error
                                                                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "07"), AnalysisWrapper.ResultCode.ServerError);
                                                                // A null confirmation body is passed on as code -1.
                                                                failToConfirmOrder(-1,
                                                                    "confirmOrderResult is null");
                                                            }
                                                        }

                                                        @Override
                                                        public void onLoadFail(int returnCode, String returnMessage) {
                                                            // 실패시 Send Network Error
                                                            AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "07"), AnalysisWrapper.ResultCode.NetworkError);
                                                            // Transport failure on the retried confirmation,
                                                            // recorded as NetworkError before
                                                            // failToConfirmOrder.
                                                            failToConfirmOrder(returnCode, returnMessage);
                                                        }
                                                    });
                                                } else {
                                                    // A failed refresh during confirmation reports 40000
                                                    // to the caller with the orderId attached.
                                                    AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "07"), AnalysisWrapper.ResultCode.RefreshTokenServerError);

                                                    StoveToast.showDevToast(getActivity(), "Purchase", 40000,
                                                        "Session Error. Check Platform Server.");
                                                    StoveNotifier.notifyPurchase(new PurchaseModel(requestId, 40000,
                                                        "Session Error. Check Platform Server.", orderId));
                                                }
                                            }
                                        });
                                    } else {
                                        // 실패시 Send Server Error
                                        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "07"), AnalysisWrapper.ResultCode.ServerError);
                                        // Any other confirmation code on the first attempt is
                                        // recorded as ServerError and handed to
                                        // failToConfirmOrder.
                                        failToConfirmOrder(returnCode, returnMessage);
                                    }
                                } else {
                                    // 실패시 Send Server Error
                                    AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "07"), AnalysisWrapper.ResultCode.ServerError);
                                    // As on the retry, a null body becomes code -1.
                                    failToConfirmOrder(-1,
                                        "confirmOrderResult is null");
                                }
                            }

                            @Override
                            public void onLoadFail(int returnCode, String returnMessage) {
                                // 실패시 Send Network Error
                                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "07"), AnalysisWrapper.ResultCode.NetworkError);
                                // Transport failure on the first confirmation attempt.
                                failToConfirmOrder(returnCode, returnMessage);
                            }
                        });
                    } else if (response.result.code.equals("9100")) {
                        // "9100" is handled as a user cancellation. The caller gets 31105 with the
                        // market's message, and analytics uses the pair "07","05", which appears
                        // nowhere else in this file.
                        StoveLogger.d(TAG, "Failed to request to purchase a item #0");

                        StoveNotifier.notifyPurchase(new PurchaseModel(requestId,
                            31105,
                            response.result.message));
                        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "05"), AnalysisWrapper.ResultCode.UserCanceled);
                        finish();
                    } else {
                        StoveLogger.d(TAG, "Failed to request to purchase a item #1");
                        // Any other market code is converted with Integer.parseInt, so a code such
                        // as "0100" reaches the caller as 100.
                        StoveNotifier.notifyPurchase(new PurchaseModel(requestId,
                            Integer.parseInt(response.result.code),
                            response.result.message));
                        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "06"), AnalysisWrapper.ResultCode.MarketServerError);
                        finish();
                    }
                } else {
                    // Reached when data is null or its content length is zero.
                    StoveLogger.d(TAG, "onResponse() response data is null");
                    // response invalid.
                    StoveToast.showToast(getActivity(), "onResponse() response data is null");
                    StoveShare.removePurchaseRestoreInfo(getActivity(), orderId);
                    StoveNotifier.notifyPurchase(new PurchaseModel(requestId,
                        20000,
                        "onResponse() response data is null"));
                    AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "06"), AnalysisWrapper.ResultCode.StartBillingError);
                    finish();
                }
            }

            // Plugin-level error. errcode is parsed as an integer for the caller, like other
            // market codes, and analytics records MarketServerError.
            @Override
            public void onError(String reqid, String errcode, String errmsg) {
                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "06"), AnalysisWrapper.ResultCode.MarketServerError);
                StoveLogger.d(TAG, "Failed to request to purchase a item #2");
                // The plugin's reqid is not used; the reported PurchaseModel carries the caller's
                // requestId.
                StoveNotifier.notifyPurchase(new PurchaseModel(requestId,
                    Integer.parseInt(errcode),
                    errmsg));
                finish();
            }
        });

        // A null bundle, or a missing or empty "req.id", leaves result false. When the bundle
        // exists, mRequestId keeps whatever getString returned, even null or empty.
        if (req != null) {
            mRequestId = req.getString("req.id");

            if (mRequestId != null && mRequestId.length() != 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Produces the payment parameter string from three pairs: the game's market id, the item id
     * from the item step and the orderId from the order step. Both earlier steps must have
     * succeeded first.
     */
    private String makeRequest() {
        ParamsBuilder builder = new ParamsBuilder();
        builder.put("appid", OnlineSetting.getInstance().getMarketGameId())
            .put("product_id", marketItemID)
            .put("tid", orderId);

        return builder.build();
    }

    /**
     * Exits the plugin before the superclass teardown and clears the field, so a repeated destroy
     * does not exit it twice.
     */
    @Override
    public void onDestroy() {
        if (mPlugin != null) {
            mPlugin.exit();
            mPlugin = null;
        }
        super.onDestroy();
    }
}
