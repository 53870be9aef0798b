/*
 * Platform unregister answer that carries only the common result fields.
 */
package com.fenvozo.stovesdkcore.models;

public class UnregisterResult extends BaseResult {

}
