/*
 * Holds every platform endpoint as a public static string built from two bases, an API host and an
 * sdkweb host. The static initializer fills them with live hosts at class load. initUrls later
 * rebuilds all of them once OnlineSetting knows the launching zone, or from the manifest's
 * SERVER_URL, which then serves as both bases. toServerUrl applies the same SERVER_URL override to
 * a full URL built elsewhere. A value read before initUrls runs carries the live host.
 */
package com.fenvozo.stovesdkcore;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.stovesdkcore.models.online.OnlineSetting;

/**
 * Platform URLs. They hold the live hosts until initUrls picks the launching zone's hosts, or the
 * manifest meta-data SERVER_URL as the one base of every path.
 */
public class StoveURL {
    /**
     * Manifest meta-data key; the stored value may end in slashes, which getServerUrl trims.
     */
    public static final String META_SERVER_URL = "com.fenvozo.stovesdk.SERVER_URL";

    /**
     * Assigned only by setUrls and readable from anywhere; a copy taken before initUrls keeps the
     * host it had at that time.
     */
    public static String STOVE_SERVER_API_GAME_INITIALIZE;
    public static String STOVE_SERVER_API_AUTH_AUTO_LOGIN;
    public static String STOVE_SERVER_API_AUTH_LOGIN;
    public static String STOVE_SERVER_API_AUTH_JOIN;
    public static String STOVE_SERVER_API_AUTH_REGISTER;
    public static String STOVE_SERVER_API_AUTH_REFRESH_ACCESSTOKEN;
    public static String STOVE_SERVER_API_AUTH_LOGOUT;
    public static String STOVE_SERVER_API_AUTH_UNREGISTER;
    public static String STOVE_SERVER_API_AUTH_GAME_ACCESSTOKEN;
    public static String STOVE_SERVER_API_GAME_VALID_CHARACTER;
    public static String STOVE_SERVER_API_GAME_MARKET_GAME_LIST;
    public static String STOVE_SERVER_API_PUSH_GET;
    public static String STOVE_SERVER_API_PUSH_SET;
    public static String STOVE_SERVER_API_MEMBER_USER_DETAIL;
    public static String STOVE_SERVER_API_MEMBER_SWITCH_PROFILE;
    public static String STOVE_SERVER_API_MEMBER_SET_FACEBOOK_ID;
    public static String STOVE_SERVER_API_MEMBER_CERTIFIED_EMAIL;
    public static String STOVE_SERVER_API_BILLING_ITEM_INFO;
    public static String STOVE_SERVER_API_BILLING_ORDER;
    public static String STOVE_SERVER_API_BILLING_CONFIRM_ORDER;
    public static String STOVE_SERVER_API_BILLING_RESTORE_CONFIRM_ORDER;
    public static String STOVE_SERVER_API_SDKWEB_POPUPNOTICE_AUTO;
    public static String STOVE_SERVER_API_SDKWEB_POPUPNOTICE_MANUAL;
    public static String STOVE_SERVER_URL_SDKWEB_TERMS_OF_USE;
    public static String STOVE_SERVER_URL_SDKWEB_PRIVACYPOLICY_DETAIL;

    static {
        // Runs at class load, so every field is non-null before any initUrls call.
        setUrls("https://apis.playstove.com", "https://sdkweb.playstove.com");
    }

    /**
     * Reads OnlineSetting's launching zone even when SERVER_URL is set, because the messenger call
     * below needs it, so the zone must be known before this runs.
     */
    public static void initUrls(Context context) {
        String base = getServerUrl(context);
        if (base != null) {
            setUrls(base, base);
        } else {
            String zone = OnlineSetting.getInstance().getLaunchingZone();
            String prefix = zone.equals("live") ? "" : zone + "-";
            setUrls("https://" + prefix + "apis.playstove.com", "https://" + prefix + "sdkweb.playstove.com");
        }
        // Analysis records go out through the messenger's logger, so its URLs follow the same zone.
        MessengerSDK.getInstance().setLaunchingZone(context, OnlineSetting.getInstance().getLaunchingZone());
    }

