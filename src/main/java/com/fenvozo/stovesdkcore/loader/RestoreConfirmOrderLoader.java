/*
 * Builds the platform request that confirms an order whose store payment was found again at
 * restore, and turns the platform's answer into RestoreConfirmOrderListener calls. The constructor
 * hands the URL, the result class and an adapted listener to PlatformLoader, then keeps the order
 * values, which entity() adds to the base request body later. The adapter reports three cases
 * through onFail: a null result, a non-zero return_code and a load failure. Each of these calls
 * carries a reason that names the order.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.core.StoveCore;
import com.fenvozo.stovesdkcore.models.BaseResult;
import com.google.gson.JsonObject;

/**
 * Confirms an order whose store payment was found again at restore: the store's payment sequence
 * closes the platform order. The answer (as JSON, with its message) or the failure goes to the
 * listener on the main thread.
 */
public class RestoreConfirmOrderLoader extends PlatformLoader<BaseResult> {
    private String orderId;
    private String paymentSeq;
    private String base64PublicKey;
    private long nickNameNo, receiverMemberNo, senderNickNameNo, receiverNickNameNo;

    public RestoreConfirmOrderLoader(Context context, String _order_id, String _payment_seq, String _base64_public_key, long _nickname_no,
                                     long _receiver_member_no, long _sender_nickname_no, long _receiver_nickname_no,
                                     StoveCore.RestoreConfirmOrderListener listener) {
        // listen has to be static because the super call runs before any field is set, so the
        // adapter captures the order id and the listener as parameters instead of reading fields.
        super(context, StoveURL.STOVE_SERVER_API_BILLING_RESTORE_CONFIRM_ORDER, BaseResult.class, true, listen(_order_id, listener));

        orderId = _order_id;
        paymentSeq = _payment_seq;
        base64PublicKey = _base64_public_key;
        nickNameNo = _nickname_no;
        receiverMemberNo = _receiver_member_no;
        senderNickNameNo = _sender_nickname_no;
        receiverNickNameNo = _receiver_nickname_no;
    }

    private static OnLoadListener<BaseResult> listen(final String orderId, final StoveCore.RestoreConfirmOrderListener listener) {
        // The reason is built once per loader and goes with every onFail; for example, order "A1"
        // gives "Restore confirm order A1".
        final String reason = "Restore confirm order " + orderId;
        return new OnLoadListener<BaseResult>() {
            @Override
            public void onLoadSuccess(BaseResult result) {
                // A null result is turned into code 40000. A return_code of 0 counts as success
                // and passes the whole result, serialized to JSON by toString, together with its
                // message.
                if (result == null)
                    listener.onFail(40000, "Server Error.", reason);
                else if (result.getReturn_code() == 0)
                    listener.onSuccess(result.toString(), result.getReturn_message());
                else
                    listener.onFail(result.getReturn_code(), result.getReturn_message(), reason);
            }

            @Override
            public void onLoadFail(int return_code, String return_message) {
                listener.onFail(return_code, return_message, reason);
            }
        };
    }

    @Override
    protected JsonObject entity() {
        JsonObject entity = super.entity();
        // Starts from PlatformLoader's base body and adds seven keys. The public key goes under
        // in_app_billing_key, and the four nickname and member numbers are written as JSON
        // numbers.
        entity.addProperty("order_id", orderId);
        entity.addProperty("payment_seq", paymentSeq);
        entity.addProperty("in_app_billing_key", base64PublicKey);
        entity.addProperty("nickname_no", nickNameNo);
        entity.addProperty("receiver_member_no", receiverMemberNo);
        entity.addProperty("sender_nickname_no", senderNickNameNo);
        entity.addProperty("receiver_nickname_no", receiverNickNameNo);
        return entity;
    }
}
