/*
 * Gives the SDK's screens a shared base for fragment transactions, square box sizing and the
 * account requests. Each request shows a progress bar and starts a loader through LoadManager. Its
 * listener removes the bar and either shows a dialog, leaving the screen open, or answers the game
 * through StoveNotifier or StoveCore and finishes the activity; for switch profile and easy login
 * this is left to the caller's listener. Every sign-in answer ends in signedIn, which picks the
 * next screen and hands it to the host activity's OnActionListener. An answer carrying a notice is
 * held in static fields so continueLogin can resume it.
 */
package com.fenvozo.stovesdkcore.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.stovesdkcore.StoveConfig;
import com.fenvozo.stovesdkcore.core.StoveCore;
import com.fenvozo.stovesdkcore.core.StoveCoreInterface;
import com.fenvozo.stovesdkcore.core.StoveNotifier;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.loader.AutoLoginLoader;
import com.fenvozo.stovesdkcore.loader.JoinLoader;
import com.fenvozo.stovesdkcore.loader.LoadManager;
import com.fenvozo.stovesdkcore.loader.LoadTask;
import com.fenvozo.stovesdkcore.loader.LoginLoader;
import com.fenvozo.stovesdkcore.loader.LogoutLoader;
import com.fenvozo.stovesdkcore.loader.RegisterLoader;
import com.fenvozo.stovesdkcore.loader.SwitchProfileLoader;
import com.fenvozo.stovesdkcore.loader.UnregisterLoader;
import com.fenvozo.stovesdkcore.models.AccountInfo;
import com.fenvozo.stovesdkcore.models.AutoLoginResult;
import com.fenvozo.stovesdkcore.models.BaseResult;
import com.fenvozo.stovesdkcore.models.JoinResult;
import com.fenvozo.stovesdkcore.models.LoginInfo;
import com.fenvozo.stovesdkcore.models.LoginResult;
import com.fenvozo.stovesdkcore.models.LogoutModel;
import com.fenvozo.stovesdkcore.models.LogoutResult;
import com.fenvozo.stovesdkcore.models.RegisterModel;
import com.fenvozo.stovesdkcore.models.SwitchProfileResult;
import com.fenvozo.stovesdkcore.models.UnregisterModel;
import com.fenvozo.stovesdkcore.models.UnregisterResult;
import com.fenvozo.stovesdkcore.models.UpdateInfo;
import com.fenvozo.stovesdkcore.models.UserInfo;
import com.fenvozo.stovesdkcore.service.HeartbeatService;
import com.fenvozo.stovesdkcore.utils.S;
import com.fenvozo.stovesdkcore.utils.StoveGson;
import com.fenvozo.stovesdkcore.utils.StoveProgress;
import com.fenvozo.stovesdkcore.utils.StoveToast;
import com.fenvozo.stovesdkcore.utils.StoveUtils;

/**
 * Base of the SDK screens shown in StoveActivity: fragment switching in palmple_container, the box
 * sizes, and the platform requests the screens make. The host activity is the listener that
 * swaps to the NOTICE, UPDATE, BAN or TERMS screen.
 */
public class StoveCoreFragment extends Fragment {
    /**
     * The action is a "com.palmple.action." name; the message is the related notice or update info
     * as JSON, or null for TERMS.
     */
    public interface OnActionListener {
        void onReceive(String requestId, String action, String message);
    }

    /**
     * A sign-in answer held while its notice shows, so that the login goes on from it.
     */
    private static AutoLoginResult pendingLogin;
    /**
     * Static like pendingLogin, so both survive the fragment being replaced by the notice or
     * update screen; continueLogin reuses the held answer only for a matching request id.
     */
    private static String pendingRequestId;

