/*
 * Holds the SDK's process-wide session state in one lazily created instance behind static getters
 * and setters. This covers the account, the init and login flags, the market type, company info,
 * SMS flags and Facebook profile data. Access tokens and their expiry are kept in StoveShare with
 * a Context rather than in these fields. The logout and destroy methods reset state by discarding
 * the instance so the next access builds a fresh one with default values. afterLogout carries over
 * selected fields, while logoutWithHeartBeat keeps only the initialized flag. All three logout or
 * destroy paths stop HeartbeatService.
 */
package com.fenvozo.stovesdkcore.data;

import android.content.Context;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.stovesdkcore.StoveConfig;
import com.fenvozo.stovesdkcore.models.AccountInfo;
import com.fenvozo.stovesdkcore.service.HeartbeatService;
import com.fenvozo.stovesdkcore.view.StoveQuickButton;

public class Stove {
	private final static String TAG = "Stove";
	/**
	 * Set to null to wipe all session fields at once; getInstance rebuilds it on the next access.
	 */
	private static Stove userInstance = null;
	private AccountInfo accountInfo;
	private boolean isInitialize;
	private boolean isLogin;
	/**
	 * Default market used by every new instance; logoutWithHeartBeat and destroy fall back to it.
	 */
	private String marketType = "GOOGLE_PLAY";
	private String company_id;
	private String company_image;
	private String company_name;
	private String fb_id;
	private String fb_name;
	private String fb_profileimg_url;
	/**
	 * The SMS flags start as "N" in each new instance.
	 */
	private String sms_ad_policy_yn = "N";
	private String sms_yn = "N";
	private boolean isUpdateCancel;

	private static Stove getInstance() {
		if (userInstance == null) {
			synchronized (Stove.class) {
				if (userInstance == null) {
					userInstance = new Stove();
				}
			}
		}
		return userInstance;
	}

	public static AccountInfo getAccountInfo() {
		return getInstance().accountInfo;
	}

	public static void setAccountInfo(AccountInfo accInfo) {
		getInstance().accountInfo = accInfo;
	}

	public static String getAccessToken(Context context) {
		return StoveShare.getAccessToken(context);
	}

	public static void setAccessToken(Context context, String value) {
		StoveShare.setAccessToken(context, value);
	}

	public static boolean isInitialize() {
		return getInstance().isInitialize;
	}

	public static void setInitialize(boolean val) {
		getInstance().isInitialize = val;
	}

	public static boolean isLogin() {
		return getInstance().isLogin;
	}

	public static void setLogin(boolean val) {
		getInstance().isLogin = val;
	}

	/**
	 * Dereferences accountInfo without a null check, unlike getMemberNo, so it throws
	 * NullPointerException before an account is set; the other account getters behave the same
	 * way.
	 */
	public static int getAccountType() {
		return getInstance().accountInfo.getAccount_type();
	}

	/**
	 * Returns -1 when no account is stored, which callers such as the restore flow treat as "no
	 * member" by testing for a positive value.
	 */
	public static long getMemberNo() {
        if(getInstance().accountInfo == null){
            return -1;
        }
		return getInstance().accountInfo.getMember_no();
	}

	public static String getNickName() {
		return getInstance().accountInfo.getAccount_nickname();
	}

	public static String getMemberId() {
		return getInstance().accountInfo.getMemberId();
	}

	public static String getProfileImgUrl() {
		return getInstance().accountInfo.getProfile_img_url();
	}

	public static String getRefreshToken() {
		return getInstance().accountInfo.getRefresh_token();
	}

	public static long getExpire_time(Context context) {
		return StoveShare.getAccessTokenExpireTime(context);
	}

	public static void setExpire_time(Context context, long val) {
		StoveShare.setAccessTokenExpireTime(context, val);
	}