    /**
     * The manifest's SERVER_URL without a trailing slash, or null when the manifest has none.
     */
    public static String getServerUrl(Context context) {
        try {
            // metaData is null when the application declares no meta-data at all, which is handled
            // the same as a missing key.
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String url = meta == null ? null : meta.getString(META_SERVER_URL);
            return url == null || url.length() == 0 ? null : url.replaceAll("/+$", "");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The URL with its scheme and host replaced by SERVER_URL where the manifest has it.
     */
    public static String toServerUrl(Context context, String url) {
        String base = getServerUrl(context);
        return base == null ? url : base + url.replaceFirst("^[a-zA-Z]+://[^/]+", "");
    }

    /**
     * Rewrites every field on each call, so no field keeps a host from an earlier call. When both
     * arguments are the same SERVER_URL, that one host must answer both the api paths and the
     * sdkweb paths.
     */
    private static void setUrls(String api, String sdkweb) {
        STOVE_SERVER_API_GAME_INITIALIZE = api + "/game/v2/initialize";
        STOVE_SERVER_API_AUTH_AUTO_LOGIN = api + "/auth/v2/auto_login";
        STOVE_SERVER_API_AUTH_LOGIN = api + "/auth/v2/login";
        STOVE_SERVER_API_AUTH_JOIN = api + "/auth/v2/join";
        STOVE_SERVER_API_AUTH_REGISTER = api + "/auth/v2/register";
        STOVE_SERVER_API_AUTH_REFRESH_ACCESSTOKEN = api + "/auth/v2/refresh_accesstoken";
        STOVE_SERVER_API_AUTH_LOGOUT = api + "/auth/v2/logout";
        STOVE_SERVER_API_AUTH_UNREGISTER = api + "/auth/v2/unregister";
        STOVE_SERVER_API_AUTH_GAME_ACCESSTOKEN = api + "/auth/v2/game_accesstoken";
        STOVE_SERVER_API_GAME_VALID_CHARACTER = api + "/game/v2/valid_character";
        STOVE_SERVER_API_GAME_MARKET_GAME_LIST = api + "/game/v2/market_game_list";
        STOVE_SERVER_API_PUSH_GET = api + "/push/v2/get";
        STOVE_SERVER_API_PUSH_SET = api + "/push/v2/set";
        // A String.format template: the first %s takes member_no and the second takes
        // market_game_id.
        STOVE_SERVER_API_MEMBER_USER_DETAIL = api + "/member/v2/user_detail/member_no/%s?market_game_id=%s";
        STOVE_SERVER_API_MEMBER_SWITCH_PROFILE = api + "/member/v2/switch_profile";
        STOVE_SERVER_API_MEMBER_SET_FACEBOOK_ID = api + "/member/v2/set_facebook_id";
        STOVE_SERVER_API_MEMBER_CERTIFIED_EMAIL = api + "/member/v2/certified_email";
        STOVE_SERVER_API_BILLING_ITEM_INFO = api + "/billing/v2/item_info";
        STOVE_SERVER_API_BILLING_ORDER = api + "/billing/v2/order";
        STOVE_SERVER_API_BILLING_CONFIRM_ORDER = api + "/billing/v2/confirm_order";
        STOVE_SERVER_API_BILLING_RESTORE_CONFIRM_ORDER = api + "/billing/v2/restore_confirm_order";
        STOVE_SERVER_API_SDKWEB_POPUPNOTICE_AUTO = sdkweb + "/api/popupnotice/auto";
        STOVE_SERVER_API_SDKWEB_POPUPNOTICE_MANUAL = sdkweb + "/api/popupnotice/manual/";
        // Both terms URLs are single-argument String.format templates.
        STOVE_SERVER_URL_SDKWEB_TERMS_OF_USE = sdkweb + "/terms/use/%s";
        STOVE_SERVER_URL_SDKWEB_PRIVACYPOLICY_DETAIL = sdkweb + "/terms/privacy/%s";
    }
}
