/*
 * Routes every SDK result to the one registered StoveObserver as a JSON string. Most notify
 * methods serialize a result model with the shared StoveGson instance, hand it to the observer,
 * and then log the model's toString through StoveLogger. A few take a ready string or JSONObject
 * instead and pass it through without that log. The observer must be registered with
 * addStoveObserver before any notify call, because every notify method calls the observer without
 * a null check. Everything is static and forwards to one lazily created instance.
 */
package com.fenvozo.stovesdkcore.core;

import android.content.Context;

import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.stovesdkcore.models.AnalysisModel;
import com.fenvozo.stovesdkcore.models.BaseResult;
import com.fenvozo.stovesdkcore.models.ConfigInfoModel;
import com.fenvozo.stovesdkcore.models.GameAccessTokenModel;
import com.fenvozo.stovesdkcore.models.GetMarketGameListResult;
import com.fenvozo.stovesdkcore.models.GetPushModel;
import com.fenvozo.stovesdkcore.models.HideQuickMenuModel;
import com.fenvozo.stovesdkcore.models.InitializeModel;
import com.fenvozo.stovesdkcore.models.LaunchUIModel;
import com.fenvozo.stovesdkcore.models.LoginModel;
import com.fenvozo.stovesdkcore.models.LogoutModel;
import com.fenvozo.stovesdkcore.models.PurchaseModel;
import com.fenvozo.stovesdkcore.models.RegisterModel;
import com.fenvozo.stovesdkcore.models.SetPushModel;
import com.fenvozo.stovesdkcore.models.ShowQuickMenuModel;
import com.fenvozo.stovesdkcore.models.UnregisterModel;
import com.fenvozo.stovesdkcore.models.ValidCharacterModel;
import com.fenvozo.stovesdkcore.utils.StoveGson;
import com.fenvozo.stovesdkcore.utils.StoveLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class StoveNotifier {
    private static final String TAG = "StoveNotifier";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile StoveNotifier instance = null;
    /**
     * Only one observer is held; each addStoveObserver call replaces the previous one instead of
     * adding to a list.
     */
    private StoveObserver observer;

    private StoveNotifier() {

    }

    /**
     * Double-checked locking: the unsynchronized check avoids taking the lock once the instance
     * exists, and the second check inside the lock stops two threads from each creating one.
     */
    private static StoveNotifier getInstance() {
        StoveLogger.i(TAG, "getInstance()");
        if (instance == null) {
            synchronized (StoveNotifier.class) {
                if (instance == null)
                    instance = new StoveNotifier();
            }
        }
        return instance;
    }

    /**
     * Must run before the first notify call; otherwise observer is null and the notify method
     * throws NullPointerException.
     */
    public static void addStoveObserver(StoveObserver stoveObserver) {
        getInstance().observer = stoveObserver;
    }

    /**
     * Observer is called before logging, so an exception thrown by the observer skips the log
     * line.
     */
    public static void notifyInitialize(InitializeModel initializeResult) {
        getInstance().observer.onReceive(StoveGson.gson.toJson(initializeResult));
        getInstance().showNotfiyLog(initializeResult);
    }

    public static void notifyLogin(LoginModel loginResult) {
        getInstance().observer.onReceive(StoveGson.gson.toJson(loginResult));
        getInstance().showNotfiyLog(loginResult);
    }

    public static void notifyLogout(LogoutModel logoutResult) {
        getInstance().observer.onReceive(StoveGson.gson.toJson(logoutResult));
        getInstance().showNotfiyLog(logoutResult);
    }

    public static void notifyUnregister(UnregisterModel unregisterResult) {
        getInstance().observer.onReceive(StoveGson.gson.toJson(unregisterResult));
        getInstance().showNotfiyLog(unregisterResult);
    }

    public static void notifyConfigInfo(ConfigInfoModel configInfo) {
        getInstance().observer.onReceive(StoveGson.gson.toJson(configInfo));
        getInstance().showNotfiyLog(configInfo);
    }

    /**
     * Overload for an already serialized payload; the string is delivered first and then parsed
     * only to log its api_id and return_code.
     */
    public static void notifyConfigInfo(String param) {
        getInstance().observer.onReceive(param);
        //api_id, result_code 캐치
        JSONObject jsonObject;
        try {
            if (param != null) {
                jsonObject = new JSONObject(param);
                // optInt yields 0 when a key is missing or not numeric, so a payload without
                // return_code logs returnCode:0.
                StoveLogger.i(TAG, "api_id:" + jsonObject.optInt("api_id") + "/returnCode:" + jsonObject.optInt("return_code"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    public static void notifyPurchase(PurchaseModel purchaseResult) {
        getInstance().observer.onReceive(StoveGson.gson.toJson(purchaseResult));
        getInstance().showNotfiyLog(purchaseResult);
    }


    public static void notifySetCharacter(ValidCharacterModel validCharacterResult) {
        getInstance().observer.onReceive(StoveGson.gson.toJson(validCharacterResult));
        getInstance().showNotfiyLog(validCharacterResult);
    }

    public static void notifyLaunchUI(LaunchUIModel launchuiResult) {
        getInstance().observer.onReceive(StoveGson.gson.toJson(launchuiResult));
        getInstance().showNotfiyLog(launchuiResult);
    }


    public static void notifyShowQuickMenu(ShowQuickMenuModel showQuickMenuResult) {
        getInstance().observer.onReceive(StoveGson.gson.toJson(showQuickMenuResult));
        getInstance().showNotfiyLog(showQuickMenuResult);
    }

    public static void notifyHideQuickMenu(HideQuickMenuModel hideQuickMenuResult) {
        getInstance().observer.onReceive(StoveGson.gson.toJson(hideQuickMenuResult));
        getInstance().showNotfiyLog(hideQuickMenuResult);
    }

    public static void notifyRegister(RegisterModel registerModel) {
        getInstance().observer.onReceive(StoveGson.gson.toJson(registerModel));
        getInstance().showNotfiyLog(registerModel);
    }

    public static void notifyMarketGameList(GetMarketGameListResult result) {
        getInstance().observer.onReceive(StoveGson.gson.toJson(result));
        getInstance().showNotfiyLog(result);
    }

    public static void notifyGameAccessToken(GameAccessTokenModel gameAccessTokenModel) {
        getInstance().observer.onReceive(StoveGson.gson.toJson(gameAccessTokenModel));
        getInstance().showNotfiyLog(gameAccessTokenModel);
    }

    public static void notifySetPush(SetPushModel setPushModel) {
        getInstance().observer.onReceive(StoveGson.gson.toJson(setPushModel));
        getInstance().showNotfiyLog(setPushModel);
    }

    public static void notifyGetPush(GetPushModel getPushModel) {
        getInstance().observer.onReceive(StoveGson.gson.toJson(getPushModel));
        getInstance().showNotfiyLog(getPushModel);
    }

    /**
     * Raw string and JSONObject payloads are passed straight through with no log line.
     */
    public static void notifyWebGameNotice(String Json) {
        getInstance().observer.onReceive(Json);
    }

    public static void notifyHelpMessage(JSONObject jso){
        getInstance().observer.onReceive(jso.toString());
    }

    public static void notifyAnalysis(AnalysisModel analysisModel) {
        getInstance().observer.onReceive(StoveGson.gson.toJson(analysisModel));
        getInstance().showNotfiyLog(analysisModel);
    }

    /**
     * A null model is delivered to the observer as serialized JSON but is not logged here.
     */
    private void showNotfiyLog(BaseResult result) {
        if (result != null) {
            StoveLogger.i(TAG, result.toString());
        }
    }

    /**
     * Builds a fixed success payload with return_code 0 and api_id -14, plus the caller's request
     * id and the messenger logger's transaction ID for this context.
     */
    public static void notifySendAnalysisLog(Context context, String request_id) {
        JSONObject jsallObject = new JSONObject();
        try {
            jsallObject.put("return_code", 0);
            jsallObject.put("return_message", "Success");
            jsallObject.put("request_id", request_id);
            // If any put throws, the exception is dropped and the observer still receives the
            // fields added before the failure.
            jsallObject.put("api_id", -14);
            jsallObject.put("tranID", LoggerService.getInstance(context).getTranID());
        } catch (JSONException e) {
        }
        getInstance().observer.onReceive(jsallObject.toString());
    }


    /**
     * Single callback for all notifications; callers tell results apart by the api_id field in the
     * JSON.
     */
    public interface StoveObserver {
        public void onReceive(String json);
    }
}
