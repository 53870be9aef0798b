/*
 * Mutable bean with a getter and setter for each field, filled one field at a time before use.
 * Gson writes fields under their own names, so renaming any of them, rNo included, changes the
 * JSON keys that are sent.
 */
package com.fenvozo.stovesdkcore.models.billing;

import com.fenvozo.stovesdkcore.models.PurchaseForm;

/**
 * The store's proof of a purchase for the confirm request. rNo is the receiver, -1 for oneself.
 */
public class OrderInfoEntity {
    private String marketOrderId;
    private String marketTokenId;
    private String orderID;
    /**
     * Stores the PurchaseForm by reference, so later changes to that form show through here.
     */
    private PurchaseForm purchaseForm;
    /**
     * Primitive long, so an unset receiver reads 0, not the -1 that means oneself.
     */
    private long rNo;

    public String getMarketOrderId() {
        return marketOrderId;
    }

    public String getMarketTokenId() {
        return marketTokenId;
    }

    public String getOrderID() {
        return orderID;
    }

    public PurchaseForm getPurchaseForm() {
        return purchaseForm;
    }

    public long getrNo() {
        return rNo;
    }

    public void setMarketOrderId(String marketOrderId) {
        this.marketOrderId = marketOrderId;
    }

    public void setMarketTokenId(String marketTokenId) {
        this.marketTokenId = marketTokenId;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public void setPurchaseForm(PurchaseForm purchaseForm) {
        this.purchaseForm = purchaseForm;
    }

    public void setrNo(long rNo) {
        this.rNo = rNo;
    }
}
