/*
 * Builds a BaseResult from a request id, return code and message.
 */
package com.fenvozo.stovesdkcore.models;

public class InitializeModel extends BaseResult {
	public InitializeModel(String request_id, int return_code, String return_message) {
		super(0, request_id, return_code, return_message);
	}
}
