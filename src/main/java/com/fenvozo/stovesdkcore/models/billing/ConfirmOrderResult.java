/*
 * Adds nothing to BaseResult; only inherited fields carry the outcome.
 */
package com.fenvozo.stovesdkcore.models.billing;

import com.fenvozo.stovesdkcore.models.BaseResult;

public class ConfirmOrderResult extends BaseResult {

}
