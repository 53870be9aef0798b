/*
 * Acts as the single entry point a game calls into this SDK. It maps numeric API ids to handlers,
 * answers each request asynchronously through StoveNotifier under a request id, and reports funnel
 * steps to AnalysisWrapper along the way. Most handlers check in the same order: initialized, then
 * logged in (by isLogin or by member number), then access-token validity, refreshing the token and
 * retrying before running a LoadManager loader. Lifecycle ids (start, stop, pause, resume,
 * destroy) toggle the broadcast receiver, quick menu, heartbeat service and messenger. Static
 * receiver and dialog flags, plus the global Stove state, are shared by every instance.
 */
package com.fenvozo.stovesdkcore.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.naver.android.appstore.iap.NIAPHelper;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.stovesdkcore.StoveConfig;
import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.data.StoveFile;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.gcm.GCMRegister;
import com.fenvozo.stovesdkcore.iab.google.IabException;
import com.fenvozo.stovesdkcore.iab.google.IabHelper;
import com.fenvozo.stovesdkcore.iab.google.IabResult;
import com.fenvozo.stovesdkcore.iab.google.Inventory;
import com.fenvozo.stovesdkcore.iab.google.Purchase;
import com.fenvozo.stovesdkcore.iab.tstore.CommandBuilder;
import com.fenvozo.stovesdkcore.loader.AutoLoginLoader;
import com.fenvozo.stovesdkcore.loader.GameAccessTokenLoader;
import com.fenvozo.stovesdkcore.loader.GetMarketGameListLoader;
import com.fenvozo.stovesdkcore.loader.GetPushLoader;
import com.fenvozo.stovesdkcore.loader.InitializeLoader;
import com.fenvozo.stovesdkcore.loader.LoadManager;
import com.fenvozo.stovesdkcore.loader.LoadTask;
import com.fenvozo.stovesdkcore.loader.LogoutLoader;
import com.fenvozo.stovesdkcore.loader.RefreshAccessTokenLoader;
import com.fenvozo.stovesdkcore.loader.SetPushLoader;
import com.fenvozo.stovesdkcore.loader.UnregisterLoader;
import com.fenvozo.stovesdkcore.loader.ValidCharacterLoader;
import com.fenvozo.stovesdkcore.models.AccountInfo;
import com.fenvozo.stovesdkcore.models.AnalysisModel;
import com.fenvozo.stovesdkcore.models.AnalysisUnCaughtEntity;
import com.fenvozo.stovesdkcore.models.AutoLoginResult;
import com.fenvozo.stovesdkcore.models.ConfigInfoModel;
import com.fenvozo.stovesdkcore.models.GameAccessTokenModel;
import com.fenvozo.stovesdkcore.models.GameAccessTokenResult;
import com.fenvozo.stovesdkcore.models.GetMarketGameListResult;
import com.fenvozo.stovesdkcore.models.GetPushModel;
import com.fenvozo.stovesdkcore.models.GetPushResult;
import com.fenvozo.stovesdkcore.models.HideQuickMenuModel;
import com.fenvozo.stovesdkcore.models.InitializeModel;
import com.fenvozo.stovesdkcore.models.InitializeResult;
import com.fenvozo.stovesdkcore.models.LaunchUIModel;
import com.fenvozo.stovesdkcore.models.LoginInfo;
import com.fenvozo.stovesdkcore.models.LoginModel;
import com.fenvozo.stovesdkcore.models.LogoutModel;
import com.fenvozo.stovesdkcore.models.LogoutResult;
import com.fenvozo.stovesdkcore.models.NoticeInfo;
import com.fenvozo.stovesdkcore.models.NoticeListInfo;
import com.fenvozo.stovesdkcore.models.OrderRestoreInfoEntity;
import com.fenvozo.stovesdkcore.models.PopupNoticeListInfo;
import com.fenvozo.stovesdkcore.models.PopupNoticeListManualInfo;
import com.fenvozo.stovesdkcore.models.PurchaseModel;
import com.fenvozo.stovesdkcore.models.RefreshAccessTokenResult;
import com.fenvozo.stovesdkcore.models.SetPushModel;
import com.fenvozo.stovesdkcore.models.SetPushResult;
import com.fenvozo.stovesdkcore.models.ShowQuickMenuModel;
import com.fenvozo.stovesdkcore.models.UnregisterModel;
import com.fenvozo.stovesdkcore.models.UnregisterResult;
import com.fenvozo.stovesdkcore.models.UpdateInfo;
import com.fenvozo.stovesdkcore.models.ValidCharacterModel;
import com.fenvozo.stovesdkcore.models.ValidCharacterResult;
import com.fenvozo.stovesdkcore.models.online.OnlineSetting;
import com.fenvozo.stovesdkcore.models.online.OnlineSettingInterface;
import com.fenvozo.stovesdkcore.network.StoveHttpResponse;
import com.fenvozo.stovesdkcore.network.StoveUrlRequest;
import com.fenvozo.stovesdkcore.service.HeartbeatService;
import com.fenvozo.stovesdkcore.utils.AnalysisWrapper;
import com.fenvozo.stovesdkcore.utils.Packet;
import com.fenvozo.stovesdkcore.utils.S;
import com.fenvozo.stovesdkcore.utils.StoveGson;
import com.fenvozo.stovesdkcore.utils.StoveLogger;
import com.fenvozo.stovesdkcore.utils.StoveToast;
import com.fenvozo.stovesdkcore.utils.StoveUncaughtExceptionHandler;
import com.fenvozo.stovesdkcore.utils.StoveUtils;
import com.fenvozo.stovesdkcore.view.StoveQuickButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds three instance fields: an optional UI receiver, the installed crash handler and the most
 * recent Google client. Everything else is static or lives in Stove, StoveShare and StoveNotifier,
 * so several instances act on the same login and initialization state.
 */
public class StoveCore {
	public static final String TAG = "StoveCore";
	/**
	 * Static, so it guards receiver registration across all instances: registerPalmpleReceiver
	 * only registers while it is false, and unregisterPalmpleReceiver resets it in a finally
	 * block.
	 */
	private static boolean isRegisterReceiver = false;
	/**
	 * Keeps checkPermission from stacking dialogs when several permissions are denied for good in
	 * one call; it is cleared only when the user taps OK, because the dialog cannot be cancelled.
	 */
	private static boolean isShowNeedPermDlg = false;

	/**
	 * Kept as a field so the onConnected callbacks in logout and unregister can reach the client
	 * they were built for; each successful logout or unregister of a Google-type account replaces
	 * it.
	 */
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Receives the UI actions broadcast by displayPalmpleUI and the popup-notice loaders. It stays
	 * null with the no-argument constructor, and then register and unregister do nothing.
	 */
	private BroadcastReceiver palmpleReceiver = null;
	/**
	 * Set only after a successful initialize and cleared in destroy, which puts the previous
	 * default handler back.
	 */
	private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;

	public StoveCore() {}

	/**
	 * Use this constructor when the game wants the SDK's UI broadcasts; registration happens
	 * later, on initialize success and on each resume.
	 */
	public StoveCore(BroadcastReceiver pReceiver) {
		palmpleReceiver = pReceiver;
	}

	/**
	 * 이벤트 옵저버 등록
	 *
	 * @param observer
	 */
	public void addStoveObserver(StoveNotifier.StoveObserver observer) {
		// Registration goes through a static method, so an observer added through one instance
		// hears the results of calls made through any instance.
		StoveNotifier.addStoveObserver(observer);
	}

	/**
	 * OS 레벨, 액티비티생성때 호출 메소드
	 *
	 * @param activity
	 */
	public void onCreate(Activity activity) {
		// Counts an app start that came from a push: the push_id extra is parsed as a long, and
		// any value of 0 or more sends the push-open funnel code. A missing extra or a value of -1
		// or lower sends nothing.
		if(activity.getIntent() != null){
			String result = activity.getIntent().getStringExtra("push_id");
			if(result != null && Long.valueOf(result) > -1L){
				AnalysisWrapper.getInstance().send(activity, AnalysisWrapper.FunnalCode.Main.code("11", "00"),AnalysisWrapper.ResultCode.Success);
			}
		}
	}

	/**
	 * 자동로그인 유무
	 *
	 * @param context
	 * @return
	 */
	public boolean getAutoLoginStatus(Context context) {
		// Answers from stored data alone, with no network call: true while a refresh token is
		// saved. notifyLogin saves it, and a failed auto login removes it.
		return !StoveUtils.isNull(StoveShare.getLoginRefreshToken(context));
	}

