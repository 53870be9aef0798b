/*
 * Stores what is needed to confirm a paid store purchase later: the store item and transaction
 * ids, the platform order id, the purchase log number and the same four nickname and receiver
 * numbers that RestoreConfirmOrderLoader takes. Most fields have both a getter and a setter, but
 * two of them are one-sided: purchasedLogNo can only be read and requestId can only be set.
 */
package com.fenvozo.stovesdkcore.models;

/**
 * A purchase paid in the store but not yet confirmed by the platform, kept by StoveShare.
 */
public class OrderRestoreInfoEntity {
    private String marketItemId;
    private String orderId;
    private String transactionId;
    /**
     * There is no setter for this field, so a new instance keeps 0 here unless it is filled by
     * deserialization.
     */
    private long purchasedLogNo;
    private long nickNameNo;
    private long senderNickNameNo;
    private long receiverMemberNo;
    private long receiverNickNameNo;
    /**
     * This field can only be set, and no getter in this class reads it.
     */
    private String requestId;

    public String getMarketItemId() {
        return marketItemId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public long getPurchasedLogNo() {
        return purchasedLogNo;
    }

    public long getNickNameNo() {
        return nickNameNo;
    }

    public long getSenderNickNameNo() {
        return senderNickNameNo;
    }

    public long getReceiverMemberNo() {
        return receiverMemberNo;
    }

    public long getReceiverNickNameNo() {
        return receiverNickNameNo;
    }

    public void setMarketItemId(String marketItemId) {
        this.marketItemId = marketItemId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setNickNameNo(long nickNameNo) {
        this.nickNameNo = nickNameNo;
    }

    public void setSenderNickNameNo(long senderNickNameNo) {
        this.senderNickNameNo = senderNickNameNo;
    }

    public void setReceiverMemberNo(long receiverMemberNo) {
        this.receiverMemberNo = receiverMemberNo;
    }

    public void setReceiverNickNameNo(long receiverNickNameNo) {
        this.receiverNickNameNo = receiverNickNameNo;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
