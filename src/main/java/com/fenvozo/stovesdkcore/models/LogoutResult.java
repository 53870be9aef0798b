/*
 * Platform logout answer that carries only the common result fields.
 */
package com.fenvozo.stovesdkcore.models;

public class LogoutResult extends BaseResult {

}
