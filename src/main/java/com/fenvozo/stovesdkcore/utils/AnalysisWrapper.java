package com.fenvozo.stovesdkcore.utils;

import android.content.Context;

import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.stovesdkcore.StoveConfig;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.models.AnalysisUnCaughtEntity;
import com.fenvozo.stovesdkcore.models.online.OnlineSetting;

/**
 * Funnel analytics: each step becomes one record (funnel code, result code, member, market game)
 * queued in the messenger's LoggerService, which posts the queue in bulk on its send().
 * A funnel code is the group's two digits followed by the middle and low codes, e.g. "020300".
 */
public class AnalysisWrapper {
    private static final String TAG = "AnalysisWrapper";
    private static final String CRASH_FUNNEL_CODE = "990000";
    private static AnalysisWrapper instance;
    private boolean isFirst = true;

    public static synchronized AnalysisWrapper getInstance() {
        if (instance == null)
            instance = new AnalysisWrapper();
        return instance;
    }

    public void send(Context context, String funnelCode, ResultCode resultCode) {
        send(context, funnelCode, resultCode.code);
    }

    public void send(Context context, String funnelCode, ResultCode resultCode, ByPassDescrption description) {
        send(context, funnelCode, resultCode.code + "_" + description.name());
    }

    /**
     * Never throws: a record that cannot be built is only logged.
     */
    public synchronized void send(Context context, String funnelCode, String resultCode) {
        if (!StoveConfig.STOVE_FLAG_ANALYSIS_USE)
            return;
        try {
            LoggerService.getInstance(context).putLog(String.valueOf(Stove.getMemberNo()), OnlineSetting.getInstance().getMarketGameId(), funnelCode, resultCode, isFirst);
            isFirst = false;
        } catch (Exception e) {
            StoveLogger.e(TAG, e.toString());
        }
    }

    /**
     * Queues the crash of the previous run, its JSON as the result.
     */
    public void sendCrashReport(Context context, AnalysisUnCaughtEntity entity) {
        send(context, CRASH_FUNNEL_CODE, StoveGson.gson.toJson(entity));
    }

    public void clearWrapper() {
        synchronized (AnalysisWrapper.class) {
            instance = null;
        }
    }

    public enum FunnalCode {
        Initialize("01"), Login("02"), Main("03"), SetCharacter("04"), ConfigInfo("05"), LifeCycle("06"), PurchaseItem("07");

        private final String group;

        FunnalCode(String group) {
            this.group = group;
        }

        public String code(String middle, String low) {
            return group + middle + low;
        }
    }

    public enum ResultCode {
        Success("000"), NotInitialized("001"), NotLogIn("002"), InvalidParams("003"), NetworkError("004"),
        ServerError("005"), RefreshTokenServerError("006"), AccessTokenInvalid("007"), AlreadyInitialized("008"),
        AlreadyLogged("009"), FacebookAppIdNotExist("010"), OnlineSettingError("011"), MemberIsBan("012"),
        JSONParsingError("013"), InvalidInappbillingkey("014"), Background("015"), Foreground("016"),
        QuitGame("017"), AlreadyExistMemberId("018"), UserCanceled("019"), MarketServerError("020"),
        StartBillingError("021"), NotExistMarketItemId("022"), UnknownException("023"), ByPass("024");

        private final String code;

        ResultCode(String code) {
            this.code = code;
        }
    }

    public enum ByPassDescrption {
        RestorePurchases
    }
}
