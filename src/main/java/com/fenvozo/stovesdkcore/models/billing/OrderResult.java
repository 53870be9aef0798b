/*
 * Result whose nested context carries the order id; context stays null if never set, so check it
 * before reading the id.
 */
package com.fenvozo.stovesdkcore.models.billing;

import com.fenvozo.stovesdkcore.models.BaseResult;

public class OrderResult extends BaseResult {
    private OrderInfo context;

    public OrderInfo getContext() {
        return context;
    }

    public static class OrderInfo {
        private String orderID;

        public String getOrderID() {
            return orderID;
        }
    }
}
