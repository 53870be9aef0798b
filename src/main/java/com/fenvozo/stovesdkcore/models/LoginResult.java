/*
 * Login answer; it has exactly the fields of AutoLoginResult.
 */
package com.fenvozo.stovesdkcore.models;

public class LoginResult extends AutoLoginResult {

}
