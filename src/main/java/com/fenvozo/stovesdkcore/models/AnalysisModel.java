/*
 * Answers the game's analysis request and is always stamped with api_id 14.
 */
package com.fenvozo.stovesdkcore.models;

public class AnalysisModel extends BaseResult {
    public AnalysisModel(String request_id, int return_code, String return_message) {
        super(14, request_id, return_code, return_message);
    }
}
