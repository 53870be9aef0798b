/*
 * Base fragment for an in-app purchase. It turns a JSON parameter string into fields for the item,
 * the buyer's nickname and an optional gift recipient, then offers steps for subclasses to call:
 * item lookup, order creation, confirmation with the market's order and token ids, and saving
 * restore data. initPurchase has to run first, because the later steps read the itemId,
 * purchaseForm, rNo and isMultiCharacterGame it sets. Failures are reported through
 * StoveNotifier.notifyPurchase with requestId and an error code, and then the host activity is
 * finished.
 */
package com.fenvozo.stovesdkcore.fragment;

import android.support.v4.app.Fragment;

import com.fenvozo.stovesdkcore.core.StoveNotifier;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.loader.ConfirmOrderLoader;
import com.fenvozo.stovesdkcore.loader.ItemInfoLoader;
import com.fenvozo.stovesdkcore.loader.LoadManager;
import com.fenvozo.stovesdkcore.loader.LoadTask;
import com.fenvozo.stovesdkcore.loader.OrderLoader;
import com.fenvozo.stovesdkcore.models.OrderRestoreInfoEntity;
import com.fenvozo.stovesdkcore.models.PurchaseForm;
import com.fenvozo.stovesdkcore.models.PurchaseModel;
import com.fenvozo.stovesdkcore.models.billing.ConfirmOrderResult;
import com.fenvozo.stovesdkcore.models.billing.ItemInfoResult;
import com.fenvozo.stovesdkcore.models.billing.OrderInfoEntity;
import com.fenvozo.stovesdkcore.models.billing.OrderResult;
import com.fenvozo.stovesdkcore.utils.AnalysisWrapper;
import com.fenvozo.stovesdkcore.utils.StoveLogger;
import com.fenvozo.stovesdkcore.utils.StoveToast;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class StoveCoreIabFragment extends Fragment {
    private final String TAG = "StoveCoreIabFragment";

    protected String marketItemID; // 파라메터로 넘어 오는 아이템 정보
    protected String marketItemPrice; // 파라메터로 넘어 오는 아이템 정보
    protected String requestId; // 파라메터에 있는 request id
    /**
     * -1 means the value was not supplied, and initPurchase tests each value with > 0, so a 0 is
     * also treated as absent.
     */
    protected long nicknameNo = -1, sNicknameNo = -1, rNicknameNo = -1, rMemberNo = -1; // 파라메터로 넘어오는 정보(sNicknameNo - 보내는 사람(발신자), rNicknameNo - 받는 사람(수신자), rMemberNo - 선물 받는 사람(수신자))
    protected String itemId; // 조회할 아이템 Id

    /**
     * Holds rMemberNo for a Gift purchase and rNicknameNo for a GiftNick purchase, and stays -1
     * for a Self purchase.
     */
    protected long rNo = -1; // 거래 대상자의 Id
    protected PurchaseForm purchaseForm = PurchaseForm.Unknown; // 거래 형태

    /**
     * Passed to both OrderLoader and ConfirmOrderLoader.
     */
    protected boolean isMultiCharacterGame = false; // 멀티 캐릭터 게임인지 여부

    protected String orderId; // 발급받은 스토브 내 주문번호
    protected String marketOrderId; // 마켓 주문번호
    protected String marketTokenId; // 마켓 토큰번호

    /**
     * Checks run in a fixed order: the JSON parses, item_id is present, nickname_no matches the
     * account, and then the purchase form is picked from the recipient fields.
     */
    protected void initPurchase(String params) {
        StoveLogger.e(TAG, "initPurchase() " + params);

        JSONObject jsO = null;
        try {
            jsO = new JSONObject(params);
        } catch (JSONException e) {
            // Unparseable JSON reports 39002 and returns before any field has been changed.
            AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "03"), AnalysisWrapper.ResultCode.InvalidParams);
            StoveNotifier.notifyPurchase(new PurchaseModel(requestId, 39002, "Invalid Params."));
            getActivity().finish();
            return;
        }
        try {
            // getString throws when the key is missing, which leads to the 39002 "item_id is
            // null." notice.
            itemId = jsO.getString("item_id");
            StoveLogger.i(TAG, "itemId : " + itemId);
        } catch (JSONException e) {
            StoveLogger.e(TAG, "itemId is null");
            AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "03"), AnalysisWrapper.ResultCode.InvalidParams);
            StoveNotifier.notifyPurchase(new PurchaseModel(requestId, 39002, "item_id is null."));
            getActivity().finish();
        }

        // optLong returns the -1 default when the key is absent, and that default keeps the > 0
        // tests below false.
        nicknameNo = jsO.optLong("nickname_no", -1);
        rMemberNo = jsO.optLong("r_member_no", -1);
        sNicknameNo = jsO.optLong("s_nickname_no", -1);
        rNicknameNo = jsO.optLong("r_nickname_no", -1);

        // A positive nickname_no must equal the logged-in account's nickname number. With an
        // account nickname of 12, a nickname_no of 12 marks a multi-character game, while 13
        // reports a mismatch.
        if (nicknameNo > 0) {
            if (nicknameNo == Stove.getAccountInfo().getNicknameNo())
                isMultiCharacterGame = true;
            else {
                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code("07", "03"), AnalysisWrapper.ResultCode.InvalidParams);
                StoveToast.showDevToast(getActivity(), "Purchase", 39002, "Invalid Params _ nickname number is mismatch.");
                StoveNotifier.notifyPurchase(new PurchaseModel(requestId, 39002, "Invalid Params _ nickname number is mismatch."));
                getActivity().finish();
            }
        } else
            isMultiCharacterGame = false;

        // r_member_no takes precedence over r_nickname_no. If both are given, say 5 and 7, the
        // purchase is a Gift with rNo 5 and s_nickname_no is never compared.
        if (rMemberNo > 0) {
            StoveLogger.i(TAG, "Purchase Gift");
            purchaseForm = PurchaseForm.Gift;
            rNo = rMemberNo;
        } else if (rNicknameNo > 0) {
            StoveLogger.i(TAG, "Purchase GiftNick");
            purchaseForm = PurchaseForm.GiftNick;
            // For a gift addressed by nickname, the sender nickname, not nickname_no, must match
            // the account.
            if (sNicknameNo == Stove.getAccountInfo().getNicknameNo())
                isMultiCharacterGame = true;
            else {
                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Login.code("07", "03"), AnalysisWrapper.ResultCode.InvalidParams);
                StoveToast.showDevToast(getActivity(), "Purchase", 39002, "Invalid Params _ nickname number is mismatch.");
                StoveNotifier.notifyPurchase(new PurchaseModel(requestId, 39002, "Invalid Params _ nickname number is mismatch."));
                getActivity().finish();
            }
            rNo = rNicknameNo;
        } else {
            StoveLogger.i(TAG, "Purchase Self");
            purchaseForm = PurchaseForm.Self;
        }
    }

    /**
     * Sends the itemId parsed in initPurchase to an ItemInfoLoader through LoadManager, and the
     * result reaches the caller's listener.
     */
    protected void getItemInfo(LoadTask.OnLoadListener<ItemInfoResult> itemInfoListener) {
        LoadManager.startLoad(
                new ItemInfoLoader(
                        getActivity(),
                        itemId,
                        itemInfoListener));
    }

    /**
     * Sends marketItemID and marketItemPrice, which this class only reads, so the caller sets them
     * before this call.
     */
    protected void getOrderId(LoadTask.OnLoadListener<OrderResult> orderIdListener) {
        StoveLogger.d(TAG, "getOrderId()");
        LoadManager.startLoad(
                new OrderLoader(
                        getActivity(),
                        marketItemID,
                        marketItemPrice,
                        isMultiCharacterGame,
                        orderIdListener));

    }

    protected void confirmOrder(String marketOrderId, String marketTokenId, LoadTask.OnLoadListener<ConfirmOrderResult> confirmOrderListener) {
        StoveLogger.d(TAG, "confirmOrder()");

        // The market ids are stored before the member check, so they stay on the fragment even
        // when confirmation is refused.
        this.marketOrderId = marketOrderId;
        this.marketTokenId = marketTokenId;

        // Confirmation goes ahead only for a positive member number. Otherwise it reports code -1
        // together with the current orderId.
        if (Stove.getMemberNo() > 0) {
            new ConfirmOrderLoader(
                    getActivity(), getOrderInfo(marketOrderId, marketTokenId, orderId), isMultiCharacterGame, confirmOrderListener).execute();
        } else {
            StoveNotifier.notifyPurchase(new PurchaseModel(requestId, -1, "Confirm Order Fail. MemberNo is -1", orderId));
            getActivity().finish();
        }
    }

    /**
     * Combines the market ids and orderId with the purchaseForm and rNo chosen in initPurchase.
     */
    private OrderInfoEntity getOrderInfo(String marketOrderId, String marketTokenId, String orderId) {
        OrderInfoEntity orderInfoEntity = new OrderInfoEntity();

        orderInfoEntity.setMarketOrderId(marketOrderId);
        orderInfoEntity.setMarketTokenId(marketTokenId);
        orderInfoEntity.setOrderID(orderId);
        orderInfoEntity.setPurchaseForm(purchaseForm);
        orderInfoEntity.setrNo(rNo);
        return orderInfoEntity;
    }

    /**
     * Reports the error along with the orderId so that the order can be matched up, then closes
     * the activity.
     */
    protected void failToConfirmOrder(int errorCode, String message) {
        StoveNotifier.notifyPurchase(new PurchaseModel(requestId, errorCode, message, orderId));
        getActivity().finish();
    }

    /**
     * Copies the item, order, nickname and recipient numbers and the requestId into an
     * OrderRestoreInfoEntity and hands it to StoveShare after the remove call for the same
     * orderId.
     */
    protected void saveRestoreOrderInfo() {
        StoveShare.removePurchaseRestoreInfo(getActivity(), this.orderId);
        OrderRestoreInfoEntity restoreInfoEntity = new OrderRestoreInfoEntity();
        restoreInfoEntity.setMarketItemId(marketItemID);
        restoreInfoEntity.setOrderId(orderId);
        restoreInfoEntity.setNickNameNo(nicknameNo);
        restoreInfoEntity.setSenderNickNameNo(sNicknameNo);
        restoreInfoEntity.setReceiverMemberNo(rMemberNo);
        restoreInfoEntity.setReceiverNickNameNo(rNicknameNo);
        restoreInfoEntity.setRequestId(requestId);
        StoveShare.addPurchaseRestoreInfo(getActivity(), restoreInfoEntity);
    }

    protected void finish() {
        // getActivity returns null once the fragment is detached, so this check avoids a
        // NullPointerException.
        if (getActivity() != null)
            getActivity().finish();
    }
}
