/*
 * Join answer; it has exactly the fields of AutoLoginResult.
 */
package com.fenvozo.stovesdkcore.models;

public class JoinResult extends AutoLoginResult {

}
