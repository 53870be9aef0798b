/*
 * Wraps one private SharedPreferences file, stove_share, with typed getters and setters for
 * tokens, quick menu state, popup notice suppression, crash info, billing data and permission
 * flags. The popup notice record and the purchase restore list are kept as JSON strings and
 * rewritten whole on each change. Most writes use apply, so the call returns before the data
 * reaches disk.
 */
package com.fenvozo.stovesdkcore.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvozo.stovesdkcore.models.OrderRestoreInfoEntity;
import com.fenvozo.stovesdkcore.utils.StoveGson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * The SDK's private SharedPreferences store.
 */
public class StoveShare {
    private static final String PREF_NAME = "stove_share";
    private static final String LOGIN_REFRESH_TOKEN = "login_refresh_token";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String ACCESS_TOKEN_EXPIRE_TIME = "access_token_expire_time";
    private static final String GCM_REG_ID = "gcm_reg_id";
    private static final String QUICK_MENU_SHOW_FLAG = "quick_menu_show_flag";
    private static final String QUICK_MENU_FIRST_INIT = "quick_menu_first_init";
    private static final String QUICK_MENU_POSITION_PORT = "quick_menu_position_port";
    private static final String QUICK_MENU_POSITION_LAND = "quick_menu_position_land";
    private static final String POPUP_NOTICE_HIDE = "popup_notice_hide";
    private static final String UNCAUGHT_INFO = "uncaught_info";
    private static final String IN_APP_BILLING_KEY = "in_app_billing_key";
    private static final String SMS_AUTO_LOGIN_FLAG = "sms_auto_login_flag";
    private static final String PURCHASE_RESTORE_INFO = "purchase_restore_info";
    private static final String REFERRER_INFO = "referrer_info";
    private static final String MY_PHONE_NUMBER = "my_phone_number";
    private static final String PERMISSION_REQUESTED = "permission_requested_";

    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        return pref(context).getString(key, null);
    }

    private static void putString(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background; a null
        // value removes the key.
        pref(context).edit().putString(key, value).apply();
    }

    private static void putBoolean(Context context, String key, boolean value) {
        pref(context).edit().putBoolean(key, value).apply();
    }

    private static void remove(Context context, String key) {
        pref(context).edit().remove(key).apply();
    }

    public static String getLoginRefreshToken(Context context) {
        return getString(context, LOGIN_REFRESH_TOKEN);
    }

    public static void setLoginRefreshToken(Context context, String value) {
        putString(context, LOGIN_REFRESH_TOKEN, value);
    }

    public static void removeLoginRefreshToken(Context context) {
        remove(context, LOGIN_REFRESH_TOKEN);
    }

    public static String getAccessToken(Context context) {
        return getString(context, ACCESS_TOKEN);
    }

    public static void setAccessToken(Context context, String value) {
        putString(context, ACCESS_TOKEN, value);
    }

    /**
     * Returns 0 when no expiry has been stored.
     */
    public static long getAccessTokenExpireTime(Context context) {
        return pref(context).getLong(ACCESS_TOKEN_EXPIRE_TIME, 0);
    }

    public static void setAccessTokenExpireTime(Context context, long value) {
        pref(context).edit().putLong(ACCESS_TOKEN_EXPIRE_TIME, value).apply();
    }

    public static String getGCMRegID(Context context) {
        return getString(context, GCM_REG_ID);
    }

    public static void setGCMRegID(Context context, String value) {
        putString(context, GCM_REG_ID, value);
    }

    public static boolean getQuickMenuShowFlag(Context context) {
        return pref(context).getBoolean(QUICK_MENU_SHOW_FLAG, false);
    }

    public static void setQuickMenuShowFlag(Context context, boolean value) {
        putBoolean(context, QUICK_MENU_SHOW_FLAG, value);
    }

    /**
     * Defaults to true, so a fresh install reads as not yet initialized until false is stored.
     */
    public static boolean getQuickMenuFirstInit(Context context) {
        return pref(context).getBoolean(QUICK_MENU_FIRST_INIT, true);
    }

    public static void setQuickMenuFirstInit(Context context, boolean value) {
        putBoolean(context, QUICK_MENU_FIRST_INIT, value);
    }

    /**
     * The value is JSON {"position_x":int,"position_y":int}, kept per orientation.
     */
    public static String getQuickMenuPosition(Context context, boolean isLandscape) {
        // Null until a position has been saved for that orientation; portrait and landscape are
        // stored independently.
        return getString(context, isLandscape ? QUICK_MENU_POSITION_LAND : QUICK_MENU_POSITION_PORT);
    }

    public static void setQuickMenuPosition(Context context, String json, boolean isLandscape) {
        putString(context, isLandscape ? QUICK_MENU_POSITION_LAND : QUICK_MENU_POSITION_PORT, json);
    }

    /**
     * Formats in the device's default time zone, so "today" turns over at local midnight.
     */
    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * The stored JSON maps a notice sequence, as a string key, to the yyyyMMdd day it was hidden.
     * Missing or unparsable JSON gives an empty object, so a damaged record just resets all
     * suppression.
     */
    private static JSONObject getPopupNoticeHide(Context context) {
        try {
            String json = getString(context, POPUP_NOTICE_HIDE);
            return json == null ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Drops the "do not show today" records of past days.
     */
    public static void initPopupNoticeListInfo(Context context) {
        JSONObject hide = getPopupNoticeHide(context);
        String today = today();
        // Keys are dropped through the iterator while it is walked, and the pruned object is then
        // saved back whole.
        Iterator<String> keys = hide.keys();
        while (keys.hasNext()) {
            // optString turns each value into text for the comparison; with today T,
            // {"5":T,"9":<an earlier day>} is reduced to {"5":T}.
            if (!today.equals(hide.optString(keys.next())))
                keys.remove();
        }
        putString(context, POPUP_NOTICE_HIDE, hide.toString());
    }

    /**
     * Records that the notice is not to be shown again today.
     */
    public static void setPopupNoticeHide(Context context, long noticeSeq) {
        JSONObject hide = getPopupNoticeHide(context);
        try {
            // The notice number is the key, so hiding the same notice again only refreshes its
            // day.
            hide.put(String.valueOf(noticeSeq), today());
        } catch (JSONException e) {
            return;
        }
        putString(context, POPUP_NOTICE_HIDE, hide.toString());
    }

    /**
     * True when the notice is to be shown.
     */
    public static boolean checkPopupNoticeList(Context context, long noticeSeq) {
        // A missing key reads as "" from optString, which never equals today, so unknown notices
        // are shown; a notice hidden on an earlier day is shown again too.
        return !today().equals(getPopupNoticeHide(context).optString(String.valueOf(noticeSeq)));
    }

    public static String getUncaughtInfo(Context context) {
        return getString(context, UNCAUGHT_INFO);
    }

    public static void setUncaughtInfo(Context context, String json) {
        // Uses commit, which writes to disk before returning, unlike the apply used elsewhere; the
        // record is saved even if the process ends right after.
        pref(context).edit().putString(UNCAUGHT_INFO, json).commit();
    }

    public static void removeUncaughtInfo(Context context) {
        remove(context, UNCAUGHT_INFO);
    }

    public static String getInAppBillingKey(Context context) {
        return getString(context, IN_APP_BILLING_KEY);
    }

    public static void setInAppBillingKey(Context context, String value) {
        putString(context, IN_APP_BILLING_KEY, value);
    }

    public static boolean getSmsAutoLoginFlag(Context context) {
        return pref(context).getBoolean(SMS_AUTO_LOGIN_FLAG, false);
    }

    public static void setSmsAutoLoginFlag(Context context, boolean value) {
        putBoolean(context, SMS_AUTO_LOGIN_FLAG, value);
    }

    public static ArrayList<OrderRestoreInfoEntity> getPurchaseRestoreInfoList(Context context) {
        String json = getString(context, PURCHASE_RESTORE_INFO);
        // An absent record yields a new empty list, so callers can add to the result directly.
        if (json == null)
            return new ArrayList<>();
        return StoveGson.gson.fromJson(json, new TypeToken<ArrayList<OrderRestoreInfoEntity>>() {}.getType());
    }

    public static void addPurchaseRestoreInfo(Context context, OrderRestoreInfoEntity info) {
        ArrayList<OrderRestoreInfoEntity> list = getPurchaseRestoreInfoList(context);
        // Appends without looking for an earlier entry of the same order, so one order can be
        // stored several times; removal by id clears all such copies.
        list.add(info);
        putString(context, PURCHASE_RESTORE_INFO, StoveGson.gson.toJson(list));
    }

    /**
     * Removes the entries of the order; "all" removes every entry.
     */
    public static void removePurchaseRestoreInfo(Context context, String orderId) {
        // The literal "all" deletes the key outright instead of storing an empty list.
        if ("all".equals(orderId)) {
            remove(context, PURCHASE_RESTORE_INFO);
            return;
        }
        ArrayList<OrderRestoreInfoEntity> list = getPurchaseRestoreInfoList(context);
        for (int i = list.size() - 1; i >= 0; i--) {
            String id = list.get(i).getOrderId();
            // A null orderId matches only entries whose id is null. The loop runs backward so
            // removals skip nothing, and the list is saved even when nothing matched.
            if (id == null ? orderId == null : id.equals(orderId))
                list.remove(i);
        }
        putString(context, PURCHASE_RESTORE_INFO, StoveGson.gson.toJson(list));
    }

    public static String getReferrerInfo(Context context) {
        return getString(context, REFERRER_INFO);
    }

    public static void setMyPhoneNumber(Context context, String value) {
        putString(context, MY_PHONE_NUMBER, value);
    }

    /**
     * Whether StoveCore.checkPermission has requested this permission before.
     */
    public static boolean getPermissionRequested(Context context, String permission) {
        // Each permission gets its own key, such as
        // "permission_requested_android.permission.CAMERA"; it reads false until set.
        return pref(context).getBoolean(PERMISSION_REQUESTED + permission, false);
    }

    public static void setPermissionRequested(Context context, String permission) {
        // Only ever stores true; no method here clears the flag.
        putBoolean(context, PERMISSION_REQUESTED + permission, true);
    }
}
