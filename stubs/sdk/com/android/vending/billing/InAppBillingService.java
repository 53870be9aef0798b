// Stand-in for the Play store's billing service (bound with the action
// com.android.vending.billing.InAppBillingService.BIND in package com.android.vending). It answers
// unpaid: billing v3 is supported for "inapp" and "subs", nothing is owned, so nothing can be
// consumed, and every buy ends as cancelled by the user. A test binds it through Robolectric:
// ShadowApplication.setComponentNameAndServiceForBindService(component, new InAppBillingService().onBind(null)).
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class InAppBillingService extends Service {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            if (apiVersion < 3) {
                return RESULT_BILLING_UNAVAILABLE;
            }
            return "inapp".equals(type) || "subs".equals(type) ? RESULT_OK : RESULT_DEVELOPER_ERROR;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                // Each detail holds only productId and type, while Play's detail JSON also carries
                // fields such as price, title and description.
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\"}");
            }
            Bundle answer = response(isBillingSupported(apiVersion, packageName, type));
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            int code = isBillingSupported(apiVersion, packageName, type);
            // No BUY_INTENT pending intent is ever put in the bundle, and sku and developerPayload
            // are ignored; Play returns a buy intent for a supported request.
            return response(code == RESULT_OK ? RESULT_USER_CANCELED : code);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = response(isBillingSupported(apiVersion, packageName, type));
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return apiVersion < 3 ? RESULT_BILLING_UNAVAILABLE : RESULT_ITEM_NOT_OWNED;
        }
    };

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
