/*
 * Launch UI answer to the game with api_id 4. ui_num is a boxed Integer, so the short constructor
 * leaves it null.
 */
package com.fenvozo.stovesdkcore.models;

public class LaunchUIModel extends BaseResult {
    private Integer ui_num;

    public LaunchUIModel(String request_id, int return_code, String return_message) {
        super(4, request_id, return_code, return_message);
    }

    public LaunchUIModel(String request_id, int return_code, String return_message, int ui_num) {
        super(4, request_id, return_code, return_message);
        this.ui_num = ui_num;
    }
}
