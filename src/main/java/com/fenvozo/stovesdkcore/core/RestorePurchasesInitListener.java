/*
 * Reacts to the in-app billing helper finishing setup by fetching the user's existing purchases,
 * asking the helper to consume each one, and sending a restore confirmation for it to the server.
 * Each purchase is confirmed once per entry in the order restore list passed to the constructor,
 * through a RestoreConfirmOrderLoader, so the server sees one confirmation per pairing. Results go
 * only to StoveLogger and, on some failures, to AnalysisWrapper. Nothing is reported back to the
 * caller. A signed-in member is required; without one the first purchase stops the whole pass.
 */
package com.fenvozo.stovesdkcore.core;

import android.app.Activity;
import android.content.Context;

import com.naver.android.appstore.iap.NIAPHelper;
import com.naver.android.appstore.iap.NIAPHelperErrorType;
import com.naver.android.appstore.iap.Purchase;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.loader.RestoreConfirmOrderLoader;
import com.fenvozo.stovesdkcore.models.OrderRestoreInfoEntity;
import com.fenvozo.stovesdkcore.utils.AnalysisWrapper;
import com.fenvozo.stovesdkcore.utils.StoveLogger;

import java.util.ArrayList;
import java.util.List;

class RestorePurchasesInitListener implements NIAPHelper.OnInitializeFinishedListener {

    /**
     * Raw list whose elements are cast to OrderRestoreInfoEntity when read, so any other element
     * type throws ClassCastException during the restore loop.
     */
    private final ArrayList restoreInfo;
    /**
     * Passed unchanged to every RestoreConfirmOrderLoader this listener creates.
     */
    private final String base64PublicKey;
    /**
     * Used for loaders and analytics, and cast to Activity when a confirmation succeeds, so it
     * must be an Activity.
     */
    private final Context context;
    private final NIAPHelper niapHelper;

    RestorePurchasesInitListener(NIAPHelper niapHelper, Context context, ArrayList arrayList, String base64PublicKey) {
        this.niapHelper = niapHelper;
        this.context = context;
        this.restoreInfo = arrayList;
        this.base64PublicKey = base64PublicKey;
    }

    @Override
    public void onSuccess() {
        StoveLogger.i("StoveCore", "NIAPHelper initialize finished");
        // Purchases are only fetched after the helper reports a successful setup; the fetch itself
        // is asynchronous and its result arrives in the listener below.
        niapHelper.getPurchasesAsync(new NIAPHelper.GetPurchasesListener() {
            @Override
            public void onSuccess(final List<Purchase> list) {
                // An empty or null purchase list ends the restore with no logging and no
                // analytics.
                if (niapHelper == null || list == null || list.size() <= 0) {
                    return;
                }

                // Each purchase is consumed and confirmed independently; consumption and
                // confirmation run asynchronously, so they can finish in any order.
                for (final Purchase purchase : list) {
                    final NIAPHelper.ConsumeListener consumeListener = new NIAPHelper.ConsumeListener() {
                        @Override
                        public void onSuccess(Purchase purchase) {
                            StoveLogger.e("StoveCore", "Consume Success.");
                        }

                        @Override
                        public void onFail(NIAPHelperErrorType niapHelperErrorType) {
                            StoveLogger.e("StoveCore", "Consume Fail." + niapHelperErrorType.getErrorCode() + " " + niapHelperErrorType.getErrorDetails());
                        }
                    };

                    // Consumption is requested before the member check below, so even a purchase
                    // that is then skipped for lack of a member is still consumed.
                    niapHelper.consumeAsync(purchase, consumeListener);

                    // Stove.getMemberNo returns -1 when no account is stored, so this branch needs
                    // an account with a positive member number.
                    if (Stove.getMemberNo() > 0L) {
                        // Nested loop: with 2 purchases and 3 restore entries, 6 loaders run, each
                        // pairing one purchase's payment sequence with one entry's order and
                        // nickname data.
                        for (Object aRestoreInfo : restoreInfo) {
                            OrderRestoreInfoEntity orderRestoreInfoEntity = (OrderRestoreInfoEntity) aRestoreInfo;

                            RestoreConfirmOrderLoader restoreConfirmOrderLoader = new RestoreConfirmOrderLoader(context,
                                    orderRestoreInfoEntity.getOrderId(),
                                    purchase.getPaymentSeq(),
                                    base64PublicKey,
                                    orderRestoreInfoEntity.getNickNameNo(),
                                    orderRestoreInfoEntity.getReceiverMemberNo(),
                                    orderRestoreInfoEntity.getSenderNickNameNo(),
                                    orderRestoreInfoEntity.getReceiverNickNameNo(),
                                    new StoveCore.RestoreConfirmOrderListener() {
                                        // On success the log line is posted to the UI thread
                                        // through the Activity cast of context.
                                        @Override
                                        public void onSuccess(final String contents, final String status) {
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    StoveLogger.e("StoveCore", "Consume complete / MemberNo : " + Stove.getMemberNo());
                                                }
                                            });
                                        }

                                        // A failed confirmation is reported to analytics as a
                                        // purchase bypass event and logged, with no retry.
                                        @Override
                                        public void onFail(int errorCode, String errorMessage, String reason) {
                                            AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.PurchaseItem.code("15", "00"), AnalysisWrapper.ResultCode.ByPass, AnalysisWrapper.ByPassDescrption.RestorePurchases);
                                            StoveLogger.e("StoveCore", reason + " / Consume Failed errorCode : " + errorCode + " errorMessage : " + errorMessage);
                                        }
                                    });
                            restoreConfirmOrderLoader.execute();
                        }
                    } else {
                        // With no signed-in member, the event is sent and the method returns, so
                        // later purchases in the list get neither consumption nor confirmation.
                        AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.SetCharacter.code("03", "00"), AnalysisWrapper.ResultCode.InvalidParams);
                        return;
                    }
                }
            }

            @Override
            public void onFail(NIAPHelperErrorType niapHelperErrorType) {

            }
        });
    }

    /**
     * Setup failure sends a server-error analytics event and logs the helper's code and details;
     * no purchases are fetched.
     */
    @Override
    public void onFail(NIAPHelperErrorType niapHelperErrorType) {
        AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.SetCharacter.code("03", "00"), AnalysisWrapper.ResultCode.ServerError);
        StoveLogger.e("StoveCore", niapHelperErrorType.getErrorCode() + " " + niapHelperErrorType.getErrorDetails());
    }

}