    /**
     * Stays null unless the host activity implements OnActionListener; signedIn calls it without a
     * check.
     */
    protected OnActionListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is the only listener source; a fragment attached elsewhere gets none.
        if (context instanceof OnActionListener)
            listener = (OnActionListener) context;
    }

    public void finish() {
        // getActivity is null once the fragment is detached; in that case finish does nothing.
        if (getActivity() != null)
            getActivity().finish();
    }

    /**
     * The new fragment is tagged with its class name; backStackName names the back stack entry.
     */
    public void replaceFragment(int containerId, Fragment fragment, String backStackName) {
        // Tagging by class name lets findFragmentByTag locate the screen later; the back stack
        // entry lets Back return to the replaced screen.
        getFragmentManager().beginTransaction().replace(containerId, fragment, fragment.getClass().getName()).addToBackStack(backStackName).commit();
    }

    public void replaceFragment(int containerId, Fragment fragment) {
        // No back stack entry, so Back cannot return to the replaced screen.
        getFragmentManager().beginTransaction().replace(containerId, fragment, fragment.getClass().getName()).commit();
    }

    public void addFragment(int containerId, Fragment fragment, String backStackName) {
        // add keeps the current fragment under the new one instead of removing it.
        getFragmentManager().beginTransaction().add(containerId, fragment, fragment.getClass().getName()).addToBackStack(backStackName).commit();
    }

    /**
     * Back to the screen the activity opened with (it is not on the back stack).
     */
    public void goToFirstMenu() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, leaving the
        // fragment the activity started with.
        getFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void removeBeforeFragments() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // getFragments can hold null slots, hence the check; this fragment is kept so that only
        // the others go.
        for (Fragment f : getFragmentManager().getFragments()) {
            if (f != null && f != this)
                ft.remove(f);
        }
        ft.commit();
    }

    public boolean isNowLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Side of the square home box: 85% of the screen height in landscape, 90% of the width in
     * portrait.
     */
    private int homeSize() {
        // With a 1080 px height in landscape the side is 918 px; with a 1080 px width in portrait
        // it is 972 px.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return isNowLandscape() ? (int) (metrics.heightPixels * 0.85) : (int) (metrics.widthPixels * 0.9);
    }

    public void setHomeBaseLayout(LinearLayout root) {
        // Needs root to already have layout params, for example from inflation inside a parent;
        // only their size changes.
        ViewGroup.LayoutParams lp = root.getLayoutParams();
        lp.width = homeSize();
        lp.height = homeSize();
        root.setLayoutParams(lp);
    }

    public void setHomeLayoutSize(RelativeLayout root) {
        // FrameLayout params, so root must sit in a FrameLayout; the box is centered in it.
        root.setLayoutParams(new FrameLayout.LayoutParams(homeSize(), homeSize(), Gravity.CENTER));
    }

    protected void showAlert(String message) {
        // The dialog can't be dismissed by Back or an outside tap; the confirm button has no
        // listener and only closes it.
        new AlertDialog.Builder(getActivity()).setMessage(message).setCancelable(false)
                .setPositiveButton(S.getStringId(getActivity(), "register_ui_button_confirm"), null).show();
    }

    public void requestSwitchProfile(Context context, int profileNo, LoadTask.OnLoadListener<SwitchProfileResult> l) {
        // Nothing here removes the progress bar; the given listener must call destroyProgressBar.
        StoveProgress.createProgressBar(context, false);
        LoadManager.startLoad(new SwitchProfileLoader(context, profileNo, l));
    }

    /**
     * Makes the logged-in account a member account; the game gets a RegisterModel with
     * register_info.
     */
    public void requestRegister(final Context context, final String requestId, int accountType, int joinType, String email, String password, String middleCode) {
        StoveProgress.createProgressBar(context, false);
        LoadManager.startLoad(new RegisterLoader(context, accountType, joinType, email, password, new LoadTask.OnLoadListener<JoinResult>() {
            @Override
            public void onLoadSuccess(JoinResult result) {
                StoveProgress.destroyProgressBar();
                // A null result is shown as a network error and the screen stays open; 10124 shows
                // the localized email-exists message.
                if (result == null) {
                    showAlert("Network Error");
                } else if (result.getReturn_code() == 10124) {
                    showAlert(S.getString(context, "register_alert_error_emailexist"));
                } else if (result.getReturn_code() != 0) {
                    showAlert(result.getReturn_message());
                } else {
                    AccountInfo accInfo = result.getAccount_info();
                    // The session is stored before the game is notified, so callbacks see the new
                    // account and token. The refresh token is kept for later auto login.
                    Stove.setAccountInfo(accInfo);
                    Stove.setAccessToken(context, result.getAccess_token());
                    // Expiry is now in milliseconds plus expires_in taken as is: an expires_in of
                    // 3600000 puts it 3,600,000 ms ahead.
                    Stove.setExpire_time(context, System.currentTimeMillis() + Long.valueOf(result.getExpires_in()));
                    StoveShare.setLoginRefreshToken(context, accInfo.getRefresh_token());
                    StoveNotifier.notifyRegister(new RegisterModel(requestId, 0, result.getReturn_message(), loginInfo(accInfo)));
                    // finish closes the activity only on success; failures leave the dialog over
                    // the current screen.
                    finish();
                }
            }

            @Override
            public void onLoadFail(int returnCode, String returnMessage) {
                StoveProgress.destroyProgressBar();
                showAlert(returnMessage);
            }
        }));
    }

    public void requestLogout(Context context, String requestId, String middleCode) {
        // Logout and unregister share one flow, differing only in loader and notification type.
        endSession(context, requestId, false);
    }

    public void requestUnregister(Context context, String requestId, String middleCode) {
        endSession(context, requestId, true);
    }

    /**
     * StoveCore's logout and unregister: refresh the access token when it is rejected, on success
     * clear the session, then answer the game and close.
     */
    private void endSession(final Context context, final String requestId, final boolean unregister) {
        // Re-entered after a successful token refresh, so the progress bar is shown again for the
        // retried request.
        StoveProgress.createProgressBar(context, false);
        if (unregister)
            LoadManager.startLoad(new UnregisterLoader(context, 0, this.<UnregisterResult>sessionListener(context, requestId, true)));
        else
            LoadManager.startLoad(new LogoutLoader(context, this.<LogoutResult>sessionListener(context, requestId, false)));
    }

    /**
     * Return codes 11236 and 90001 trigger a token refresh and then a full retry of the logout or
     * unregister. Every other outcome, success included, reaches onLoadFail, the single place that
     * notifies the game and closes.
     */
    private <T extends BaseResult> LoadTask.OnLoadListener<T> sessionListener(final Context context, final String requestId, final boolean unregister) {
        return new LoadTask.OnLoadListener<T>() {
            @Override
            public void onLoadSuccess(T result) {
                StoveProgress.destroyProgressBar();
                if (result == null) {
                    // A null result is reported to the game as 40000 with a session error message.
                    onLoadFail(40000, "Session Error. Check Platform Server.");
                } else if (result.getReturn_code() == 11236 || result.getReturn_code() == 90001) {
                    StoveCore.refreshAccessToken(context, new StoveCoreInterface.OnRefreshAccessTokenCallback() {
                        @Override
                        public void onComplete(int returnCode, String returnMessage, String accessToken) {
                            // The retry runs only when the refresh returns 0 and a non-empty
                            // token; otherwise the game gets the 40000 session error.
                            if (returnCode == 0 && !StoveUtils.isNull(accessToken))
                                endSession(context, requestId, unregister);
                            else
                                onLoadFail(40000, "Session Error. Check Platform Server.");
                        }
                    });
                } else {
                    // Only code 0 clears the local session and the messenger's logger queue; the
                    // result code is passed on to the game unchanged.
                    if (result.getReturn_code() == 0) {
                        Stove.afterLogout(context);
                        LoggerService.getInstance(context).clear();
                    }
                    onLoadFail(result.getReturn_code(), result.getReturn_message());
                }
            }

            @Override
            public void onLoadFail(int returnCode, String returnMessage) {
                // On success too, so the game's logout or unregister callback receives code 0.
                StoveToast.showDevToast(context, unregister ? "Unregister" : "Logout", returnCode, returnMessage);
                if (unregister)
                    StoveNotifier.notifyUnregister(new UnregisterModel(requestId, returnCode, returnMessage));
                else
                    StoveNotifier.notifyLogout(new LogoutModel(requestId, returnCode, returnMessage));
                // The activity closes after every answer, whether it succeeded or failed.
                finish();
            }
        };
    }

    public void requestEasyLogin(Context context, final String requestId, String refreshToken, final LoadTask.OnLoadListener<AutoLoginResult> l) {
        StoveProgress.createProgressBar(context, false);
        // Unlike requestLogin, the result isn't routed through signedIn; the caller's listener
        // decides what to do and must remove the progress bar.
        LoadManager.startLoad(new AutoLoginLoader(context, refreshToken, new LoadTask.OnLoadListener<AutoLoginResult>() {
            @Override
            public void onLoadSuccess(AutoLoginResult result) {
                // Held first so that, when the caller opens a notice screen, continueLogin can
                // resume from this answer.
                hold(requestId, result);
                l.onLoadSuccess(result);
            }

            @Override
            public void onLoadFail(int returnCode, String returnMessage) {
                l.onLoadFail(returnCode, returnMessage);
            }
        }));
    }

    protected void requestJoin(Context context, String requestId, int joinType, String memberId, String password, UserInfo userInfo) {
        StoveProgress.createProgressBar(context, false);
        // Join and login answers go through the same sign-in handling as auto login, since both
        // result types extend AutoLoginResult.
        LoadManager.startLoad(new JoinLoader(context, joinType, memberId, password, userInfo, this.<JoinResult>signInListener(context, requestId)));
    }

    public void requestLogin(Context context, String requestId, int loginType, String memberId, String password) {
        StoveProgress.createProgressBar(context, false);
        LoadManager.startLoad(new LoginLoader(context, loginType, memberId, password, this.<LoginResult>signInListener(context, requestId)));
    }

    /**
     * Success always enters signedIn with noticeShown false, so any notice in the answer is shown;
     * failure shows a dialog and keeps the screen.
     */
    protected <T extends AutoLoginResult> LoadTask.OnLoadListener<T> signInListener(final Context context, final String requestId) {
        return new LoadTask.OnLoadListener<T>() {
            @Override
            public void onLoadSuccess(T result) {
                signedIn(context, requestId, result, false);
            }

            @Override
            public void onLoadFail(int returnCode, String returnMessage) {
                StoveProgress.destroyProgressBar();
                showAlert(returnMessage);
            }
        };
    }

    /**
     * Only answers with notice_info replace the held one; others leave any earlier held answer and
     * request id in place.
     */
    private static void hold(String requestId, AutoLoginResult result) {
        if (result != null && result.getNotice_info() != null) {
            pendingLogin = result;
            pendingRequestId = requestId;
        }
    }

    /**
     * Answers a sign-in as StoveCore does: ban, notice, update, or the terms when there is no
     * account, else the login ends. Failures stay on the screen with a dialog.
     */
    protected void signedIn(Context context, String requestId, AutoLoginResult result, boolean noticeShown) {
        StoveProgress.destroyProgressBar();
        if (result == null) {
            showAlert("Network Error");
            return;
        }
        // Held again on every pass, including a ban, so a later continueLogin for this request can
        // still find it.
        hold(requestId, result);
        int code = result.getReturn_code();
        UpdateInfo updateInfo = result.getUpdate_info();
        // A sign-in goes to the notice or ban screen when the code is 10122, or when the code is
        // 0, notice_info is present and it hasn't been shown yet. Only code 0 with notice_code 1
        // is a NOTICE; 10122 or any other notice_code is a BAN. After the notice, continueLogin
        // passes noticeShown true and the answer falls through to the update check.
        if (code == 10122 || code == 0 && result.getNotice_info() != null && !noticeShown) {
            String action = code == 0 && result.getNotice_info().getNotice_code() == 1 ? "NOTICE" : "BAN";
            listener.onReceive(requestId, "com.palmple.action." + action, StoveGson.gson.toJson(result.getNotice_info()));
        } else if (code != 0) {
            showAlert(result.getReturn_message());
        } else if (updateInfo != null && (updateInfo.getUpdate_code() == 2 || (updateInfo.getUpdate_code() == 1 && !Stove.getUpdateCancelState()))) {
            listener.onReceive(requestId, "com.palmple.action.UPDATE", StoveGson.gson.toJson(updateInfo));
        } else if (result.getAccount_info() == null) {
            listener.onReceive(requestId, "com.palmple.action.TERMS", null);
        } else {
            Stove.setAccountInfo(result.getAccount_info());
            Stove.setAccessToken(context, result.getAccess_token());
            Stove.setExpire_time(context, System.currentTimeMillis() + Long.valueOf(result.getExpires_in()));
            if (!StoveConfig.STOVE_FLAG_HEARTBEAT_TEST)
                HeartbeatService.HEART_BEAT_TIME = Integer.valueOf(result.getExpires_in()) / 2;
            notifyLogin(context, requestId, code, result.getReturn_message(), result.getAccount_info());
        }
    }

    /**
     * Goes on with a login after its notice or update screen: from the held answer, else with a
     * new auto login on the stored refresh token.
     */
    protected void continueLogin(final Context context, final String requestId) {
        if (pendingLogin != null && pendingRequestId != null && pendingRequestId.equals(requestId)) {
            AutoLoginResult result = pendingLogin;
            // Cleared before signedIn, but signedIn holds the same answer again while it still has
            // notice_info, so it remains available for an UPDATE screen; notifyLogin is what
            // finally clears it.
            pendingLogin = null;
            signedIn(context, requestId, result, true);
            return;
        }
        StoveProgress.createProgressBar(context, false);
        LoadManager.startLoad(new AutoLoginLoader(context, new LoadTask.OnLoadListener<AutoLoginResult>() {
            @Override
            public void onLoadSuccess(AutoLoginResult result) {
                // noticeShown is true, so a notice in the fresh answer is not shown a second time.
                signedIn(context, requestId, result, true);
            }

            @Override
            public void onLoadFail(int returnCode, String returnMessage) {
                StoveProgress.destroyProgressBar();
                showAlert(returnMessage);
            }
        }));
    }

    /**
     * StoveCore's notifyLogin, then the screen closes.
     */
    public void notifyLogin(Context context, String requestId, int returnCode, String returnMessage, AccountInfo accInfo) {
        // Clearing the held answer stops a later continueLogin from replaying a finished login;
        // pendingRequestId stays, but it is used only together with pendingLogin.
        pendingLogin = null;
        StoveCore.notifyLogin(context, requestId, returnCode, returnMessage, accInfo);
        finish();
    }

    private static LoginInfo loginInfo(AccountInfo accInfo) {
        // Copies the account fields the game sees in a RegisterModel; the refresh and access
        // tokens are not copied, only the game access token.
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setAccountType(accInfo.getAccount_type());
        loginInfo.setMemberId(accInfo.getMemberId());
        loginInfo.setMemberNo(accInfo.getMember_no());
        loginInfo.setNickname(accInfo.getAccount_nickname());
        loginInfo.setProfileImgUrl(accInfo.getProfile_img_url());
        loginInfo.setGame_access_token(accInfo.getGame_access_token());
        return loginInfo;
    }
}
