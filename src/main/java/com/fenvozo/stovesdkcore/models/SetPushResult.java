/*
 * Platform answer to a push change that carries only the common result fields.
 */
package com.fenvozo.stovesdkcore.models;

public class SetPushResult extends BaseResult {

}