	/**
	 * Account type 2 is the one the existing comment marks as Facebook; that check calls
	 * getAccountType, so an account must be set before this runs.
	 */
	public static void afterLogout(Context context) {

		// Account type 2: Facebook account
		if (Stove.getAccountType() == 2) {
            // Initializes the Facebook SDK with this context before LoginManager is used for
            // logout.
            FacebookSdk.sdkInitialize(context);
			LoginManager loginManager = LoginManager.getInstance();
			if (loginManager != null)
				loginManager.logOut();
		}

		// Messenger logout only runs when the config flag enables the messenger.
		if (StoveConfig.STOVE_FLAG_MESSENGER_USE) {
			MessengerSDK.getInstance().logout(context);
		}
		StoveQuickButton.getInstance(context).saveCurrentQuickMenuPosition();
		StoveQuickButton.getInstance(context).removeQuickMenu();
		StoveQuickButton.getInstance(context).destroy();

		context.stopService(new Intent(context, HeartbeatService.class));
		// Copies the values to keep before the instance is discarded, because getInstance after
		// the reset returns a new object with defaults.
		String market = getInstance().marketType;
		String name = getInstance().company_name;
		String imageURL = getInstance().company_image;
		String companyId = getInstance().company_id;
		String sms_ad_policy_ = getInstance().sms_ad_policy_yn;
		// From here fields not restored below, such as accountInfo, login, Facebook data, sms_yn
		// and the update-cancel flag, return to their defaults.
		userInstance = null;

		// Marks the fresh instance initialized so the SDK does not need a new init after logout.
		getInstance().isInitialize = true;
		getInstance().marketType = market;
		getInstance().company_image = imageURL;
		getInstance().company_id = companyId;
		getInstance().company_name = name;
		getInstance().sms_ad_policy_yn = sms_ad_policy_;

		// Clears the stored login refresh token last, after in-memory state is rebuilt.
		StoveShare.removeLoginRefreshToken(context);
	}

	/**
	 * 모든 객체&정보를 날린다.
	 */
	public static void destroy(Context context) {
		// Unlike the logout paths, isInitialize is left false here, so the SDK counts as
		// uninitialized afterwards.
		userInstance = null;
		context.stopService(new Intent(context, HeartbeatService.class));
	}

	/**
	 * Valid only when a token is stored and its expiry, in epoch milliseconds, is still ahead; an
	 * expiry equal to the current time counts as expired.
	 */
	public static boolean isValidAccessToken(Context context) {
		return StoveShare.getAccessToken(context) != null
				&& StoveShare.getAccessTokenExpireTime(context) > System.currentTimeMillis();
	}

	/**
	 * 페이스북 아아디와 이름을 저장한다.
	 */

	public static void setFacebookInfo(String id, String name) {
		getInstance().fb_id = id;
		getInstance().fb_name = name;
		// The profile image URL is built from the id, so a null id still yields a non-null URL.
		getInstance().fb_profileimg_url = "https://graph.facebook.com/" + id + "/picture?type=large";
	}

	public static String getFacebookProfileImgURL() {
		return getInstance().fb_profileimg_url;
	}

	public static String getFacebookName() {
		return getInstance().fb_name;
	}

	public static String getFacebookId() {
		return getInstance().fb_id;
	}

    public static void setUpdateCancel(boolean var){
        getInstance().isUpdateCancel = var;
    }

    public static boolean getUpdateCancelState(){
        return getInstance().isUpdateCancel;
    }

	/**
	 * 하트 비트 정보를 모두 로그아웃 한다.
	 */
	public static void logoutWithHeartBeat(Context context) {
		// Discards every field, so market type reverts to "GOOGLE_PLAY" and company info becomes
		// null, unlike afterLogout which restores them.
		userInstance = null;

		// getInstance creates the new instance here; only the initialized flag is set on it.
		getInstance().isInitialize = true;

		if (StoveConfig.STOVE_FLAG_MESSENGER_USE) {
			MessengerSDK.getInstance().logout(context);
		}

		StoveQuickButton.getInstance(context).saveCurrentQuickMenuPosition();
		StoveQuickButton.getInstance(context).removeQuickMenu();
		StoveQuickButton.getInstance(context).destroy();

		context.stopService(new Intent(context, HeartbeatService.class));
	}

	public static String getMarketType() {
		return getInstance().marketType;
	}

	public static void setMarketType(String type) {
		getInstance().marketType = type;
	}

	public static void setCompanyInfo(String imageURL, String name, String id, String val) {
		getInstance().company_image = imageURL;
		getInstance().company_name = name;
		getInstance().company_id = id;
		getInstance().sms_ad_policy_yn = val;
	}

	public static String getCompanyImageUrl() {
		return getInstance().company_image;
	}

	public static String getCompanyName() {
		return getInstance().company_name;
	}

	public static String getCompanyId() {
		return getInstance().company_id;
	}

	public static String getSmsPolicyYn() {
		return getInstance().sms_ad_policy_yn;
	}

	public static void setSmsYn(String val) {
		getInstance().sms_yn = val;
	}

	public static String getSmsYn() {
		return getInstance().sms_yn;
	}
}
