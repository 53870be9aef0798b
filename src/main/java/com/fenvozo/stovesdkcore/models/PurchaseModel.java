/*
 * Purchase answer to the game with api_id 5. The short constructor leaves order_id null, while the
 * long one carries the platform order id.
 */
package com.fenvozo.stovesdkcore.models;

public class PurchaseModel extends BaseResult {
    private String order_id;

    public PurchaseModel(String request_id, int return_code, String return_message) {
        super(5, request_id, return_code, return_message);
    }

    public PurchaseModel(String request_id, int return_code, String return_message, String order_id) {
        super(5, request_id, return_code, return_message);
        this.order_id = order_id;
    }
}