	/**
	 * The message is a string resource formatted with the app's label; it is one shared dialog for
	 * every permission that can no longer be requested.
	 */
	private void showNeedPermissionDialog(Context context) {
		if(!isShowNeedPermDlg) {
			// Set before show() so the later permission checks in the same checkPermission call
			// see it and skip their own dialog.
			isShowNeedPermDlg = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(S.getStringId(context, "main_alert_error_not_permission"), StoveUtils.getAppLabel(context)));
			builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					isShowNeedPermDlg = false;
				}
			});
			builder.setCancelable(false);
			builder.show();
		}
	}

	/**
	 * Returns true when nothing is requested, including when some permissions are denied for good
	 * and only the dialog was shown. Returns false when a permission request was issued; the answer
	 * arrives in the activity's onRequestPermissionsResult with requestId.
	 */
	public boolean checkPermission(Activity activity, int requestId) {
		boolean result = true;
		ArrayList<String> listNotPerms = new ArrayList<String>();

		// Each of the four permission blocks has the same form: granted permissions are skipped,
		// permissions denied for good open the dialog, and the rest go into listNotPerms.
		int hasPermExternalStorage = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasPermExternalStorage != PackageManager.PERMISSION_GRANTED) {
			// A permission requested before whose rationale flag is false was denied for good and
			// is not requested again. The explanatory dialog is shown instead, and the others
			// (never requested, or denied once) are collected for the request below.
			if (StoveShare.getPermissionRequested(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				StoveLogger.i(TAG, "ExternalStorage RequestPermissionRationale false.");
				showNeedPermissionDialog(activity);
			} else {
				listNotPerms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}

		// Same rule as storage, for contacts.
		int hasPermContacts = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
		if (hasPermContacts != PackageManager.PERMISSION_GRANTED) {
			if (StoveShare.getPermissionRequested(activity, Manifest.permission.READ_CONTACTS) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
				StoveLogger.i(TAG, "Contacts RequestPermissionRationale false.");
				showNeedPermissionDialog(activity);
			} else {
				listNotPerms.add(Manifest.permission.READ_CONTACTS);
			}
		}


		// Same rule, for audio recording.
		int hasPermRecordAudio = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
		if (hasPermRecordAudio != PackageManager.PERMISSION_GRANTED) {
			if (StoveShare.getPermissionRequested(activity, Manifest.permission.RECORD_AUDIO) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
				StoveLogger.i(TAG, "RecordAudio RequestPermissionRationale false.");
				showNeedPermissionDialog(activity);
			} else {
				listNotPerms.add(Manifest.permission.RECORD_AUDIO);
			}
		}

		// Same rule, for phone state.
		int hasPermPhoneState = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
		if (hasPermPhoneState != PackageManager.PERMISSION_GRANTED) {
			if (StoveShare.getPermissionRequested(activity, Manifest.permission.READ_PHONE_STATE) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
				StoveLogger.i(TAG, "PhoneState RequestPermissionRationale false.");
				showNeedPermissionDialog(activity);
			} else {
				listNotPerms.add(Manifest.permission.READ_PHONE_STATE);
			}
		}

		// Each permission is marked as requested before the system prompt, so the next call can
		// tell a permanent denial from one never asked. Example: nothing granted on first call, so
		// all four are requested and false returns; the user denies storage with don't-ask-again,
		// so the next call finds requested true and rationale false, shows the dialog and requests
		// only the remaining three.
		if(listNotPerms.size() > 0) {
			result = false;
			for (String perm : listNotPerms)
				StoveShare.setPermissionRequested(activity, perm);
			// All missing permissions go out in one request, so the activity gets one
			// onRequestPermissionsResult for this requestId.
			ActivityCompat.requestPermissions(activity, listNotPerms.toArray(new String[listNotPerms.size()]), requestId);
		}

		return result;
	}

	/**
	 * Invoke 실행 메소드. 호출자가 지정한 requestId 사용
	 *
	 * @param context
	 * @param api_id
	 * @param params
	 * @param requestId
	 */
	public void invoke(Context context, int api_id, JSONObject params, String requestId) {
		// Same dispatch table as the overload that makes its own id; the two switches must be
		// changed together. An id with no case does nothing and no observer is notified.
		StoveLogger.i(TAG, "invoke_" + api_id + "/requestId_" + requestId);
		switch (api_id) {
			// The 999x ids are the game's lifecycle events; they report nothing back through
			// StoveNotifier.
			case 9993:
				destroy(context, requestId);
				break;
			case 9991:
				pause(context, requestId);
				break;
			case 9992:
				resume(context, requestId);
				break;
			case 9994:
				start(context, requestId);
				break;
			case 9995:
				stop(context, requestId);
				break;
			// Initialization must succeed before the other API ids do real work; each checks
			// Stove.isInitialize first.
			case 0:
				initialize(context, requestId, params);
				break;
			case 1:
				autoLogin(context, requestId);
				break;
			case 2:
				palmpleLogout(context, requestId);
				break;
			case 3:
				palmpleUnregister(context, requestId);
				break;
			case 4:
				// launchUI reads params before any null check, so a missing params object is
				// replaced here with an empty one.
				launchUI(context, requestId, params == null ? new JSONObject() : params);
				break;
			case 5:
				purchase(context, requestId, params);
				break;
			case 6:
				configInfo(context, requestId);
				break;
			case 7:
				setCharacter(context, requestId, params);
				break;
			case 8:
				getPushInfo(context, requestId);
				break;
			case 9:
				setPushInfo(context, requestId, params);
				break;
			case 10:
				getGameAccessToken(context, requestId);
				break;
			case 11:
				showQuickMenu(context, requestId);
				break;
			case 12:
				hideQuickMenu(context, requestId);
				break;
			case 13:
				// Messenger requests go straight to MessengerSDK with the same request id and are
				// not checked here for initialization or login.
				MessengerSDK.getInstance().sendJsonToMessage(context, requestId, params);
				break;
			case 14:
				sendAnalysis(context, requestId, params);
				break;
			case 15:
				getMarketItemList(context, requestId);
				break;
			case 16:
				geustLogin(context, requestId);
				break;
			// Flushes the logger service first and then notifies that the analysis log was sent,
			// without waiting for a result.
			case -14:
				LoggerService.getInstance(context).send();
				StoveNotifier.notifySendAnalysisLog(context, requestId);
				break;
		}
	}

	/**
	 * Invoke 실행 메소드. 인자는 API ID, Parameter
	 *
	 * @param context
	 * @param api_id
	 * @param params
	 */
	public String invoke(Context context, int api_id) {
		// Shortcut for ids that take no parameters; returns the request id generated by the
		// three-argument overload.
		return invoke(context, api_id, null);
	}

	public String invoke(Context context, int api_id, JSONObject params) {
		// A fresh id from Packet.nextID is made for every call and returned, so the caller can
		// match the later notification to this call.
		String requestId = Packet.nextID();
		StoveLogger.i(TAG, "invoke_" + api_id + "/requestId_" + requestId);
		switch (api_id) {
			case 9993:
				destroy(context, requestId);
				break;
			case 9991:
				pause(context, requestId);
				break;
			case 9992:
				resume(context, requestId);
				break;
			case 9994:
				start(context, requestId);
				break;
			case 9995:
				stop(context, requestId);
				break;
			case 0:
				initialize(context, requestId, params);
				break;
			case 1:
				autoLogin(context, requestId);
				break;
			case 2:
				palmpleLogout(context, requestId);
				break;
			case 3:
				palmpleUnregister(context, requestId);
				break;
			case 4:
				launchUI(context, requestId, params == null ? new JSONObject() : params);
				break;
			case 5:
				purchase(context, requestId, params);
				break;
			case 6:
				configInfo(context, requestId);
				break;
			case 7:
				setCharacter(context, requestId, params);
				break;
			case 8:
				getPushInfo(context, requestId);
				break;
			case 9:
				setPushInfo(context, requestId, params);
				break;
			case 10:
				getGameAccessToken(context, requestId);
				break;
			case 11:
				showQuickMenu(context, requestId);
				break;
			case 12:
				hideQuickMenu(context, requestId);
				break;
			case 13:
				MessengerSDK.getInstance().sendJsonToMessage(context, requestId, params);
				break;
			case 14:
				sendAnalysis(context, requestId, params);
				break;
			case 15:
				getMarketItemList(context, requestId);
				break;
			case 16:
				geustLogin(context, requestId);
				break;
			case -14:
				LoggerService.getInstance(context).send();
				StoveNotifier.notifySendAnalysisLog(context, requestId);
				break;
		}
		// The id is returned even when api_id matched no case, in which case no notification will
		// ever carry it.
		return requestId;
	}

	/**
	 * Only failures are reported back through notifyAnalysis; a successful send produces no
	 * notification. A missing return_code defaults to "000", so {"funnel_code":"X"} sends X with
	 * "000". Errors thrown by the send are only logged.
	 */
	private void sendAnalysis(Context context, String requestId, JSONObject params){
		if(!Stove.isInitialize()){
			AnalysisModel analysisModel = new AnalysisModel(requestId, -1, "No Initialized.");
			StoveNotifier.notifyAnalysis(analysisModel);
		} else {
			if(params != null) {
				if(params.has("funnel_code")) {
					if(params.has("return_code")) {
						try{
							AnalysisWrapper.getInstance().send(context, params.optString("funnel_code"), params.optString("return_code"));
						}catch(Exception e){
							StoveLogger.e(TAG, e.toString());
						}
					} else {
						try {
							AnalysisWrapper.getInstance().send(context, params.optString("funnel_code"), "000");
						} catch (Exception e) {
							StoveLogger.e(TAG, e.toString());
						}
					}
				} else {
					// The two missing-code messages differ only by the trailing period, one for
					// params without funnel_code and one for null params.
					AnalysisModel analysisModel = new AnalysisModel(requestId, -1, "please input funnel_code.");
					StoveNotifier.notifyAnalysis(analysisModel);
				}
			} else {
				AnalysisModel analysisModel = new AnalysisModel(requestId, -1, "please input funnel_code");
				StoveNotifier.notifyAnalysis(analysisModel);
			}

		}
	}

	/**
	 * Follows the shared funnel pattern: step 00 on entry, step 01 with the initialization result,
	 * step 02 with the login result, and step 03 with the server result. Each check that fails
	 * notifies its error code and stops there.
	 */
	private void getPushInfo(final Context context, final String requestId) {
		AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("04", "00"), AnalysisWrapper.ResultCode.Success);
		if (!Stove.isInitialize()) {
			StoveToast.showDevToast(context, "GetPushState", 39005, "No Initialized");
			StoveNotifier.notifyGetPush(new GetPushModel(requestId, 39005, "No Initialized"));
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("04", "01"), AnalysisWrapper.ResultCode.NotInitialized);
		} else {
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("04", "01"), AnalysisWrapper.ResultCode.Success);
			if (!Stove.isLogin()) {
				StoveToast.showDevToast(context, "GetPushState", 39006, "No Logged in");
				StoveNotifier.notifyGetPush(new GetPushModel(requestId, 39006, "No Logged in"));
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("04", "02"), AnalysisWrapper.ResultCode.NotLogIn);
			} else {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("04", "02"), AnalysisWrapper.ResultCode.Success);
				
				// A valid stored token goes straight to the loader; otherwise a refresh is made
				// first, and only code 0 with a non-empty token lets the load run.
				if(Stove.isValidAccessToken(context)) {
					getPushInternalLoad(context, requestId);
				} else {
					refreshAccessToken(context, new StoveCoreInterface.OnRefreshAccessTokenCallback() {
						@Override
						public void onComplete(int return_code, String return_message, String access_token) {
							if (return_code == 0 && !StoveUtils.isNull(access_token)) {
								getPushInternalLoad(context, requestId);
							}else {
								AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("04", "02"), AnalysisWrapper.ResultCode.RefreshTokenServerError);
								StoveToast.showDevToast(context, "getPushInfo",40000,"Session Error. Check Platform Server.");
								StoveNotifier.notifyGetPush(new GetPushModel(requestId, 40000,"Session Error. Check Platform Server."));
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Interprets the loader result in four ways: code 0 reports is_active, token codes 11236 and
	 * 90001 refresh and reload, any other code is passed through, and a null result becomes 40000.
	 */
	private void getPushInternalLoad(final Context context, final String requestId){
		LoadManager.startLoad(new GetPushLoader(context, new LoadTask.OnLoadListener<GetPushResult>() {
			@Override
			public void onLoadSuccess(GetPushResult resultData) {
				if (resultData != null) {
					int return_code = resultData.getReturn_code();
					String return_message = resultData.getReturn_message();
					if (return_code == 0) {
						AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("04", "03"), AnalysisWrapper.ResultCode.Success);
						StoveToast.showDevToast(context, "GetPushState", return_code, return_message);
						StoveNotifier.notifyGetPush(new GetPushModel(requestId, return_code, return_message, resultData.isIs_active()));
					}else if (return_code == 11236 || return_code == 90001) {
						refreshAccessToken(context, new StoveCoreInterface.OnRefreshAccessTokenCallback() {
							@Override
							public void onComplete(int return_code, String return_message, String access_token) {
								if (return_code == 0 && !StoveUtils.isNull(access_token)) {
									getPushInternalLoad(context, requestId);
								} else {
									AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("04", "03"), AnalysisWrapper.ResultCode.RefreshTokenServerError);
									StoveToast.showDevToast(context, "getPushInfo",40000,"Session Error. Check Platform Server.");
									StoveNotifier.notifyGetPush(new GetPushModel(requestId, 40000,"Session Error. Check Platform Server."));
								}
							}
						});
					} else {
						AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("04", "03"), AnalysisWrapper.ResultCode.ServerError);
						StoveToast.showDevToast(context, "GetPushState",return_code, return_message);
						StoveNotifier.notifyGetPush(new GetPushModel(requestId, return_code, return_message));
					}
				} else {
					AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("04", "03"), AnalysisWrapper.ResultCode.ServerError);
					StoveToast.showDevToast(context, "GetPushState", 40000, "Session Error. Check Platform Server.");
					StoveNotifier.notifyGetPush(new GetPushModel(requestId, 40000, "Session Error. Check Platform Server."));
				}
			}
			
			@Override
			public void onLoadFail(int return_code, String return_message) {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("04", "03"), AnalysisWrapper.ResultCode.NetworkError);
				StoveToast.showDevToast(context, "GetPushState", return_code, return_message);
				StoveNotifier.notifyGetPush(new GetPushModel(requestId, return_code, return_message));
			}
		}));
	}
	
	private void setPushInfo(final Context context, final String requestId, final JSONObject params) {
		AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("03", "00"), AnalysisWrapper.ResultCode.Success);
		if (!Stove.isInitialize()) {
			StoveToast.showDevToast(context, "SetPushState", 39005, "No Initialized");
			StoveNotifier.notifySetPush(new SetPushModel(requestId, 39005, "No Initialized"));
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("03", "01"), AnalysisWrapper.ResultCode.NotInitialized);
		} else {
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("03", "01"), AnalysisWrapper.ResultCode.Success);
			if (!Stove.isLogin()) {
				StoveToast.showDevToast(context, "SetPushState", 39006, "No Logged in");
				StoveNotifier.notifySetPush(new SetPushModel(requestId, 39006, "No Logged in"));
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("03", "02"), AnalysisWrapper.ResultCode.NotLogIn);
			} else {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("03", "02"), AnalysisWrapper.ResultCode.Success);
				
				// params must hold is_active. No params, an empty object and an object without that
				// key are all answered with 39002, with different messages.
				if(params != null && params.length() > 0) {
					if(params.has("is_active")) {
						
						if(Stove.isValidAccessToken(context)) {
							setPushInternalLoad(context, requestId, params);
						} else {
							refreshAccessToken(context, new StoveCoreInterface.OnRefreshAccessTokenCallback() {
								@Override
								public void onComplete(int return_code, String return_message, String access_token) {
									if (return_code == 0 && !StoveUtils.isNull(access_token)) {
										setPushInternalLoad(context, requestId, params);
									} else {
										AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("03", "02"), AnalysisWrapper.ResultCode.RefreshTokenServerError);
										StoveToast.showDevToast(context, "setPushInfo",40000,"Session Error. Check Platform Server.");
										StoveNotifier.notifySetPush(new SetPushModel(requestId, 40000,"Session Error. Check Platform Server."));
									}
								}
							});
						}
					} else {
						AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("03", "03"), AnalysisWrapper.ResultCode.InvalidParams);
						StoveToast.showDevToast(context, "SetPushState", 39002, "Invalid Param");
						StoveNotifier.notifySetPush(new SetPushModel(requestId, 39002, "is_active not exist."));
					}
				} else {
					AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("03", "03"), AnalysisWrapper.ResultCode.InvalidParams);
					StoveToast.showDevToast(context, "SetPushState", 39002, "Invalid Param");
					StoveNotifier.notifySetPush(new SetPushModel(requestId, 39002, "Invalid Param"));
				}
			}
		}
	}
	
	private void setPushInternalLoad(final Context context, final String requestId, final JSONObject params){
		// optBoolean turns any is_active value that is not a boolean or the text "true" into
		// false, which is then sent as the new push setting.
		LoadManager.startLoad(new SetPushLoader(context,params.optBoolean("is_active"), new LoadTask.OnLoadListener<SetPushResult>() {
			@Override
			public void onLoadSuccess(SetPushResult resultData) {
				if (resultData != null) {
					int return_code = resultData.getReturn_code();
					String return_message = resultData.getReturn_message();
					if (return_code == 0) {
						AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("03", "03"), AnalysisWrapper.ResultCode.Success);
						StoveToast.showDevToast(context, "SetPushState", return_code, return_message);
						StoveNotifier.notifySetPush(new SetPushModel(requestId, return_code, return_message));
					}else if (return_code == 11236 || return_code == 90001) {
						refreshAccessToken(context, new StoveCoreInterface.OnRefreshAccessTokenCallback() {
							@Override
							public void onComplete(int return_code, String return_message, String access_token) {
								if (return_code == 0 && !StoveUtils.isNull(access_token)) {
									setPushInternalLoad(context, requestId, params);
								} else {
									AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("03", "03"), AnalysisWrapper.ResultCode.RefreshTokenServerError);
									StoveToast.showDevToast(context, "setPushInfo",40000,"Session Error. Check Platform Server.");
									StoveNotifier.notifySetPush(new SetPushModel(requestId, 40000,"Session Error. Check Platform Server."));
								}
							}
						});
					} else {
						AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("03", "03"), AnalysisWrapper.ResultCode.ServerError);
						StoveToast.showDevToast(context, "SetPushState",return_code, return_message);
						StoveNotifier.notifySetPush(new SetPushModel(requestId, return_code, return_message));
					}
				} else {
					AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("03", "03"), AnalysisWrapper.ResultCode.ServerError);
					StoveToast.showDevToast(context, "SetPushState", 40000, "Session Error. Check Platform Server.");
					StoveNotifier.notifySetPush(new SetPushModel(requestId, 40000, "Session Error. Check Platform Server."));
				}
			}
			
			@Override
			public void onLoadFail(int return_code, String return_message) {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("03", "03"), AnalysisWrapper.ResultCode.NetworkError);
				StoveToast.showDevToast(context, "SetPushState", return_code, return_message);
				StoveNotifier.notifySetPush(new SetPushModel(requestId, return_code, return_message));
			}
		}));
	}

	/**
	 * getMarketItemList API
	 *
	 * @param context
	 */
	private void getMarketItemList(final Context context, final String requestId) {
		// Sends no funnel analytics and tests the member number rather than isLogin, so it works
		// after login even before a character is set. Every result is tagged with api id 15.
		if (!Stove.isInitialize()) {
			StoveToast.showDevToast(context, "getMarketItemList", 39005, "No Initialized");
			StoveNotifier.notifyMarketGameList(new GetMarketGameListResult(15, requestId,39005, "No Initialized"));
		} else if (Stove.getMemberNo() < 0L) {
			StoveToast.showDevToast(context, "getMarketItemList", 39006, "No Logged in");
			StoveNotifier.notifyMarketGameList(new GetMarketGameListResult(15, requestId,39006, "No Logged in"));
		} else {
			// Same token check as the other handlers; a failed refresh is reported as 40000.
			if(Stove.isValidAccessToken(context)) {
				getMarketItemListInternal(context, requestId);
			} else {
				refreshAccessToken(context, new StoveCoreInterface.OnRefreshAccessTokenCallback() {
					@Override
					public void onComplete(int return_code, String return_message, String access_token) {
						if (return_code == 0 && !StoveUtils.isNull(access_token)) {
							getMarketItemListInternal(context, requestId);
						} else {
							StoveToast.showDevToast(context, "getMarketItemList", 40000, "Session Error. Check Platform Server.");
							StoveNotifier.notifyMarketGameList(new GetMarketGameListResult(15,
									requestId, 40000, "Session Error. Check Platform Server."));
						}
					}
				});
			}
		}
	}
	
	/**
	 * On success, and on server codes other than the token codes, the loader's own result object
	 * is forwarded after stamping it with the request id and api id 15, so the observer gets the
	 * full server payload.
	 */
	private void getMarketItemListInternal(final Context context, final String requestId) {
		LoadManager.startLoad(new GetMarketGameListLoader(context, new LoadTask.OnLoadListener<GetMarketGameListResult>() {
			@Override
			public void onLoadSuccess(GetMarketGameListResult resultData) {
				if (resultData != null) {
					int return_code = resultData.getReturn_code();
					if (return_code == 0) {
						resultData.setRequest_id(requestId);
						resultData.setApi_id(15);
						StoveNotifier.notifyMarketGameList(resultData);
					} else if (return_code == 11236 || return_code == 90001) {
						refreshAccessToken(context, new StoveCoreInterface.OnRefreshAccessTokenCallback() {
							@Override
							public void onComplete(int return_code, String return_message, String access_token) {
								if (return_code == 0 && !StoveUtils.isNull(access_token)) {
									getMarketItemListInternal(context, requestId);
								} else {
									StoveToast.showDevToast(context, "getMarketItemList",40000,"Session Error. Check Platform Server.");
									StoveNotifier.notifyMarketGameList(new GetMarketGameListResult(15,
											requestId, 40000,"Session Error. Check Platform Server."));
								}
							}
						});
					} else {
						// server error: report it instead of retrying
						resultData.setRequest_id(requestId);
						resultData.setApi_id(15);
						StoveNotifier.notifyMarketGameList(resultData);
					}
				} else {
					StoveToast.showDevToast(context, "getMarketItemList", 39001, "Network Error");
					StoveNotifier.notifyMarketGameList(new GetMarketGameListResult(15,
							requestId, 39001, "Network Error"));
				}
			}
			
			@Override
			public void onLoadFail(int return_code, String return_message) {
				StoveToast.showDevToast(context, "getMarketItemList", return_code, return_message);
				StoveNotifier.notifyMarketGameList(new GetMarketGameListResult(15, requestId, return_code, return_message));
			}
		}));
	}

	/**
	 * GameAccessToken API
	 *
	 * @param context
	 */
	private void getGameAccessToken(final Context context, final String requestId) {
		// Uses funnel steps 00 to 03 of the main code, and tests only for a negative member
		// number, so it works before setCharacter marks the session as logged in.
		AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("00", "00"), AnalysisWrapper.ResultCode.Success);
		if (!Stove.isInitialize()) {
			StoveToast.showDevToast(context, "GameAccessToken", 39005, "No Initialized");
			StoveNotifier.notifyGameAccessToken(new GameAccessTokenModel(requestId, 39005, "No Initialized"));
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("00", "01"), AnalysisWrapper.ResultCode.NotInitialized);
		} else {
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("00", "01"), AnalysisWrapper.ResultCode.Success);
			if (Stove.getMemberNo() < 0) {
				StoveToast.showDevToast(context, "GameAccessToken", 39006, "No Logged in");
				StoveNotifier.notifyGameAccessToken(new GameAccessTokenModel(requestId, 39006, "No Logged in"));
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("00", "02"), AnalysisWrapper.ResultCode.NotLogIn);
			}  else {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("00", "02"), AnalysisWrapper.ResultCode.Success);
				
				if(Stove.isValidAccessToken(context)) {
					getGameAccessTokenInternal(context, requestId);
				} else {
					refreshAccessToken(context, new StoveCoreInterface.OnRefreshAccessTokenCallback() {
						@Override
						public void onComplete(int return_code, String return_message, String access_token) {
							if (return_code == 0 && !StoveUtils.isNull(access_token)) {
								getGameAccessTokenInternal(context, requestId);
							}else {
								AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("00", "03"), AnalysisWrapper.ResultCode.RefreshTokenServerError);
								StoveToast.showDevToast(context, "GetGameAccessToken",40000,"Session Error. Check Platform Server.");
								StoveNotifier.notifyGameAccessToken(new GameAccessTokenModel(requestId, 40000,"Session Error. Check Platform Server."));
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * On code 0 the game access token from the server goes into the notification; other outcomes
	 * follow the same four-way handling as getPushInternalLoad.
	 */
	private void getGameAccessTokenInternal(final Context context, final String requestId){
		LoadManager.startLoad(new GameAccessTokenLoader(context, new LoadTask.OnLoadListener<GameAccessTokenResult>() {
			@Override
			public void onLoadSuccess(GameAccessTokenResult resultData) {
				if (resultData != null) {
					int return_code = resultData.getReturn_code();
					String return_message = resultData.getReturn_message();
					
					if (return_code == 0) {
						AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("00", "03"), AnalysisWrapper.ResultCode.Success);
						StoveToast.showDevToast(context, "GameAccessToken", return_code, return_message);
						StoveNotifier.notifyGameAccessToken(new GameAccessTokenModel(requestId, return_code, return_message,resultData.getGame_access_token()));
					}else if (return_code == 11236 || return_code == 90001) {
						refreshAccessToken(context, new StoveCoreInterface.OnRefreshAccessTokenCallback() {
							@Override
							public void onComplete(int return_code, String return_message, String access_token) {
								if (return_code == 0 && !StoveUtils.isNull(access_token)) {
									getGameAccessTokenInternal(context, requestId);
								} else {
									AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("00", "03"), AnalysisWrapper.ResultCode.RefreshTokenServerError);
									StoveToast.showDevToast(context, "GetGameAccessToken",40000,"Session Error. Check Platform Server.");
									StoveNotifier.notifyGameAccessToken(new GameAccessTokenModel(requestId, 40000,"Session Error. Check Platform Server."));
								}
							}
						});
					} else {
						AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("00", "03"), AnalysisWrapper.ResultCode.ServerError);
						StoveToast.showDevToast(context, "GameAccessToken",return_code, return_message);
						StoveNotifier.notifyGameAccessToken(new GameAccessTokenModel(requestId, return_code, return_message));
					}
				} else {
					AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("00", "03"), AnalysisWrapper.ResultCode.ServerError);
					StoveToast.showDevToast(context, "GameAccessToken", 40000, "Session Error. Check Platform Server.");
					StoveNotifier.notifyGameAccessToken(new GameAccessTokenModel(requestId, 40000, "Session Error. Check Platform Server."));
				}
			}
			
			@Override
			public void onLoadFail(int return_code, String return_message) {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("00", "03"), AnalysisWrapper.ResultCode.NetworkError);
				StoveToast.showDevToast(context, "GameAccessToken", return_code, return_message);
				StoveNotifier.notifyGameAccessToken(new GameAccessTokenModel(requestId, return_code, return_message));
			}
		}));
	}

	/**
	 * Show QuickMenu
	 *
	 * @param context
	 */
	private void showQuickMenu(final Context context, final String requestId) {
		// Shows the menu without any server call. The persistent show flag is set before the
		// button is displayed, and success is notified at once, synchronously.
		AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("05", "00"), AnalysisWrapper.ResultCode.Success);
		if (!Stove.isInitialize()) {
			StoveToast.showDevToast(context, "ShowQuickMenu", 39005, "No Initialized");
			StoveNotifier.notifyShowQuickMenu(new ShowQuickMenuModel(requestId, 39005, "No Initialized"));
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("05", "01"), AnalysisWrapper.ResultCode.NotInitialized);
		} else {
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("05", "01"), AnalysisWrapper.ResultCode.Success);
			if (!Stove.isLogin()) {
				StoveToast.showDevToast(context, "ShowQuickMenu", 39006, "No Logged in");
				StoveNotifier.notifyShowQuickMenu(new ShowQuickMenuModel(requestId, 39006, "No Logged in"));
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("05", "02"), AnalysisWrapper.ResultCode.NotLogIn);
			} else {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("05", "02"), AnalysisWrapper.ResultCode.Success);
				StoveShare.setQuickMenuShowFlag(context, true);
				StoveQuickButton.getInstance(context).displayQuickMenu();
				StoveNotifier.notifyShowQuickMenu(new ShowQuickMenuModel(requestId, 0, "Success"));
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("05", "03"), AnalysisWrapper.ResultCode.Success);
			}
		}
	}

	/**
	 * Hide QuickMenu
	 *
	 * @param context
	 */
	private void hideQuickMenu(final Context context, final String requestId) {
		// Mirrors showQuickMenu in reverse order: the button is removed before the persistent flag
		// is cleared.
		AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("06", "00"), AnalysisWrapper.ResultCode.Success);
		if (!Stove.isInitialize()) {
			StoveToast.showDevToast(context, "HideQuickMenu", 39005, "No Initialized");
			StoveNotifier.notifyHideQuickMenu(new HideQuickMenuModel(requestId, 39005, "No Initialized"));
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("06", "01"), AnalysisWrapper.ResultCode.NotInitialized);
		} else {
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("06", "01"), AnalysisWrapper.ResultCode.Success);
			if (!Stove.isLogin()) {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("06", "02"), AnalysisWrapper.ResultCode.NotLogIn);
				StoveToast.showDevToast(context, "HideQuickMenu", 39006, "No Logged in");
				StoveNotifier.notifyHideQuickMenu(new HideQuickMenuModel(requestId, 39006, "No Logged in"));
			} else {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("06", "02"), AnalysisWrapper.ResultCode.Success);
				StoveQuickButton.getInstance(context).removeQuickMenu();
				StoveShare.setQuickMenuShowFlag(context, false);
				StoveNotifier.notifyHideQuickMenu(new HideQuickMenuModel(requestId, 0, "Success"));
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("06", "03"), AnalysisWrapper.ResultCode.Success);
			}
		}
	}

	/**
	 * Returns false when the package has no meta-data bundle, when the
	 * com.facebook.sdk.ApplicationId entry is missing or empty, or when the package cannot be
	 * found; initialize refuses to go on in those cases.
	 */
	private boolean checkFacebookAppId(Context context) {
		boolean ret = true;
		try {
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			if (bundle == null) {
				ret = false;
			} else {
				String app_id = bundle.getString("com.facebook.sdk.ApplicationId");
				if (StoveUtils.isNull(app_id))
					ret = false;
			}

		} catch (PackageManager.NameNotFoundException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Initialize
	 *
	 * @param context
	 * @param params
	 */
	private void initialize(final Context context, final String requestId, final JSONObject params) {
		// Runs a chain of checks and async loads with Initialize funnel steps 00 to 05: app id
		// check, push registration, already-initialized check, network check, online settings,
		// then the InitializeLoader. Only a server answer of 0 marks the SDK initialized. Every
		// path ends in one notifyInitialize.
		AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Initialize.code("00", "00"), AnalysisWrapper.ResultCode.Success);
		if (!checkFacebookAppId(context)) {
			StoveToast.showDevToast(context, "Initialize", 39010, "Check the facebook appid in meta-data of AndroidManifest.xml");
			StoveNotifier.notifyInitialize(new InitializeModel(requestId, 39010, "Check the facebook appid in meta-data of AndroidManifest.xml"));
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Initialize.code("01", "00"), AnalysisWrapper.ResultCode.FacebookAppIdNotExist);
		} else {
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Initialize.code("01", "00"), AnalysisWrapper.ResultCode.Success);
			
			// Registration is attempted before the already-initialized check, so even a repeated
			// initialize call registers when no push id is stored yet.
			if (StoveUtils.isNull(StoveShare.getGCMRegID(context)))
				GCMRegister.register(context);
			
			if (Stove.isInitialize()) {
				StoveToast.showDevToast(context, "Initialize", 39007, "Already Initialize.");
				StoveNotifier.notifyInitialize(new InitializeModel(requestId, 39007, "Already Initialize."));
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Initialize.code("02", "00"), AnalysisWrapper.ResultCode.AlreadyInitialized);
			} else {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Initialize.code("02", "00"), AnalysisWrapper.ResultCode.Success);
				// Fails fast with 39001 when there is no connection, before any request is made.
				if (!StoveUtils.isAvailableNetwork(context)) {
					StoveToast.showDevToast(context, "Initialize", 39001, "Check network connection.");
					StoveNotifier.notifyInitialize(new InitializeModel(requestId, 39001, "Please check network connection."));
					AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Initialize.code("03", "00"), AnalysisWrapper.ResultCode.NetworkError);
				} else {
					AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Initialize.code("03", "00"), AnalysisWrapper.ResultCode.Success);
					
					// Online settings load first because StoveURL.initUrls and the logging flag
					// depend on them. The InitializeLoader is started only from this callback,
					// after the URLs are set.
					OnlineSetting.getInstance().loadSetting(context, new OnlineSettingInterface.OnOnlineSettingCallback() {
						@Override
						public void onComplete(int return_code, String return_message) {
							StoveLogger.d(TAG, "OnlineSeeting loadSetting - onComplete : " + return_code + "/ " + return_message);
							if (return_code == 0) {
								AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Initialize.code("04", "00"), AnalysisWrapper.ResultCode.Success);
								StoveURL.initUrls(context);
								// The log flag comes from the server's online settings, so logging
								// can change on each initialize.
								StoveConfig.STOVE_FLAG_SHOW_LOG = OnlineSetting.getInstance().isLogging();

								// Popup-notice bookkeeping is reset before the initialize request;
								// PopupNoticeLoader later filters notices against it.
								StoveShare.initPopupNoticeListInfo(context);
								LoadManager.startLoad(new InitializeLoader(context, new LoadTask.OnLoadListener<InitializeResult>() {
									@Override
									public void onLoadSuccess(InitializeResult resultData) {
										if (resultData != null) {

											// A crash saved by a previous run is sent and then
											// removed as soon as any non-null initialize result
											// arrives, whatever its return code.
											if (StoveShare.getUncaughtInfo(context) != null) {
												AnalysisUnCaughtEntity crashEntity = StoveGson.gson.fromJson(StoveShare.getUncaughtInfo(context), AnalysisUnCaughtEntity.class);
												AnalysisWrapper.getInstance().sendCrashReport(context, crashEntity);
												StoveShare.removeUncaughtInfo(context);
											}

											int return_code = resultData.getReturn_code();
											String return_message = resultData.getReturn_message();
											if (return_code == 0) {
												// Marked initialized before the rest of the setup,
												// so the receiver registration and quick-menu
												// defaults below run in the initialized state.
												Stove.setInitialize(true);

												// Installed only on success; destroy casts this
												// field back to StoveUncaughtExceptionHandler to
												// restore the handler that was in place before.
												mUncaughtExceptionHandler = new StoveUncaughtExceptionHandler(context);
												Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);

												String inAppBillingKey = resultData.getIn_app_billing_key();

												Stove.setMarketType(resultData.getMarket_type());
												// The SMS advertising policy from the server is kept
												// only when the device language is Korean; any other
												// language stores "N". autoLogin's SMS-agree screen
												// needs "Y", so it can appear only on
												// Korean-language devices.
												if (Locale.getDefault().getLanguage().equals("ko")) {
													Stove.setCompanyInfo(resultData.getCompany_image(), resultData.getCompany_name(), resultData.getCompany_id(), resultData.getSms_ad_policy_yn());
												} else {
													Stove.setCompanyInfo(resultData.getCompany_image(), resultData.getCompany_name(), resultData.getCompany_id(), "N");
												}
												
												//등록된 리시버가 있다면 등록
												registerPalmpleReceiver(context);

												// The billing key is trimmed and stored for the
												// purchase-restore helpers, which do nothing but log
												// analytics when it is empty.
												if (!StoveUtils.isNull(inAppBillingKey))
													StoveShare.setInAppBillingKey(context, inAppBillingKey.trim());

												// Default quick-menu positions come from the
												// initialize params, and setQuickMenuDefaultPosition
												// applies them only once per install.
												if (params != null)
													setQuickMenuDefaultPosition(context, params);


												AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Initialize.code("05", "00"), AnalysisWrapper.ResultCode.Success);
											} else {
												AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Initialize.code("05", "00"), AnalysisWrapper.ResultCode.ServerError);
											}
											// The server's own code and message are passed on
											// whether or not it was 0.
											StoveToast.showDevToast(context, "Initialize", return_code, return_message);
											StoveNotifier.notifyInitialize(new InitializeModel(requestId, return_code, return_message));
										} else {
											AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Initialize.code("05", "00"), AnalysisWrapper.ResultCode.ServerError);
											StoveToast.showDevToast(context, "Initialize", 40000, "Network Error.");
											StoveNotifier.notifyInitialize(new InitializeModel(requestId, 40000, "Server Error."));
										}
									}

									// A loader failure keeps the loader's code and message.
									@Override
									public void onLoadFail(int return_code, String return_message) {
										StoveLogger.d(TAG, "OnlineSeeting loadSetting - onLoadFail : " + return_code + "/ " + return_message);
										AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Initialize.code("05", "00"), AnalysisWrapper.ResultCode.NetworkError);
										StoveToast.showDevToast(context, "Initialize", return_code, return_message);
										StoveNotifier.notifyInitialize(new InitializeModel(requestId, return_code, return_message));
									}
								}));
							} else {
								// An online-settings failure stops the chain before the initialize
								// request, and the SDK stays uninitialized.
								AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Initialize.code("04", "00"), AnalysisWrapper.ResultCode.OnlineSettingError);
								StoveToast.showDevToast(context, "Initialize", return_code, return_message);
								StoveNotifier.notifyInitialize(new InitializeModel(requestId, return_code, return_message));
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Applies the game's default quick-menu positions only on the first initialize ever, tracked
	 * by a persistent flag that is cleared before the positions are written. Missing keys become 0
	 * through optInt: {"portrait_x":10,"portrait_y":20} stores portrait (10,20) and landscape
	 * (0,0).
	 */
	private void setQuickMenuDefaultPosition(Context context, JSONObject params) {
		boolean isFirst = StoveShare.getQuickMenuFirstInit(context);

		if (isFirst) {
			StoveShare.setQuickMenuFirstInit(context, false);
			int port_x = params.optInt("portrait_x");
			int port_y = params.optInt("portrait_y");
			int land_x = params.optInt("landscape_x");
			int land_y = params.optInt("landscape_y");

			JSONObject port_json = new JSONObject();
			JSONObject land_json = new JSONObject();

			try {
				port_json.put("position_x", port_x);
				port_json.put("position_y", port_y);
				land_json.put("position_x", land_x);
				land_json.put("position_y", land_y);

				// The boolean picks the orientation slot: false stores the portrait position and
				// true the landscape one.
				StoveShare.setQuickMenuPosition(context, port_json.toString(), false);
				StoveShare.setQuickMenuPosition(context, land_json.toString(), true);
			} catch (JSONException e) {
				StoveLogger.e(TAG, e.toString());
			}
		}
	}

	/**
	 * AutoLogin API
	 *
	 * @param context
	 */
	private void autoLogin(final Context context, final String requestId) {
		// Logs in from the stored refresh token through AutoLoginLoader, or hands off to a UI
		// broadcast (SMS agree, notice, ban, update, terms). When it hands off, no login
		// notification is sent here; the receiver's flow takes over with the same request id.
		AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("00", "00"), AnalysisWrapper.ResultCode.Success);
		if (!Stove.isInitialize()) {
			StoveToast.showDevToast(context, "Login", 39005, "No Initialized");
			StoveNotifier.notifyLogin(new LoginModel(requestId, 39005, "No Initialized"));
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("01", "00"), AnalysisWrapper.ResultCode.NotInitialized);
		} else {
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("01", "00"), AnalysisWrapper.ResultCode.Success);
			// A member number above zero counts as already logged in; zero or negative lets the
			// login proceed.
			if (Stove.getMemberNo() > 0l) {
				StoveToast.showDevToast(context, "Login", 39008, "Already Logged in");
				StoveNotifier.notifyLogin(new LoginModel(requestId, 39008, "Already Logged in"));
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("02", "00"), AnalysisWrapper.ResultCode.AlreadyLogged);
			} else {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("02", "00"), AnalysisWrapper.ResultCode.Success);
				// Shows the SMS-agree screen instead of logging in when a refresh token is stored,
				// SMS auto login has not been agreed yet, and the policy is "Y". setCharacter sets
				// the agreed flag, so this screen appears at most until the first successful
				// character selection.
				if (!StoveUtils.isNull(StoveShare.getLoginRefreshToken(context)) && !StoveShare.getSmsAutoLoginFlag(context)
						&& Stove.getSmsPolicyYn().equals("Y")) {
					displayPalmpleUI(context, requestId, "com.palmple.action.SMS_AGREE", null);
				} else {
					LoadManager.startLoad(new AutoLoginLoader(context, new LoadTask.OnLoadListener<AutoLoginResult>() {
						@Override
						public void onLoadSuccess(AutoLoginResult autologinResult) {
							if (autologinResult != null) {
								int return_code = autologinResult.getReturn_code();
								String return_message = autologinResult.getReturn_message();
								if (return_code == 0) {
									AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("03", "00"), AnalysisWrapper.ResultCode.Success);
									NoticeInfo noticeInfo = autologinResult.getNotice_info();
									UpdateInfo updateInfo = autologinResult.getUpdate_info();

									// A notice outranks an update and the account: notice_code 1
									// opens the NOTICE screen, and any other code opens BAN.
									if (noticeInfo != null) {
										StoveLogger.d(TAG, "NoticeMessage!!");
										if (noticeInfo.getNotice_code() == 1)
											displayPalmpleUI(context, requestId, "com.palmple.action.NOTICE", StoveGson.gson.toJson(noticeInfo));
										else
											displayPalmpleUI(context, requestId, "com.palmple.action.BAN", StoveGson.gson.toJson(noticeInfo));
									} else {
										if (updateInfo != null) {
											StoveLogger.d(TAG, "UpdateMessage!!");
											// Update code 2 always opens the update screen. Code 1
											// opens it only if the user has not cancelled an
											// update before. Example: code 1 with cancel state
											// true falls through to the account check and logs in.
											if (updateInfo.getUpdate_code() == 2 || (updateInfo.getUpdate_code() == 1 && !Stove.getUpdateCancelState())) {
												displayPalmpleUI(context, requestId, "com.palmple.action.UPDATE", StoveGson.gson.toJson(updateInfo));
												// Leaves the callback with no login notification;
												// the update screen takes over.
												return;
											}
										}

										AccountInfo accInfo = autologinResult.getAccount_info();
										// A successful answer without account info means the terms
										// screen must be shown before an account exists.
										if (accInfo == null) {
											displayPalmpleUI(context, requestId, "com.palmple.action.TERMS", null);
										} else {
											Stove.setAccountInfo(accInfo);
											Stove.setAccessToken(context, autologinResult.getAccess_token());
											// expires_in is added to the current time in
											// milliseconds. Example: "3600000" sets expiry one
											// hour ahead and, unless the heartbeat test flag is
											// set, a heartbeat time of 1800000, half the same
											// value.
											Stove.setExpire_time(context, System.currentTimeMillis() + Long.valueOf(autologinResult.getExpires_in()));

											// With the test flag set, the heartbeat interval keeps
											// whatever value it already had.
											if (!StoveConfig.STOVE_FLAG_HEARTBEAT_TEST){
												HeartbeatService.HEART_BEAT_TIME = Integer.valueOf(autologinResult.getExpires_in()) / 2;
											}

											notifyLogin(context, requestId, return_code, return_message, accInfo);
										}
									}
								} else if (return_code == 10122) {
									AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("03", "00"), AnalysisWrapper.ResultCode.MemberIsBan);
									displayPalmpleUI(context, requestId, "com.palmple.action.BAN", StoveGson.gson.toJson(autologinResult.getNotice_info()));
								} else {
									AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("03", "00"), AnalysisWrapper.ResultCode.ServerError);
									// Any other server error deletes the stored refresh token, so
									// getAutoLoginStatus turns false and the next attempt does not
									// reuse it.
									StoveShare.removeLoginRefreshToken(context);
									notifyLogin(context, requestId, return_code, return_message, null);
								}
							} else {
								AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("03", "00"), AnalysisWrapper.ResultCode.ServerError);
								notifyLogin(context, requestId, 40000, "Session Error. Check Platform Server.", null);
							}
						}

						@Override
						public void onLoadFail(int return_code, String return_message) {
							AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("03", "00"), AnalysisWrapper.ResultCode.NetworkError);
							notifyLogin(context, requestId, return_code, return_message, null);
						}
					}));
				}
			}
		}
	}

	/**
	 * Same flow as autoLogin, with the same loader and the same checks, but with the guest
	 * SMS-agree and guest terms actions. Changes to one login flow usually need the same change in
	 * the other.
	 */
	private void geustLogin(final Context context, final String requestId) {
		AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("00", "00"), AnalysisWrapper.ResultCode.Success);
		if (!Stove.isInitialize()) {
			StoveToast.showDevToast(context, "Login", 39005, "No Initialized");
			StoveNotifier.notifyLogin(new LoginModel(requestId, 39005, "No Initialized"));
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("01", "00"), AnalysisWrapper.ResultCode.NotInitialized);
		} else {
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("01", "00"), AnalysisWrapper.ResultCode.Success);
			if (Stove.getMemberNo() > 0l) {
				StoveToast.showDevToast(context, "Login", 39008, "Already Logged in");
				StoveNotifier.notifyLogin(new LoginModel(requestId, 39008, "Already Logged in"));
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("02", "00"), AnalysisWrapper.ResultCode.AlreadyLogged);
			} else {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("02", "00"), AnalysisWrapper.ResultCode.Success);
				if (!StoveUtils.isNull(StoveShare.getLoginRefreshToken(context)) && !StoveShare.getSmsAutoLoginFlag(context)
						&& Stove.getSmsPolicyYn().equals("Y")) {
					displayPalmpleUI(context, requestId, "com.palmple.action.SMS_AGREE_GUEST", null);
				} else {
					LoadManager.startLoad(new AutoLoginLoader(context, new LoadTask.OnLoadListener<AutoLoginResult>() {
						@Override
						public void onLoadSuccess(AutoLoginResult autologinResult) {
							if (autologinResult != null) {
								int return_code = autologinResult.getReturn_code();
								String return_message = autologinResult.getReturn_message();
								if (return_code == 0) {
									AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("03", "00"), AnalysisWrapper.ResultCode.Success);
									NoticeInfo noticeInfo = autologinResult.getNotice_info();
									UpdateInfo updateInfo = autologinResult.getUpdate_info();

									if (noticeInfo != null) {
										StoveLogger.d(TAG, "NoticeMessage!!");
										if (noticeInfo.getNotice_code() == 1)
											displayPalmpleUI(context, requestId, "com.palmple.action.NOTICE", StoveGson.gson.toJson(noticeInfo));
										else
											displayPalmpleUI(context, requestId, "com.palmple.action.BAN", StoveGson.gson.toJson(noticeInfo));
									} else {
										if (updateInfo != null) {
											StoveLogger.d(TAG, "UpdateMessage!!");
											if (updateInfo.getUpdate_code() == 2 || (updateInfo.getUpdate_code() == 1 && !Stove.getUpdateCancelState())) {
												displayPalmpleUI(context, requestId, "com.palmple.action.UPDATE", StoveGson.gson.toJson(updateInfo));
												return;
											}
										}
										AccountInfo accInfo = autologinResult.getAccount_info();
										if (accInfo == null) {
											displayPalmpleUI(context, requestId, "com.palmple.action.TERMS_GUEST", null);
										} else {
											Stove.setAccountInfo(accInfo);
											Stove.setAccessToken(context, autologinResult.getAccess_token());
											Stove.setExpire_time(context, System.currentTimeMillis() + Long.valueOf(autologinResult.getExpires_in()));

											if (!StoveConfig.STOVE_FLAG_HEARTBEAT_TEST){
												HeartbeatService.HEART_BEAT_TIME = Integer.valueOf(autologinResult.getExpires_in()) / 2;
											}

											notifyLogin(context, requestId, return_code, return_message, accInfo);
										}
									}
								} else if (return_code == 10122) {
									AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("03", "00"), AnalysisWrapper.ResultCode.MemberIsBan);
									displayPalmpleUI(context, requestId, "com.palmple.action.BAN", StoveGson.gson.toJson(autologinResult.getNotice_info()));
								} else {
									AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("03", "00"), AnalysisWrapper.ResultCode.ServerError);
									StoveShare.removeLoginRefreshToken(context);
									notifyLogin(context, requestId, return_code, return_message, null);
								}
							} else {
								AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("03", "00"), AnalysisWrapper.ResultCode.ServerError);
								notifyLogin(context, requestId, 40000, "Session Error. Check Platform Server.", null);
							}
						}

						@Override
						public void onLoadFail(int return_code, String return_message) {
							AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("03", "00"), AnalysisWrapper.ResultCode.NetworkError);
							notifyLogin(context, requestId, return_code, return_message, null);
						}
					}));
				}
			}
		}
	}

	/**
	 * palmpleLogout API
	 *
	 * @param context
	 */
	private void palmpleLogout(final Context context, final String requestId) {
		// Guards and token refresh for logout; the server call and cleanup happen in logout().
		// Only a negative member number is rejected as not logged in.
		AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("01", "00"), AnalysisWrapper.ResultCode.Success);
		if (!Stove.isInitialize()) {
			StoveToast.showDevToast(context, "Logout", 39005, "No Initialized");
			StoveNotifier.notifyLogout(new LogoutModel(requestId, 39005, "No Initialized"));
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("01", "01"), AnalysisWrapper.ResultCode.NotInitialized);
		} else {
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("01", "01"), AnalysisWrapper.ResultCode.Success);
			if (Stove.getMemberNo() < 0) {
				StoveToast.showDevToast(context, "Logout", 39006, "No Logged in");
				StoveNotifier.notifyLogout(new LogoutModel(requestId, 39006, "No Logged in"));
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("01", "02"), AnalysisWrapper.ResultCode.NotLogIn);
			} else {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("01", "02"), AnalysisWrapper.ResultCode.Success);
				
				if(Stove.isValidAccessToken(context)) {
					logout(context, requestId);
				} else {
					refreshAccessToken(context, new StoveCoreInterface.OnRefreshAccessTokenCallback() {
						@Override
						public void onComplete(int return_code, String return_message, String access_token) {
							if (return_code == 0 && !StoveUtils.isNull(access_token)) {
								logout(context, requestId);
							}else {
								AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("01", "02"), AnalysisWrapper.ResultCode.RefreshTokenServerError);
								StoveToast.showDevToast(context, "Logout",40000,"Session Error. Check Platform Server.");
								StoveNotifier.notifyLogout(new LogoutModel(requestId, 40000,"Session Error. Check Platform Server."));
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Same guard and refresh pattern as palmpleLogout, ending in unregister(); a failed refresh is
	 * counted at step 03 here, and at step 02 in logout.
	 */
	private void palmpleUnregister(final Context context, final String requestId) {
		AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("02", "00"), AnalysisWrapper.ResultCode.Success);
		if (!Stove.isInitialize()) {
			StoveToast.showDevToast(context, "Unreigster", 39005, "No Initialized");
			StoveNotifier.notifyUnregister(new UnregisterModel(requestId, 39005, "No Initialized"));
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("02", "01"), AnalysisWrapper.ResultCode.NotInitialized);
		} else {
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("02", "01"), AnalysisWrapper.ResultCode.Success);
			if (Stove.getMemberNo() < 0) {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("02", "02"), AnalysisWrapper.ResultCode.NotLogIn);
				StoveToast.showDevToast(context, "Unreigster", 39006, "No Login.");
				StoveNotifier.notifyUnregister(new UnregisterModel(requestId, 39006, "No Login."));
			} else {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("02", "02"), AnalysisWrapper.ResultCode.Success);
				
				if(Stove.isValidAccessToken(context)) {
					unregister(context, requestId);
				} else {
					refreshAccessToken(context, new StoveCoreInterface.OnRefreshAccessTokenCallback() {
						@Override
						public void onComplete(int return_code, String return_message, String access_token) {
							if (return_code == 0 && !StoveUtils.isNull(access_token)) {
								unregister(context, requestId);
							}else {
								AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("02", "03"), AnalysisWrapper.ResultCode.RefreshTokenServerError);
								StoveToast.showDevToast(context, "Unreigster",40000,"Session Error. Check Platform Server.");
								StoveNotifier.notifyUnregister(new UnregisterModel(requestId, 40000,"Session Error. Check Platform Server."));
							}
						}
					});
				}
			}
		}
	}

	/**
	 * On success this clears local session state with Stove.afterLogout, clears the logger service
	 * and notifies. For account type 9 it also starts an async Google disconnect, which may finish
	 * after the notification.
	 */
	private void logout(final Context context, final String requestId){
		LoadManager.startLoad(new LogoutLoader(context, new LoadTask.OnLoadListener<LogoutResult>() {
			@Override
			public void onLoadSuccess(LogoutResult resultData) {
				if (resultData != null) {
					int return_code = resultData.getReturn_code();
					String return_message = resultData.getReturn_message();	
					if (return_code == 0) {
						AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("01", "03"), AnalysisWrapper.ResultCode.Success);

						// Google account
						if (Stove.getAccountType() == 9) {
							// The client is only built and connected here; clearing the default
							// account waits for onConnected, because that call needs a connected
							// client.
							mGoogleApiClient = new GoogleApiClient.Builder(context).addApi(Plus.API)
									.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
										@Override
										public void onConnectionSuspended(int result) {
											StoveLogger.d(TAG, "onConnectionSuspended " + result);
										}

										@Override
										public void onConnected(Bundle bundle) {
											StoveLogger.d(TAG, "onConnected");
											Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
											mGoogleApiClient.disconnect();
										}
									}).addScope(new Scope("profile")).build();

							mGoogleApiClient.connect();
						}
						// Local logout does not wait for the Google client's connection callback.
						Stove.afterLogout(context);
						LoggerService.getInstance(context).clear();
						StoveNotifier.notifyLogout(new LogoutModel(requestId, return_code, return_message));
						
					}else if (return_code == 11236 || return_code == 90001) {
						AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("01", "03"), AnalysisWrapper.ResultCode.AccessTokenInvalid);
						refreshAccessToken(context, new StoveCoreInterface.OnRefreshAccessTokenCallback() {
							@Override
							public void onComplete(int return_code, String return_message, String access_token) {
								if (return_code == 0 && !StoveUtils.isNull(access_token)) {
									logout(context, requestId);
								} else {
									AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("01", "03"), AnalysisWrapper.ResultCode.RefreshTokenServerError);
									StoveToast.showDevToast(context, "Logout",40000,"Session Error. Check Platform Server.");
									StoveNotifier.notifyLogout(new LogoutModel(requestId, 40000,"Session Error. Check Platform Server."));
								}
							}
						});
					} else {
						AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("01", "03"), AnalysisWrapper.ResultCode.ServerError);
						StoveToast.showDevToast(context, "Logout",return_code, return_message);
						StoveNotifier.notifyLogout(new LogoutModel(requestId, return_code, return_message));
					}
				} else {
					AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("01", "03"), AnalysisWrapper.ResultCode.ServerError);
					StoveToast.showDevToast(context, "Logout", 40000, "Session Error. Check Platform Server.");
					StoveNotifier.notifyLogout(new LogoutModel(requestId, 40000, "Session Error. Check Platform Server."));
				}
			}
			
			@Override
			public void onLoadFail(int return_code, String return_message) {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("01", "03"), AnalysisWrapper.ResultCode.NetworkError);
				StoveToast.showDevToast(context, "Logout", return_code, return_message);
				StoveNotifier.notifyLogout(new LogoutModel(requestId, return_code, return_message));
			}
		}));
	}
	
	/**
	 * Works like logout, and for account type 9 also revokes Google access. The local cleanup and
	 * notification are the same.
	 */
	private void unregister(final Context context, final String requestId){
		LoadManager.startLoad(new UnregisterLoader(context, 0, new LoadTask.OnLoadListener<UnregisterResult>() {
			@Override
			public void onLoadSuccess(UnregisterResult resultData) {
				if (resultData != null) {
					int return_code = resultData.getReturn_code();
					String return_message = resultData.getReturn_message();
					
					if (return_code == 0) {
						AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("02", "03"), AnalysisWrapper.ResultCode.Success);

						// Google account
						if (Stove.getAccountType() == 9) {
							mGoogleApiClient = new GoogleApiClient.Builder(context).addApi(Plus.API)
									.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
										@Override
										public void onConnectionSuspended(int result) {
											StoveLogger.d(TAG, "onConnectionSuspended " + result);
										}

										@Override
										public void onConnected(Bundle bundle) {
											StoveLogger.d(TAG, "onConnected");
											Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
											// Revokes the app's access in addition to clearing the
											// default account, which is what sets unregister apart
											// from logout.
											Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient);

											mGoogleApiClient.disconnect();
										}
									}).addScope(new Scope("profile")).build();

							mGoogleApiClient.connect();
						}

						Stove.afterLogout(context);
						LoggerService.getInstance(context).clear();
						StoveNotifier.notifyUnregister(new UnregisterModel(requestId, return_code, return_message));
					} else if (return_code == 11236 || return_code == 90001) {
						AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("02", "03"), AnalysisWrapper.ResultCode.AccessTokenInvalid);
						refreshAccessToken(context, new StoveCoreInterface.OnRefreshAccessTokenCallback() {
							@Override
							public void onComplete(int return_code, String return_message, String access_token) {
								if (return_code == 0 && !StoveUtils.isNull(access_token)) {
									unregister(context, requestId);
								} else {
									AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("02", "03"), AnalysisWrapper.ResultCode.RefreshTokenServerError);
									StoveToast.showDevToast(context, "Unregister",40000,"Session Error. Check Platform Server.");
									StoveNotifier.notifyUnregister(new UnregisterModel(requestId, 40000,"Session Error. Check Platform Server."));
								}
							}
						});
					} else {
						AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("02", "03"), AnalysisWrapper.ResultCode.ServerError);
						StoveToast.showDevToast(context, "Unregister",return_code, return_message);
						StoveNotifier.notifyUnregister(new UnregisterModel(requestId, return_code, return_message));
					}
				} else {
					AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("02", "03"), AnalysisWrapper.ResultCode.ServerError);
					StoveToast.showDevToast(context, "Unregister", 40000, "Session Error. Check Platform Server.");
					StoveNotifier.notifyUnregister(new UnregisterModel(requestId, 40000, "Session Error. Check Platform Server."));
				}
			}
			
			@Override
			public void onLoadFail(int return_code, String return_message) {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("02", "03"), AnalysisWrapper.ResultCode.NetworkError);
				StoveToast.showDevToast(context, "Unregister", return_code, return_message);
				StoveNotifier.notifyUnregister(new UnregisterModel(requestId, return_code, return_message));
			}
		}));
	}

	/**
	 * Public and static so the receiver-driven login screens can report through it too. A null
	 * account means failure: only the code and message are sent. Otherwise the refresh token is
	 * saved first, which enables auto login, and the account fields are copied into a LoginInfo.
	 */
	public static void notifyLogin(Context context, String request_id, int return_code, String return_message, AccountInfo accInfo){
		if (accInfo == null) {
			StoveToast.showDevToast(context, "Login", return_code, return_message);
			StoveNotifier.notifyLogin(new LoginModel(request_id, return_code, return_message));
		} else {
			StoveShare.setLoginRefreshToken(context, accInfo.getRefresh_token());

			LoginInfo loginInfo = new LoginInfo();
			loginInfo.setAccountType(accInfo.getAccount_type());
			// 1: palmple account, 0: guest account
			if (accInfo.getAccount_type() == 1) {
				// Account types other than 1 and 0 are stored in neither the recent-login list nor
				// the guest token file, but still get a saved refresh token above.
				StoveFile.addRecentLoginInfo(accInfo);
			} else if (accInfo.getAccount_type() == 0) {
				StoveFile.setGuestRefreshToken(accInfo.getRefresh_token());
			}

			loginInfo.setMemberId(accInfo.getMemberId());
			loginInfo.setMemberNo(accInfo.getMember_no());
			loginInfo.setNickname(accInfo.getAccount_nickname());
			loginInfo.setProfileImgUrl(accInfo.getProfile_img_url());
			loginInfo.setGame_access_token(accInfo.getGame_access_token());

			StoveToast.showDevToast(context, "Login", return_code, return_message);
			StoveNotifier.notifyLogin(new LoginModel(request_id, return_code, return_message, loginInfo));
		}
	}

	/**
	 * Stop LifeCycle API
	 */
	private void stop(Context context, String requestId) {
		// Sends the background event only when the SDK is initialized and analytics are turned on;
		// otherwise it only logs.
		StoveLogger.d(TAG, "Stove Stop()");
		if (Stove.isInitialize() && StoveConfig.STOVE_FLAG_ANALYSIS_USE)
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.LifeCycle.code("00", "00"), AnalysisWrapper.ResultCode.Background);
	}

	/**
	 * Start LifeCycle API
	 */
	private void start(Context context, String requestId) {
		// Uses the same lifecycle funnel code as stop, told apart by the Foreground result code.
		StoveLogger.d(TAG, "Stove Start()");
		if (Stove.isInitialize() && StoveConfig.STOVE_FLAG_ANALYSIS_USE)
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.LifeCycle.code("00", "00"), AnalysisWrapper.ResultCode.Foreground);
	}

	/**
	 * Resume LifeCycle API
	 */
	private void resume(Context context, String requestId) {
		// Work that needs initialization (receiver, quick menu, heartbeat, messenger service) is
		// skipped before initialize, but MessengerSDK.resume runs either way.
		StoveLogger.d(TAG, "Stove Resume()");
		if (Stove.isInitialize()) {
			//등록된 리시버가 있다면 등록
			registerPalmpleReceiver(context);

			StoveLogger.d(TAG, "LoginState : " + Stove.isLogin());
			if (Stove.isLogin()) {
				StoveQuickButton.getInstance(context).displayQuickMenu();

				// The heartbeat is told to run through an extra on startService rather than
				// started and stopped; pause sends the same intent with false.
				Intent intent = new Intent(context, HeartbeatService.class);
				intent.putExtra("EXTRA:service_running", true);
				context.startService(intent);
			}

			if (StoveConfig.STOVE_FLAG_MESSENGER_USE)
				MessengerSDK.getInstance().resumeMessengerService(context);
		}
		MessengerSDK.getInstance().resume(context);
	}

	/**
	 * Pause LifeCycle API
	 */
	private void pause(Context context, String requestId) {
		// Mirrors resume: unregisters the receiver, hides the quick menu, tells the heartbeat to
		// stop and pauses the messenger service. MessengerSDK.pause runs even when uninitialized.
		StoveLogger.d(TAG, "Stove Pause()");
		if (Stove.isInitialize()) {
			//등록된 리시버가 있다면 해제
			unregisterPalmpleReceiver(context);

			StoveLogger.d(TAG, "LoginState : " + Stove.isLogin());
			if (Stove.isLogin()) {
				StoveQuickButton.getInstance(context).removeQuickMenu();

				Intent intent = new Intent(context, HeartbeatService.class);
				intent.putExtra("EXTRA:service_running", false);
				context.startService(intent);
			}

			if (StoveConfig.STOVE_FLAG_MESSENGER_USE)
				MessengerSDK.getInstance().pauseMessengerService(context);
		}
		
		MessengerSDK.getInstance().pause(context);
	}

	/**
	 * When initialized, tears down in order: receiver, crash handler, quick menu (position saved
	 * before removal), messenger, analytics, then Stove state. When not initialized, it clears
	 * state and ends the process.
	 */
	private void destroy(Context context, String requestId) {
		StoveLogger.d(TAG, "Stove Destroy()");
		if (Stove.isInitialize()) {
			//등록된 리시버가 있다면 해제
			unregisterPalmpleReceiver(context);

			// The cast holds because this field is only ever assigned a
			// StoveUncaughtExceptionHandler in initialize.
			if (mUncaughtExceptionHandler != null)
				Thread.setDefaultUncaughtExceptionHandler(((StoveUncaughtExceptionHandler) mUncaughtExceptionHandler).getDefaultHandler());
			mUncaughtExceptionHandler = null;

			if (Stove.isLogin()) {
				// The position is saved before the menu is removed, so the next display reopens
				// where the user left it.
				StoveQuickButton.getInstance(context).saveCurrentQuickMenuPosition();
				StoveQuickButton.getInstance(context).removeQuickMenu();
				StoveQuickButton.getInstance(context).destroy();
			}

			if (StoveConfig.STOVE_FLAG_MESSENGER_USE)
				MessengerSDK.getInstance().gameDestroy(context);
			
			if (StoveConfig.STOVE_FLAG_ANALYSIS_USE) {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.LifeCycle.code("00", "00"),AnalysisWrapper.ResultCode.QuitGame);
				AnalysisWrapper.getInstance().clearWrapper();
				LoggerService.getInstance(context).clear();
			}

			Stove.destroy(context);
		} else {
			AnalysisWrapper.getInstance().clearWrapper();
			Stove.destroy(context);
			// Ends the app process; nothing after this point runs, and no observer hears about
			// this call.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}
	
	/**
	 * Registers the receiver once for every action this class broadcasts, plus a few more and
	 * configuration changes. Any new action passed to displayPalmpleUI must be added to this
	 * filter or the receiver will not see it.
	 */
	private void registerPalmpleReceiver(Context context){
		//등록된 리시버가 있다면
		if(palmpleReceiver != null){
			if (!isRegisterReceiver) {
	            IntentFilter pFilter = new IntentFilter();
	            pFilter.addAction("com.palmple.action.TERMS");
	            pFilter.addAction("com.palmple.action.TERMS_GUEST");
	            pFilter.addAction("com.palmple.action.BAN");
	            pFilter.addAction("com.palmple.action.NOTICE");
	            pFilter.addAction("com.palmple.action.UPDATE");
	            pFilter.addAction("com.palmple.action.PURCHASE");
	            pFilter.addAction("com.palmple.action.MYRING");
	            pFilter.addAction("com.palmple.action.LAUNCHUI");
	            pFilter.addAction("com.palmple.action.SETTING");
	            pFilter.addAction("android.intent.action.CONFIGURATION_CHANGED"); //화면 변경 브로드캐스트
	            pFilter.addAction("com.palmple.action.MYRING_FRIEND");
	            pFilter.addAction("com.palmple.action.SMS_AGREE");
	            pFilter.addAction("com.palmple.action.SMS_AGREE_GUEST");
	            context.registerReceiver(palmpleReceiver, pFilter);
	            StoveLogger.d(TAG, "register PalmpleReceiver()");
	            isRegisterReceiver = true;
            }
		}
	}
	
	/**
	 * The finally block clears the static flag even when unregisterReceiver throws, so the next
	 * registerPalmpleReceiver call registers again.
	 */
	private void unregisterPalmpleReceiver(Context context){
		//등록된 리시버가 있다면
		if(palmpleReceiver != null){
			if (isRegisterReceiver) {
	            try {
	                StoveLogger.d(TAG, "unregister PalmpleReceiver()");
	                context.unregisterReceiver(palmpleReceiver);
	            }catch (Exception e){
	                e.printStackTrace();
	            }finally {
	            	isRegisterReceiver = false;
	            }
	        }
		}
	}

	/**
	 * Broadcasts the given action to the registered UI receiver.
	 */
	public static void displayPalmpleUI(Context context, String requestId, String action, String msg) {
		// setPackage limits delivery to receivers in this app. The request id and message extras
		// are added only when non-null, so the receiver must handle either extra being absent.
		StoveLogger.d(TAG, "displayPalmpleUI()");
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		if (requestId != null)
			intent.putExtra("palmple_requestid", requestId);
		if (msg != null)
			intent.putExtra("palmple_message", msg);
		context.sendBroadcast(intent);
	}

	/**
	 * On code 0 the expiry, token and account are updated before the callback runs, so a retried
	 * call sees the new token. Callers treat the refresh as good only when code is 0 and the token
	 * is non-empty. A null result shows a toast and reports 39001 with a null token.
	 */
	public static void refreshAccessToken(final Context context, final StoveCoreInterface.OnRefreshAccessTokenCallback callback) {
		LoadManager.startLoad(new RefreshAccessTokenLoader(context, new LoadTask.OnLoadListener<RefreshAccessTokenResult>() {
			@Override
			public void onLoadSuccess(RefreshAccessTokenResult resultData) {
				if (resultData != null) {
					int return_code = resultData.getReturn_code();
					String return_message = resultData.getReturn_message();
					if (return_code == 0) {
						Stove.setExpire_time(context, System.currentTimeMillis() + Long.valueOf(resultData.getExpires_in()));
						Stove.setAccessToken(context, resultData.getAccess_token());
						Stove.setAccountInfo(resultData.getAccount_info());
						if (StoveConfig.STOVE_FLAG_MESSENGER_USE)
							MessengerSDK.getInstance().renewAccessToken(context, resultData.getAccess_token());
						callback.onComplete(return_code, return_message, resultData.getAccess_token());
					} else {
						// On a non-zero code the callback still gets whatever token the result
						// carries, which is why callers also check the code.
						callback.onComplete(return_code, return_message, resultData.getAccess_token());
					}
				} else {
					StoveToast.showToast(context, S.getStringId(context, "common_ui_label_networkcontents"));
					callback.onComplete(39001, "Network Error.", null);
				}
			}

			@Override
			public void onLoadFail(int return_code, String return_message) {
				callback.onComplete(return_code, return_message, null);
			}
		}));
	}

	private void launchUI(final Context context, final String requestId, final JSONObject params) {
		// params must be non-null here, since it is read before any check. Both invokes pass an
		// empty object for none, which is answered like params without ui_num, or with 39002
		// Invalid Params once logged in.
		StoveLogger.d(TAG, "launchUI()_" + params.optInt("ui_num"));

		// Step 01 failures and step 02 failures both need ui_num for the notification; getInt
		// throws when it is missing, which the catch blocks answer with 32002.
		AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("10", "00"), AnalysisWrapper.ResultCode.Success);
		if (!Stove.isInitialize()) {
			try {
				StoveToast.showDevToast(context, "LaunchUI", 39005, "No Initialized");
				StoveNotifier.notifyLaunchUI(new LaunchUIModel(requestId, 39005, "No Initialized",params.getInt("ui_num")));

				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("10", "01"), AnalysisWrapper.ResultCode.NotInitialized);
			} catch (JSONException e) {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("10", "01"), AnalysisWrapper.ResultCode.JSONParsingError);
				StoveToast.showDevToast(context, "LaunchUI", 32002, "Json Parsing Error.");
				StoveNotifier.notifyLaunchUI(new LaunchUIModel(requestId, 32002, "Json Parsing Error."));
			}
		} else {
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("10", "01"), AnalysisWrapper.ResultCode.Success);
			if (!Stove.isLogin()) {
				try {
					StoveToast.showDevToast(context, "LaunchUI", 39006, "No Login State.");
					StoveNotifier.notifyLaunchUI(new LaunchUIModel(requestId, 39006, "No Login State.", params.getInt("ui_num")));
					AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("10", "02"), AnalysisWrapper.ResultCode.NotLogIn);
				} catch (JSONException e) {
					StoveToast.showDevToast(context, "LaunchUI", 32002, "Json Parsing Error.");
					StoveNotifier.notifyLaunchUI(new LaunchUIModel(requestId, 32002, "Json Parsing Error."));
					AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("10", "02"), AnalysisWrapper.ResultCode.JSONParsingError);
				}
			} else {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("10", "02"), AnalysisWrapper.ResultCode.Success);
				// params is never null here, since the dispatcher replaces null with an empty
				// object, so only the length check matters.
				if (params != null && params.length() > 0) {
					AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("10", "03"), AnalysisWrapper.ResultCode.Success);

					// The ui_num is acted on in loadPopupNotice, after the token is known to be
					// valid.
					if (Stove.isValidAccessToken(context)) {
						loadPopupNotice(context, requestId, params);
					} else {
						refreshAccessToken(context, new StoveCoreInterface.OnRefreshAccessTokenCallback() {
							@Override
							public void onComplete(int return_code, String return_message, String access_token) {
								if (return_code == 0 && !StoveUtils.isNull(access_token)) {
									loadPopupNotice(context, requestId, params);
								} else {
									AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("10", "03"), AnalysisWrapper.ResultCode.RefreshTokenServerError);
									StoveToast.showDevToast(context, "LaunchUI",40000,"Session Error. Check Platform Server.");
									StoveNotifier.notifyLaunchUI(new LaunchUIModel(requestId, 40000,"Session Error. Check Platform Server."));
								}
							}
						});
					}
				} else {
					AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("10", "03"), AnalysisWrapper.ResultCode.InvalidParams);
					StoveToast.showDevToast(context, "LaunchUI", 39002, "Invalid Params.");
					StoveNotifier.notifyLaunchUI(new LaunchUIModel(requestId, 39002, "Invalid Params."));
				}
			}
		}
	}

	/**
	 * Fetches the automatic popup-notice list on a background thread, drops notices rejected by
	 * StoveShare.checkPopupNoticeList, and on the main thread sorts the rest by their order value
	 * and broadcasts them to the LAUNCHUI receiver. With nothing to show, it reports success for
	 * ui number 8 instead.
	 */
	private class PopupNoticeLoader extends AsyncTask<String, Void, PopupNoticeListInfo> {
		private String requestId;
		private Context context;

		public PopupNoticeLoader(Context context, String requestId) {
			this.requestId = requestId;
			this.context = context;
		}

		@Override
		protected PopupNoticeListInfo doInBackground(String... url) {
			// The return in finally makes this object the result whenever the request throws,
			// including exceptions the two catch blocks do not name, since a return in finally
			// discards the pending exception.
			PopupNoticeListInfo popupListInfo = new PopupNoticeListInfo();
			StoveUrlRequest request = new StoveUrlRequest();

			try {
				StoveHttpResponse resultJson = request.sendGet(context, url[0], true, Locale.getDefault().getLanguage());
				popupListInfo = StoveGson.gson.fromJson(resultJson.getReturnMessage(), PopupNoticeListInfo.class);
				if (popupListInfo != null && popupListInfo.getNotice_list().size() > 0) {
					for (int i = 0; i < popupListInfo.getNotice_list().size(); i++) {
						// After a removal, i is stepped back so the element that shifted into the
						// freed slot is checked. Example: [A,B,C] with A rejected removes A, sets
						// i to -1, and the loop's increment checks B at index 0.
						if (!StoveShare.checkPopupNoticeList(context,popupListInfo.getNotice_list().get(i).getNotice_seq())) {
							popupListInfo.getNotice_list().remove(i);
							i--;
						}
					}
					return popupListInfo;
				}
			} catch (IllegalStateException e) {
				StoveLogger.e(TAG, e.toString());
			} catch (IOException e) {
				StoveLogger.e(TAG, e.toString());
			}finally {
				return popupListInfo;
			}
		}

		@Override
		protected void onPostExecute(PopupNoticeListInfo result) {
			// Only return code 0 leads to a broadcast; -1 is treated as success with nothing to
			// show.
			if (result != null && result.getReturn_code() == 0) {
				if(result.getNotice_list() != null && result.getNotice_list().size() > 0){
					//ord 선 처리
					int[] noticeOrder = new int[result.getNotice_list().size()];
					for(int i=0; i<result.getNotice_list().size(); i++){
						noticeOrder[i] = result.getNotice_list().get(i).getNotice_ord();
					}
					Arrays.sort(noticeOrder);
					ArrayList<NoticeListInfo> listInfo = new ArrayList<>();
					
					for( int j=0; j<noticeOrder. length; j++ ){
						for(int k=0; k<result.getNotice_list().size(); k++){
							if(noticeOrder[j] == result.getNotice_list().get(k).getNotice_ord() && !listInfo.contains(result.getNotice_list().get(k))){
								listInfo.add(j, result.getNotice_list().get(k));
								break;
							}
						}
			        }
					
					// isManual is passed as the text "false", not a boolean, and the receiver gets
					// the sorted list as parcelables.
					Intent intent = new Intent("com.palmple.action.LAUNCHUI");
					intent.setPackage(context.getPackageName());
					intent.putExtra("palmple_requestid", requestId);
					intent.putParcelableArrayListExtra("notice_list", listInfo);
					intent.putExtra("isManual", "false");
					context.sendBroadcast(intent);
				}else{
					StoveToast.showDevToast(context, "LaunchUI", 0, "Success");
					StoveNotifier.notifyLaunchUI(new LaunchUIModel(requestId, 0, "Success", 8));
				}
			} else if(result != null && result.getReturn_code() == -1){
				StoveToast.showDevToast(context, "LaunchUI", 0, "Success");
				StoveNotifier.notifyLaunchUI(new LaunchUIModel(requestId, 0, "Success", 8));
			} else {
				StoveToast.showDevToast(context, "LaunchUI", 39001, "Network Error.");
				StoveNotifier.notifyLaunchUI(new LaunchUIModel(requestId, 39001, "Network Error.", 8));
			}
		}
	}

	/**
	 * Fetches the URL of one manually chosen popup notice and broadcasts it with isManual "true",
	 * or reports for ui number 9 when there is nothing to show or the request fails.
	 */
	private class PopupNoticeManualLoader extends AsyncTask<String, Void, PopupNoticeListManualInfo> {

		private Context context;
		private String requestId;

		public PopupNoticeManualLoader(Context context, String requestId) {
			this.context = context;
			this.requestId = requestId;
		}

		@Override
		protected PopupNoticeListManualInfo doInBackground(String... url) {
			StoveUrlRequest request = new StoveUrlRequest();
			PopupNoticeListManualInfo manualInfo = new PopupNoticeListManualInfo();

			try {
				StoveHttpResponse resultJson = request.sendGet(context, url[0], true, Locale.getDefault().getLanguage());
				// As in PopupNoticeLoader, the return in finally makes this the result even when
				// the request throws, starting from a new empty object.
				manualInfo = StoveGson.gson.fromJson(resultJson.getReturnMessage(), PopupNoticeListManualInfo.class);
			} catch (IllegalStateException e) {
				StoveLogger.e(TAG, e.toString());
			} catch (IOException e) {
				StoveLogger.e(TAG, e.toString());
			}finally {
				return manualInfo;
			}
		}

		@Override
		protected void onPostExecute(PopupNoticeListManualInfo result) {
			// Code 0 hands the returned URL to the receiver; -1 counts as success with nothing to
			// show; anything else is 39001.
			if (result != null && result.getReturn_code() == 0) {
				Intent intent = new Intent("com.palmple.action.LAUNCHUI");
				intent.setPackage(context.getPackageName());
				intent.putExtra("palmple_requestid", requestId);
				intent.putExtra("noticeUrl", result.getReturn_url());
				intent.putExtra("isManual", "true");
				context.sendBroadcast(intent);
			} else if(result != null && result.getReturn_code() == -1){
				StoveToast.showDevToast(context, "LaunchUI", 0, "Success");
				StoveNotifier.notifyLaunchUI(new LaunchUIModel(requestId, 0, "Success", 9));
			} else {
				StoveToast.showDevToast(context, "LaunchUI", 39001, "Network Error.");
				StoveNotifier.notifyLaunchUI(new LaunchUIModel(requestId, 39001, "Network Error.", 9));
			}
		}
	}

	/**
	 * ui_num 8 starts the automatic popup loader, 9 starts the manual one, and any other number is
	 * broadcast to the receiver as the full params JSON. A missing ui_num throws JSONException and
	 * is answered with 32002.
	 */
	private void loadPopupNotice(Context context, String requestId, JSONObject params) {
		try {
			int uiNum = params.getInt("ui_num");
			if ( uiNum == 8) {
				PopupNoticeLoader popupNoticeLoader = new PopupNoticeLoader(context, requestId);
				popupNoticeLoader.execute(StoveURL.STOVE_SERVER_API_SDKWEB_POPUPNOTICE_AUTO);
			}else if(uiNum == 9){
				// A missing popupnotice_param throws JSONException, which is caught below and
				// answered as a parsing error. An empty value is reported as Invalid Params.
				String value = params.getString("popupnotice_param");
				if (StoveUtils.isNull(value)) {
					StoveToast.showDevToast(context, "LaunchUI", 39002, "Invalid Params.");
					StoveNotifier.notifyLaunchUI(new LaunchUIModel(requestId, 39002, "Invalid Params.", params.getInt("ui_num")));
				} else {
					PopupNoticeManualLoader popupNoticeManualLoader = new PopupNoticeManualLoader(context, requestId);
					// The parameter is appended directly to the manual URL. Example:
					// popupnotice_param "abc" requests the manual base URL followed by abc.
					popupNoticeManualLoader.execute(StoveURL.STOVE_SERVER_API_SDKWEB_POPUPNOTICE_MANUAL + value);
				}
			}else {
				// For these numbers the receiver decides which screen to open from the params
				// JSON, and is responsible for the final notification.
				displayPalmpleUI(context, requestId, "com.palmple.action.LAUNCHUI", params.toString());
			}

		} catch (JSONException e) {
			e.printStackTrace();
			StoveToast.showDevToast(context, "LaunchUI", 32002, "Json Parsing Error.");
			StoveNotifier.notifyLaunchUI(new LaunchUIModel(requestId, 32002, "Json Parsing Error."));
		}
	}

	/**
	 * Purchase API
	 */
	private void purchase(final Context context, final String requestId, final JSONObject params) {
		// Makes no server call: after the usual checks it broadcasts PURCHASE with the params
		// JSON, and the receiver's purchase flow reports the result. After a good token refresh
		// the whole method runs again, so funnel steps 00 to 02 are sent a second time.
		StoveLogger.d(TAG, "purchase()");
		AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("07", "00"), AnalysisWrapper.ResultCode.Success);
		if (!Stove.isInitialize()) {
			StoveToast.showDevToast(context, "Purchase", 39005, "No Initialized");
			StoveNotifier.notifyPurchase(new PurchaseModel(requestId, 39005, "No Initialized"));
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("07", "01"), AnalysisWrapper.ResultCode.NotInitialized);
		} else {
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("07", "01"), AnalysisWrapper.ResultCode.Success);
			if (!Stove.isLogin()) {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("07", "02"), AnalysisWrapper.ResultCode.NotLogIn);
				StoveToast.showDevToast(context, "Purchase", 39006, "No Login State.");
				StoveNotifier.notifyPurchase(new PurchaseModel(requestId, 39006, "No Login State."));
			} else {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("07", "02"), AnalysisWrapper.ResultCode.Success);
				if (params != null && params.length() > 0) {
					
					if(Stove.isValidAccessToken(context)) {
						displayPalmpleUI(context, requestId, "com.palmple.action.PURCHASE", params.toString());
					} else {
						refreshAccessToken(context, new StoveCoreInterface.OnRefreshAccessTokenCallback() {
							@Override
							public void onComplete(int return_code, String return_message, String access_token) {
								if (return_code == 0 && !StoveUtils.isNull(access_token)) {
									purchase(context, requestId, params);
								}else {
									AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("07", "03"), AnalysisWrapper.ResultCode.RefreshTokenServerError);
									StoveToast.showDevToast(context, "purchase",40000,"Session Error. Check Platform Server.");
									StoveNotifier.notifyPurchase(new PurchaseModel(requestId, 40000,"check platform server."));
								}
							}
						});
					}
				} else {
					AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("07", "03"), AnalysisWrapper.ResultCode.InvalidParams);
					StoveToast.showDevToast(context, "Purchase", 39002, "Invalid Params.");
					StoveNotifier.notifyPurchase(new PurchaseModel(requestId, 39002, "Invalid Params."));
				}
			}
		}
	}

	/**
	 * ConfigInfo API
	 */
	private void configInfo(Context context, String requestId) {
		// Answers synchronously from the online settings already loaded by initialize, with no
		// network call, and notifies with a JSON string rather than a model object.
		StoveLogger.d(TAG, "configInfo()");
		AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.ConfigInfo.code("00", "00"), AnalysisWrapper.ResultCode.Success);
		if (!Stove.isInitialize()) {
			StoveToast.showDevToast(context, "ConfigInfo", 39005, "No Initialized");
			StoveNotifier.notifyConfigInfo(new ConfigInfoModel(requestId, 39005, "No Initialized"));
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.ConfigInfo.code("01", "00"), AnalysisWrapper.ResultCode.NotInitialized);
		} else {
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.ConfigInfo.code("01", "00"), AnalysisWrapper.ResultCode.Success);
			JSONObject jsO = new JSONObject();
			try {
				jsO.put("return_code", 0);
				jsO.put("return_message", "Success");
				jsO.put("request_id", requestId);
				jsO.put("api_id", 6);
				// The config map becomes a JSON object; a JSONException anywhere in this block
				// reports 39999 and skips the success notification.
				jsO.put("config_info", StoveGson.hashMapToJSON(OnlineSetting.getInstance().getConfigInfo()));
			} catch (JSONException e) {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.ConfigInfo.code("02", "00"), AnalysisWrapper.ResultCode.JSONParsingError);
				StoveNotifier.notifyConfigInfo(new ConfigInfoModel(requestId, 39999, "parsing error."));
				return;
			}
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.ConfigInfo.code("02", "00"), AnalysisWrapper.ResultCode.Success);
			StoveNotifier.notifyConfigInfo(jsO.toString());
			StoveToast.showDevToast(context, "ConfigInfo", 0, "Success");
		}
	}

	/**
	 * Needs initialization but not login. It validates character_no with the server, and on
	 * success completes the login: this is the only place here that sets Stove.setLogin(true), so
	 * the isLogin-gated APIs work only after it. A refresh, whether before the load or after a
	 * token error, reruns the whole method.
	 */
	private void setCharacter(final Context context, final String requestId, final JSONObject params) {
		StoveLogger.d(TAG, "setCharacter()");
		AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.SetCharacter.code("00", "00"), AnalysisWrapper.ResultCode.Success);
		if (!Stove.isInitialize()) {
			StoveToast.showDevToast(context, "SetCharacter", 39005, "No Initialized");
			StoveNotifier.notifySetCharacter(new ValidCharacterModel(requestId, 39005, "No Initialized"));
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.SetCharacter.code("01", "00"), AnalysisWrapper.ResultCode.NotInitialized);
		} else {
			AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.SetCharacter.code("01", "00"), AnalysisWrapper.ResultCode.Success);
			if (params != null && params.length() > 0) {
				if(Stove.isValidAccessToken(context)) {
					try {
						// getLong throws when character_no is missing or not a number, and the
						// catch below answers with 39002.
						final long nickNameNo = params.getLong("character_no");
						// Negative numbers are refused before any request; zero and up are sent to
						// the server.
						if (nickNameNo < 0) {
							AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.SetCharacter.code("02", "00"), AnalysisWrapper.ResultCode.InvalidParams);
							StoveToast.showDevToast(context, "SetCharacter", 39002, "39002nicknameNo is mismatch");
							StoveNotifier.notifySetCharacter(new ValidCharacterModel(requestId, 39002, "39002nicknameNo is mismatch"));
						} else {
							LoadManager.startLoad(new ValidCharacterLoader(context, nickNameNo, new LoadTask.OnLoadListener<ValidCharacterResult>() {
								@Override
								public void onLoadSuccess(ValidCharacterResult resultData) {
									if (resultData != null) {
										if (resultData.getReturn_code() == 0) {
											AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.SetCharacter.code("02", "00"), AnalysisWrapper.ResultCode.Success);

											// Order matters: the session is marked logged in and
											// the character number set before the heartbeat, quick
											// menu and messenger start, and purchase restore runs
											// last, before the observer is told.
											Stove.setLogin(true);
											// getAccountInfo must already be set by a login path;
											// setCharacter does not check it.
											Stove.getAccountInfo().setNicknameNo(nickNameNo);
											// Setting this flag stops autoLogin and geustLogin
											// from showing the SMS-agree screen again.
											StoveShare.setSmsAutoLoginFlag(context, true);
											StoveShare.setQuickMenuShowFlag(context, true);
											context.startService(new Intent(context, HeartbeatService.class));

											StoveQuickButton.getInstance(context).displayQuickMenu();
											if (StoveConfig.STOVE_FLAG_MESSENGER_USE)
												MessengerSDK.getInstance().setGameCharacterName(context, resultData.getCharacter_name(), String.valueOf(resultData.getCharacter_no()));

											// Runs the store-specific restore for purchases saved
											// locally; it works in the background and does not
											// affect this notification.
											restorePurchase(context);

											StoveToast.showDevToast(context, "SetCharacter", resultData.getReturn_code(), resultData.getReturn_message());
											StoveNotifier.notifySetCharacter(new ValidCharacterModel(
													requestId, resultData.getReturn_code(), resultData.getReturn_message(), resultData.getCharacter_no(), resultData.getCharacter_name()));
										} else if (resultData.getReturn_code() == 11236 || resultData.getReturn_code() == 90001) {
											AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.SetCharacter.code("02", "00"), AnalysisWrapper.ResultCode.AccessTokenInvalid);
											refreshAccessToken(context, new StoveCoreInterface.OnRefreshAccessTokenCallback() {
												@Override
												public void onComplete(int return_code, String return_message, String access_token) {
													if (return_code == 0 && !StoveUtils.isNull(access_token)) {
														setCharacter(context, requestId, params);
													} else {
														AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.SetCharacter.code("02", "00"), AnalysisWrapper.ResultCode.RefreshTokenServerError);
														StoveToast.showDevToast(context, "SetCharacter",40000,"Session Error. Check Platform Server.");
														StoveNotifier.notifySetCharacter(new ValidCharacterModel(requestId, 40000,"Session Error. Check Platform Server."));
													}
												}
											});
										} else {
											AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.SetCharacter.code("02", "00"), AnalysisWrapper.ResultCode.ServerError);
											StoveToast.showDevToast(context, "SetCharacter", resultData.getReturn_code(), resultData.getReturn_message());
											StoveNotifier.notifySetCharacter(new ValidCharacterModel(requestId, resultData.getReturn_code(), resultData.getReturn_message()));
										}
									} else {
										AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.SetCharacter.code("02", "00"), AnalysisWrapper.ResultCode.ServerError);
										StoveToast.showDevToast(context, "SetCharacter", 40000, "Session Error. Check Platform Server.");
										StoveNotifier.notifySetCharacter(new ValidCharacterModel(requestId, 40000, "Session Error. Check Platform Server."));
									}
								}
	
								@Override
								public void onLoadFail(int return_code, String return_message) {
									AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.SetCharacter.code("02", "00"), AnalysisWrapper.ResultCode.NetworkError);
									StoveToast.showDevToast(context, "SetCharacter", return_code, return_message);
									StoveNotifier.notifySetCharacter(new ValidCharacterModel(requestId, return_code, return_message));
								}
							}));
						}
					} catch (JSONException e) {
						StoveLogger.e(TAG, e.toString());
						AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.SetCharacter.code("02", "00"), AnalysisWrapper.ResultCode.InvalidParams);
						StoveToast.showDevToast(context, "SetCharacter", 39002, "Invalid Params.");
						StoveNotifier.notifySetCharacter(new ValidCharacterModel(requestId, 39002, "Invalid Params."));
					}
				} else {
					refreshAccessToken(context, new StoveCoreInterface.OnRefreshAccessTokenCallback() {
						@Override
						public void onComplete(int return_code, String return_message, String access_token) {
							if (return_code == 0 && !StoveUtils.isNull(access_token)) {
								setCharacter(context, requestId, params);
							} else {
								AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.SetCharacter.code("02", "00"), AnalysisWrapper.ResultCode.RefreshTokenServerError);
								StoveToast.showDevToast(context, "SetCharacter",40000,"Session Error. Check Platform Server.");
								StoveNotifier.notifySetCharacter(new ValidCharacterModel(requestId, 40000,"Session Error. Check Platform Server."));
							}
						}
					});
				}
			} else {
				AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.SetCharacter.code("02", "00"), AnalysisWrapper.ResultCode.InvalidParams);
				StoveToast.showDevToast(context, "SetCharacter", 39002, "Invalid Params.");
				StoveNotifier.notifySetCharacter(new ValidCharacterModel(requestId, 39002, "Invalid Params."));
			}
		}
	}

	/**
	 * Reads the locally saved restore list and picks a path by the market type from initialize:
	 * "NHN_N_STORE" goes to restoreNStore, "SKT_T_STORE" just deletes every saved entry, and any
	 * other value, unknown ones included, goes to the Google path. An empty or missing list only
	 * logs.
	 */
	public static void restorePurchase(Context context){
		StoveLogger.d(TAG, "Stove Restore Billing Start");
		ArrayList<OrderRestoreInfoEntity> restoreInfoEntities =  StoveShare.getPurchaseRestoreInfoList(context);
		if(restoreInfoEntities != null && restoreInfoEntities.size() != 0){
			if(Stove.getMarketType().equals("NHN_N_STORE"))
				restoreNStore(context, restoreInfoEntities);
			else if(Stove.getMarketType().equals("SKT_T_STORE"))
				StoveShare.removePurchaseRestoreInfo(context, "all");
			else
				restoreGoogleStore(context, restoreInfoEntities);
		}else StoveLogger.d(TAG, "Restore Billing Info Null");
	}

	/**
	 * Sets up IabHelper with the stored key, queries the inventory, and for each saved entry with
	 * an item id consumes the owned purchase whose order id equals the entry's transaction id.
	 * Entries that match nothing are only logged, and the saved list is not changed here.
	 */
	private static void restoreGoogleStore(final Context context, final ArrayList<OrderRestoreInfoEntity> restoreInfoEntities){
		String BASE64_PUBLIC_KEY = StoveShare.getInAppBillingKey(context);
		if(!StoveUtils.isNull(BASE64_PUBLIC_KEY)){
		    StoveLogger.d(TAG, "mInAppBillingKey != null");
		    final IabHelper mHelper = new IabHelper(context, BASE64_PUBLIC_KEY);
		    mHelper.enableDebugLogging(StoveConfig.STOVE_FLAG_SHOW_LOG);
		    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			   public void onIabSetupFinished(IabResult result) {
				   if (!result.isSuccess()) {
					   StoveLogger.d(TAG, "Problem setting up In-app Billing: " + result);
				   }else{
					   StoveLogger.d(TAG, "inventory setup");
					   try {
					       // Called inside the setup callback, because queryInventory needs the
					       // helper to have finished setup.
					       Inventory inventory = mHelper.queryInventory(true, null);
					       for(Purchase p : inventory.getAllPurchases()){
					    	   StoveLogger.d(TAG, "Purchase_item : " + p.getSku());
					       }
					       
					       for(OrderRestoreInfoEntity info : restoreInfoEntities){
					    	   if(StoveUtils.isNull(info.getMarketItemId())){
					    		   continue;
					    	   }
					    	   boolean isAlreadyPurchased = false;
					    	   // Scans the whole inventory without stopping early; any matching
					    	   // order id marks the entry as purchased.
					    	   for(Purchase bPurchase : inventory.getAllPurchases()){
					    		   if(info.getTransactionId().equals(bPurchase.getOrderId())){
					    			   isAlreadyPurchased = true;
					    		   }
					    	   }
					    	   
					    	   if(isAlreadyPurchased){
					    		   // The purchase consumed is the inventory's entry for the item
					    		   // id; no listener is passed, so the outcome is not observed.
					    		   mHelper.consumeAsync(inventory.getPurchase(info.getMarketItemId()), null);
					    	   }else{
					    		   StoveLogger.d(TAG, "restore market item : " + info.getMarketItemId());
					    		   StoveLogger.d(TAG, "restore transaction_id : " + info.getTransactionId());
					    	   }
					       } //restore item for
					   }catch (IllegalArgumentException e){
						   StoveLogger.d(TAG, "Query Inventory IllegalArgumentException : " + e.toString());
					   } catch (IabException e) {
						   StoveLogger.d(TAG, "Query Inventory IabException : " + e.toString());
					   }
				   }
			   }
		    });
		}else {
	        	// Without a billing key, nothing is restored and only the analytics event is sent.
	        	AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.SetCharacter.code("03", "00"), AnalysisWrapper.ResultCode.InvalidInappbillingkey);
		}
	}


	/**
	 * Uses NIAPHelper the same way: once it has initialized, each saved entry is consumed when the
	 * inventory holds its item and its transaction id equals that purchase's order id, ignoring
	 * case. Any exception in the callback is logged and ends the pass.
	 */
	private static void restoreNStore(final Context context, final ArrayList<OrderRestoreInfoEntity> restoreInfo){
		final String BASE64_PUBLIC_KEY = StoveShare.getInAppBillingKey(context);
		if(!StoveUtils.isNull(BASE64_PUBLIC_KEY)){
		    final NIAPHelper niapHelper = new NIAPHelper(context, BASE64_PUBLIC_KEY);
		    niapHelper.initialize(new NIAPHelper.OnNIAPInitializeFinishedListener() {
			   public void onInAppBillingInitFinished(NIAPHelper.Result result)
			    {
			        try{
					// Only a non-null failed result stops here; a null result goes on to the
					// inventory query.
					if (result != null && !result.isSuccess()) {
					    StoveLogger.d(TAG, "Problem setting up In-app Billing: " + result);
					}else {
					    NIAPHelper.Inventory inventory = niapHelper.queryInventory(true, null);

					    for (OrderRestoreInfoEntity restoreInfoEntitie : restoreInfo) {
						StoveLogger.d(TAG,"Restore Check List No : "+ restoreInfoEntitie.getPurchasedLogNo());
						StoveLogger.d(TAG,"Restore Check TransactionId : "+ restoreInfoEntitie.getTransactionId());

						// An empty transaction id is skipped before the comparison.
						if (inventory.hasPurchase(restoreInfoEntitie.getMarketItemId()) && !StoveUtils.isNull(
									restoreInfoEntitie.getTransactionId()) && restoreInfoEntitie.getTransactionId().equalsIgnoreCase(
									inventory.getPurchase(restoreInfoEntitie.getMarketItemId()).getOrderId())){

						    niapHelper.consumeAsync(inventory.getPurchase(
									    restoreInfoEntitie.getMarketItemId()), null);
						}
					    }

					    StoveLogger.d(TAG, "NHN Billing Consume End");
					}
			        }catch (Exception e){
					StoveLogger.d(TAG, "Query Inventory Exception : " + e.toString());
			        }
			    }
		    });
		}else {
	        	// As in the Google path, a missing key only sends the analytics event.
	        	AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.SetCharacter.code("03", "00"), AnalysisWrapper.ResultCode.InvalidInappbillingkey);
		}
	}

	/**
	 * For each saved entry it sends a purchase-history command through IapPlugin and only logs the
	 * reply when result is 0 and count is 1. The plugin runs in release mode when the launching
	 * zone is "live" and development mode otherwise.
	 */
	private static void restoreTStore(final Context context, ArrayList<OrderRestoreInfoEntity> restoreInfo){
		for(final OrderRestoreInfoEntity orderRestoreInfoEntity:restoreInfo){

			IapPlugin mPlugin = IapPlugin.getPlugin(context, OnlineSetting.getInstance().getLaunchingZone().equals("live") ? "release" : "development");
			CommandBuilder cBuilder = new CommandBuilder();
			String command = cBuilder.requestPurchaseHistory(OnlineSetting.getInstance().getMarketGameId(), orderRestoreInfoEntity.getMarketItemId());
			// An entry whose command comes back empty is skipped, and the loop moves on to the
			// next one.
			if(StoveUtils.isNull(command)){
				continue;
			}

			Bundle req = mPlugin.sendCommandRequest(command, new IapPlugin.RequestCallback() {
				// 콜백 핸들러

				@Override
				public void onResponse(IapResponse data) {
					String resultJson = data.getContentToString();
					StoveLogger.d(TAG, "response:" + resultJson);

					try {
						JSONObject root = new JSONObject(resultJson);
						int result = root.getInt("result");
						if (result != 0)
							return;
						int count = root.getInt("count");
						if(count != 1)
							return;
					} catch (JSONException e) {
						StoveLogger.e(TAG, e.toString());
						return;
					}
					StoveLogger.d(TAG, "Restore TransactionId : " + orderRestoreInfoEntity.getTransactionId());
				}

				@Override
				public void onError(String reqid, String errcode, String errmsg) {
					StoveLogger.e(TAG, "error:" + errcode + "/" + errmsg);
				}
			});
			// A null request bundle or an empty req.id ends the loop, so the remaining entries are
			// not sent.
			if (req == null) {
				break;
			}
			String id = req.getString("req.id");
			if (id == null || id.length() == 0) {
				break;
			}
		}


	}

	/**
	 * Callback shape for confirming a restored order: success carries contents and a status, and
	 * failure carries an error code, a message and a reason.
	 */
	public interface RestoreConfirmOrderListener {
		void onSuccess(String contents, String status);

		void onFail(int errorCode, String errorMessage, String reason);
	}
}
