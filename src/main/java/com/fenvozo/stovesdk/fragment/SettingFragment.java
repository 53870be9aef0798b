/*
 * Builds the Stove settings screen entirely in code and sends each row's tap to another fragment,
 * a confirmation dialog or a server call. onCreateView wraps the tree from drawLayout in a
 * FrameLayout and logs a funnel event. drawLayout stacks section headers and rows made by makeNode
 * inside a scroll view, and one shared single-click listener tells the rows apart by comparing
 * view references with the fields. The account row loads certified-email state; on a session error
 * it refreshes the access token once and re-enters the listener through the isAccountRetry flag.
 * onAttach sets mContext and onDestroy clears it, and the async callbacks check it, or
 * getActivity(), before touching the UI.
 */
package com.fenvozo.stovesdk.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.stovesdkcore.StoveConfig;
import com.fenvozo.stovesdkcore.core.StoveCore;
import com.fenvozo.stovesdkcore.core.StoveCoreInterface;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.fragment.StoveCoreFragment;
import com.fenvozo.stovesdkcore.loader.CertifiedEmailLoader;
import com.fenvozo.stovesdkcore.loader.LoadManager;
import com.fenvozo.stovesdkcore.loader.LoadTask;
import com.fenvozo.stovesdkcore.models.CertifiedEmailResult;
import com.fenvozo.stovesdkcore.utils.AnalysisWrapper;
import com.fenvozo.stovesdkcore.utils.S;
import com.fenvozo.stovesdkcore.utils.StoveLogger;
import com.fenvozo.stovesdkcore.utils.StoveToast;
import com.fenvozo.stovesdkcore.utils.StoveUtils;
import com.fenvozo.stovesdkcore.view.ScalableLayout;
import com.fenvozo.stovesdkcore.view.StoveSingleClickListener;

/**
 * 스토브 설정 화면 입니다.
 */
public class SettingFragment extends StoveCoreFragment {
    private final String TAG = "SettingFragment";

    /**
     * Set in onAttach and nulled in onDestroy. The messenger and token-refresh callbacks treat
     * null as the sign that the screen is gone.
     */
    private Context mContext;

    // 어플리케이션 사용자의 게임 활동 정보
    private String middleCode = null;

    // 닫기 버튼
    private View vClose;
    // 이전 버튼
    private View vBack;

    // 정회원 등록 클릭 레이아웃
    private ScalableLayout slRegisterRegular;

    // 계정 관리 클릭 레이아웃
    private ScalableLayout slAccountManagement;

    // 게임 관리 클릭 레이아웃
    private ScalableLayout slGameManagement;

    // 메시지 수신 차단 관리 클릭 레이아웃
    private ScalableLayout slMessageManagement;

    // 이용약관 클릭 레이아웃
    private ScalableLayout slTermsOfUse;

    // 문의하기 클릭 레이아웃
    private ScalableLayout slInquiry;

    // 로그아웃 클릭 레이아웃
    private ScalableLayout slLogout;

    // 스토브 탈퇴 클릭 레이아웃
    private ScalableLayout slUnregister;

    // Messenger 위젯 설정
    private ToggleButton tbWidget;

    // Set while the account row is reloaded after a token refresh.
    private boolean isAccountRetry;

    /**
     * The fragment manager uses this one when it recreates the screen.
     */
    public SettingFragment() {
    }

    /**
     * The middleCode is passed to every child fragment and used to build each funnel code. The
     * no-argument constructor leaves it null, so an instance recreated that way passes null on.
     */
    public SettingFragment(String middleCode) {
        this.middleCode = middleCode;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This runs before onCreateView, which builds every view with this context. While the
        // fragment is attached, it is the same activity that getActivity() returns.
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StoveLogger.d(TAG, "SettingFragment onCreate()");

        // The returned view is a new FrameLayout; the container argument is not used to inflate
        // anything.
        FrameLayout flBaseLayout  = new FrameLayout(getActivity());
        layoutInit(flBaseLayout);

        /**
         * 게임 로그 전송
         **/
        AnalysisWrapper.getInstance().send(getActivity(),
                AnalysisWrapper.FunnalCode.Main.code(middleCode, "31"), AnalysisWrapper.ResultCode.Success);

        return flBaseLayout;
    }

    /**
     * 레이아웃 구성
     */
    private RelativeLayout drawLayout() {
        // setHomeLayoutSize comes from the base fragment and sizes the white background. slBody is
        // a 660 by 660 design canvas, and every coordinate added to it below is in those canvas
        // units.
        RelativeLayout rlBackground = new RelativeLayout(getActivity());
        setHomeLayoutSize(rlBackground);
        rlBackground.setBackgroundColor(Color.WHITE);

        // BackGroud 캔버스
        ScalableLayout slBody = new ScalableLayout(getActivity(), 660, 660);

        ImageView ivBack = new ImageView(getActivity());
        ivBack.setBackgroundResource(S.getDrawableId(getActivity(), "navi_back_def"));
        // The back icon is only 30 by 30 at (25, 22). The larger transparent view added next, 110
        // by 75 from the top-left corner, is the one that receives the tap.
        slBody.addView(ivBack, 25, 22, 30, 30);

        vBack = new View(getActivity());
        vBack.setClickable(true);
        slBody.addView(vBack, 0, 0, 110, 75);
        vBack.setOnClickListener(onClickListener);

        // 닫기 버튼
        ImageView ivClose = new ImageView(mContext);
        ivClose.setBackgroundResource(S.getDrawableId(mContext, "navi_close_def"));
        slBody.addView(ivClose, 605, 22, 30, 30);

        vClose = new View(mContext);
        vClose.setClickable(true);
        // The close touch area starts at x 550 and is 110 wide, so it ends at 660, the canvas's
        // right edge, mirroring the back area on the left.
        slBody.addView(vClose, 550, 0, 110, 75);
        vClose.setOnClickListener(onClickListener);

        // 타이틀
        TextView tvTitle = new TextView(getActivity());
        tvTitle.setText(S.getString(getActivity(), "setting_ui_label_pagetitle"));
        tvTitle.setMaxLines(1);
        tvTitle.setSingleLine(true);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        tvTitle.setTextColor(Color.parseColor("#2e2e2e"));
        tvTitle.setGravity(Gravity.CENTER);
        slBody.addView(tvTitle, 100, 0, 460, 75);
        // The size is given in canvas units, so the text scales with the canvas rather than being
        // a fixed sp value.
        slBody.setScale_TextSize(tvTitle, 32);

        // 타이틀 구분선
        View vLine = new View(getActivity());
        vLine.setBackgroundColor(Color.parseColor("#ec6e19"));
        // The rule spans y 80 to 82. The scroll view below starts at 82 and is 578 tall, and 82 +
        // 578 = 660 fills the canvas exactly.
        slBody.addView(vLine, 0, 80, 660, 2);

        ScrollView svBody = new ScrollView(mContext);
        svBody.setVerticalScrollBarEnabled(false);
        slBody.addView(svBody, 0, 82, 660, 578);

        LinearLayout llBody = new LinearLayout(mContext);
        llBody.setOrientation(LinearLayout.VERTICAL);

        // 구분자
        ScalableLayout slMyInfo = new ScalableLayout(mContext, 660, 90);
        TextView tvMyInfo = new TextView(mContext);
        tvMyInfo.setText(S.getStringId(mContext, "setting_ui_label_subtitle_myinfo"));
        tvMyInfo.setTextColor(Color.parseColor("#999999"));
        tvMyInfo.setGravity(Gravity.CENTER_VERTICAL);
        slMyInfo.addView(tvMyInfo, 50, 0, 200, 90);
        slMyInfo.setScale_TextSize(tvMyInfo, 22);

        TextView tvUserNum = new TextView(mContext);
        // The member number is read once while the layout is built, so this label does not follow
        // later changes.
        tvUserNum.setText(S.getString(mContext, "setting_ui_label_memberno") + " " + Stove.getMemberNo());
        tvUserNum.setTextColor(Color.parseColor("#999999"));
        tvUserNum.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        slMyInfo.addView(tvUserNum, 200, 0, 410, 90);
        slMyInfo.setScale_TextSize(tvUserNum, 22);

        View vMyInfoLine = new View(mContext);
        vMyInfoLine.setBackgroundColor(Color.parseColor("#e8e8e8"));
        slMyInfo.addView(vMyInfoLine, 0, 87, 660, 3);

        llBody.addView(slMyInfo);

        // 정회원 등록
        if(Stove.getAccountType() == 0) {
            // Account type 0 shows the regular-registration row and type 1 shows the
            // account-management row. Any other value shows neither, and the matching field stays
            // null, so the click listener can never match it.
            slRegisterRegular = makeNode(S.getString(mContext, "setting_ui_button_switchregular"), true, false);
            slRegisterRegular.setOnClickListener(onClickListener);
            llBody.addView(slRegisterRegular);
        } else if(Stove.getAccountType() == 1) {
            // 계정 관리
            slAccountManagement = makeNode(S.getString(mContext, "setting_ui_button_account"), true, false);
            slAccountManagement.setOnClickListener(onClickListener);
            llBody.addView(slAccountManagement);
        }

        // 게임 관리
        slGameManagement = makeNode(S.getString(mContext, "setting_ui_button_game"), true, false);
        slGameManagement.setOnClickListener(onClickListener);
        llBody.addView(slGameManagement);

        // 메시지 수신 차단 관리
        slMessageManagement = makeNode(S.getString(mContext, "setting_ui_button_blockmessage"), true, false);
        slMessageManagement.setOnClickListener(onClickListener);
        llBody.addView(slMessageManagement);

        // 구분자
        ScalableLayout slSettingMessenger = new ScalableLayout(mContext, 660, 90);
        TextView tvSettingMessenger = new TextView(mContext);
        tvSettingMessenger.setText(S.getString(mContext, "setting_ui_label_subtitle_messengeralarm"));
        tvSettingMessenger.setTextColor(Color.parseColor("#999999"));
        tvSettingMessenger.setGravity(Gravity.CENTER_VERTICAL);
        slSettingMessenger.addView(tvSettingMessenger, 50, 0, 500, 90);
        slSettingMessenger.setScale_TextSize(tvSettingMessenger, 22);

        View vSettingMessengerLine = new View(mContext);
        vSettingMessengerLine.setBackgroundColor(Color.parseColor("#e8e8e8"));
        slSettingMessenger.addView(vSettingMessengerLine, 0, 87, 660, 3);

        llBody.addView(slSettingMessenger);

        // 플로팅 메뉴 설정
        ScalableLayout slWidget = makeNode(S.getString(mContext, "setting_ui_button_widget"), false, true);
        // This row gets no click listener and no arrow. Only the toggle inside it reacts, and
        // makeNode stores that toggle in tbWidget.
        llBody.addView(slWidget);

        // 구분자
        ScalableLayout slCustomer = new ScalableLayout(mContext, 660, 90);
        TextView tvCustomer = new TextView(mContext);
        tvCustomer.setText(S.getString(mContext, "setting_ui_label_subtitle_customercenter"));
        tvCustomer.setTextColor(Color.parseColor("#999999"));
        tvCustomer.setGravity(Gravity.CENTER_VERTICAL);
        slCustomer.addView(tvCustomer, 50, 0, 500, 90);
        slCustomer.setScale_TextSize(tvCustomer, 22);

        View vCustomerLine = new View(mContext);
        vCustomerLine.setBackgroundColor(Color.parseColor("#e8e8e8"));
        slCustomer.addView(vCustomerLine, 0, 87, 660, 3);

        llBody.addView(slCustomer);

        // 이용약관
        slTermsOfUse = makeNode(S.getString(mContext, "setting_ui_button_accessterms"), true, false);
        slTermsOfUse.setOnClickListener(onClickListener);
        llBody.addView(slTermsOfUse);

        // 로그아웃
        slLogout = makeNode(S.getString(mContext, "setting_ui_button_logout"), true, false);
        slLogout.setOnClickListener(onClickListener);
        llBody.addView(slLogout);

        // 스토브 탈퇴
        slUnregister = makeNode(S.getString(mContext, "setting_ui_button_dropout"), true, false );
        slUnregister.setOnClickListener(onClickListener);
        llBody.addView(slUnregister);

        // SDK Version
        ScalableLayout slSdkVersion = makeNode(S.getString(mContext, "setting_ui_label_sdkversion") + " " + "1.1.30", false, false);
        llBody.addView(slSdkVersion);

        // Game Version
        ScalableLayout slGameVersion = makeNode(S.getString(mContext, "setting_ui_label_gameversion") + " " + StoveUtils.getAppVersion(mContext), false, false);
        llBody.addView(slGameVersion);

        // ScrollView accepts a single child, so every row goes through the vertical llBody.
        svBody.addView(llBody);

        rlBackground.addView(slBody);

        return rlBackground;
    }

    /**
     * Builds one 660 by 90 row with the title from x 50 to 450. It can add a gray arrow at x 598
     * plus the pressed-state background, and a toggle. It always ends with a 1-unit divider at y
     * 89.
     */
    private ScalableLayout makeNode(String title, boolean isShowArrow, boolean isToggle) {
        ScalableLayout sl = new ScalableLayout(mContext, 660, 90);

        TextView tvTitle = new TextView(mContext);
        tvTitle.setText(title);
        tvTitle.setTextColor(Color.parseColor("#2e2e2e"));
        tvTitle.setGravity(Gravity.CENTER_VERTICAL);
        sl.addView(tvTitle, 50, 0, 400, 90);
        sl.setScale_TextSize(tvTitle, 27);

        if (isShowArrow) {
            ImageView ivArrow = new ImageView(mContext);
            ivArrow.setImageResource(S.getDrawableId(mContext, "arrow_icon_gray"));
            sl.addView(ivArrow, 598, 33, 12, 24);
            sl.setClickable(true);
            sl.setBackgroundResource(S.getDrawableId(mContext, "selector_white_btn"));
        }

        if (isToggle) {
            // tbWidget is overwritten on every call with isToggle set, and only the floating-menu
            // row passes true.
            tbWidget = new ToggleButton(mContext);
            tbWidget.setTextOff("");
            tbWidget.setTextOn("");
            tbWidget.setBackgroundResource(S.getDrawableId(mContext, "selector_btn_toggle"));
            // The initial state is set before the listener is attached. Showing the screen
            // therefore neither calls setWidgetEnable nor sends a funnel event.
            tbWidget.setChecked(MessengerSDK.getInstance().isWidgetEnabled());

            tbWidget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
                    StoveLogger.d(TAG, "Widget isChecked? : " + isChecked);
                    // The new state is saved through MessengerSDK first. The same funnel code is
                    // then sent with Success when the toggle turns on and UserCanceled when it
                    // turns off.
                    MessengerSDK.getInstance().setWidgetEnable(isChecked);

                    if (isChecked) {
                        AnalysisWrapper.getInstance().send(getActivity(),
                                AnalysisWrapper.FunnalCode.Main.code(middleCode, "47"),
                                AnalysisWrapper.ResultCode.Success);
                    } else {
                        AnalysisWrapper.getInstance().send(getActivity(),
                                AnalysisWrapper.FunnalCode.Main.code(middleCode, "47"),
                                AnalysisWrapper.ResultCode.UserCanceled);
                    }
                }
            });

            // A y of 20.5 centers the 49-tall toggle in the 90-tall row, since (90 - 49) / 2 =
            // 20.5. Its right edge, 525 + 85 = 610, lines up with the arrow's 598 + 12 = 610.
            sl.addView(tbWidget, 525, 20.5f, 85, 49);
        }

        View vLine = new View(mContext);
        vLine.setBackgroundColor(Color.parseColor("#e8e8e8"));
        sl.addView(vLine, 0, 89, 660, 1);

        return sl;
    }

    /**
     * 레이아웃 초기화
     */
    private void layoutInit(FrameLayout v) {
        v.addView(drawLayout());
    }

    /**
     * 클릭 시 이벤트 정의
     */
    private StoveSingleClickListener onClickListener = new StoveSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Each branch compares the tapped view by reference with a field. A field that was
            // never assigned is null and matches no view.
            if (v == vClose) {
                // 스토브 종료
                finish();
            } else if (v == vBack) {
                getActivity().onBackPressed();
            } else if (v == slRegisterRegular) { // 정회원 등록
                // This branch builds the transaction itself and adds it to the back stack under
                // SettingFragment's name. The other rows use replaceFragment from the base class
                // with the same name.
                getFragmentManager().beginTransaction()
                        .replace(S.getIdsId(getActivity(), "palmple_container"), new RegisterFragment(middleCode), RegisterFragment.class.getName())
                        .addToBackStack(SettingFragment.class.getName()).commit();
            } else if (v == slAccountManagement) { // 계정 관리
                // A load started by the retry below refreshes the token no second time, so a
                // server that keeps answering a session error ends in its message.
                final boolean isRetry = isAccountRetry;
                // The flag is read into the final isRetry, which the callbacks capture, and then
                // cleared, so a later tap by the user counts as a first attempt again.
                isAccountRetry = false;
                LoadManager.startLoad(new CertifiedEmailLoader(getActivity(), new LoadTask.OnLoadListener<CertifiedEmailResult>() {

                    @Override
                    public void onLoadSuccess(CertifiedEmailResult result) {
                        // The result can arrive after the fragment is detached; in that case
                        // nothing is shown.
                        if (getActivity() != null) {
                            if (result != null) {
                                if (result.getReturn_code() == 0) {
                                    // Return code 0 opens AccountFragment with the
                                    // email-certification flags and the expiry values from the
                                    // result.
                                    replaceFragment(S.getIdsId(getActivity(), "palmple_container"),
                                            new AccountFragment(result.isCertified_email(), result.getExpires_in(), result.isValid_date(), middleCode),
                                            SettingFragment.class.getName());
                                } else if ((result.getReturn_code() == 90001
                                        || result.getReturn_code() == 11236) && !isRetry) {
                                    // 세션 오류 시 토큰 갱신 후 다시 시도
                                    StoveCore.refreshAccessToken(getActivity(), new StoveCoreInterface.OnRefreshAccessTokenCallback() {
                                        @Override
                                        public void onComplete(int resultCode, String resultMessage, String accessToken) {
                                            // The retry is made only when the refresh reports 0
                                            // and returns a non-empty token. Otherwise a fixed
                                            // session-error toast is shown. A refresh that answers
                                            // after onDestroy does neither.
                                            if (mContext == null) {
                                                return;
                                            }
                                            if (resultCode == 0 && !StoveUtils.isNull(accessToken)) {
                                                // This re-runs the row's branch with a new loader,
                                                // marked as the retry. It bypasses the click
                                                // listener, which would drop it as a double tap.
                                                isAccountRetry = true;
                                                onSingleClick(slAccountManagement);
                                            } else {
                                                StoveToast.showToast(getActivity(), "Session Error. Check Platform Server.");
                                            }

                                        }
                                    });
                                } else {
                                    // This branch also handles a session code on the retry. Trace:
                                    // the first load answers 90001, the refresh succeeds, the
                                    // retry answers 90001 again with isRetry true, and the
                                    // server's message is shown here.
                                    StoveToast.showToast(getActivity(), result.getReturn_message());
                                }
                            } else {
                                // A null result with a success callback gets a fixed error toast
                                // instead of the server's message.
                                StoveToast.showToast(getActivity(), "Error. Certified Email Server API");
                            }
                        }
                    }

                    @Override
                    public void onLoadFail(int returnCode, String returnMessage) {
                        // A failed load is only logged, and the user sees no toast.
                        StoveLogger.e(TAG, "returnCode : " + returnCode + " returnMessage : " + returnMessage);
                    }
                }));
            } else if (v == slGameManagement) { // 게임 관리

                // When the messenger flag is off, a tap on the game row does nothing.
                if (StoveConfig.STOVE_FLAG_MESSENGER_USE) {

                    // The member number is passed as a string, and the roster's game list is
                    // handed to GameListFragment.
                    MessengerSDK.getInstance().searchMember(mContext, String.valueOf(Stove.getMemberNo()), new WorkResultListener<RosterModel>() {
                        @Override
                        public void onResult(RosterModel rosterModel) {
                            // The roster result can arrive after onDestroy. In that case mContext
                            // is null and the fragment swap is skipped.
                            if (mContext != null && rosterModel != null) {
                                replaceFragment(S.getIdsId(getActivity(), "palmple_container"),
                                        new GameListFragment(false, S.getString(getActivity(), "setting_ui_button_game"), rosterModel.getGameInfoList(), middleCode, "44"), SettingFragment.class.getName());
                            }
                        }

                        @Override
                        public void onFail(int errCode, String errMsg) {
                            if (mContext != null) {
                                StoveToast.showToast(mContext, errMsg);
                            }
                        }
                    });

                }

            } else if (v == slMessageManagement) { // 메시지 수신 차단 관리
                // Block management and terms open their screens directly, with no server call, and
                // put SettingFragment on the back stack.
                replaceFragment(S.getIdsId(getActivity(), "palmple_container"),
                        new SettingBlockFragment(middleCode), SettingFragment.class.getName());
            } else if (v == slTermsOfUse) { // 이용약관
                replaceFragment(S.getIdsId(getActivity(), "palmple_container"),
                        new TermsInSettingFragment(middleCode), SettingFragment.class.getName());
            } else if (v == slInquiry) { // 문의하기
                replaceFragment(S.getIdsId(getActivity(), "palmple_container"),
                        new WebViewFragment(5, true), SettingFragment.class.getName());
            } else if (v == slLogout) {

                // The dialog cannot be cancelled, so only the two buttons close it. Confirming
                // calls the base class's requestLogout with "logout" and middleCode.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(S.getString(getActivity(), "setting_alert_notice_logout"));
                builder.setCancelable(false);

                builder.setPositiveButton(S.getStringId(getActivity(), "setting_alert_notice_logout_button_confirm"),   // 승인.
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                requestLogout(getActivity(), "logout", middleCode);
                            }
                        }).setNegativeButton(S.getStringId(getActivity(), "setting_alert_notice_logout_button_cancel"),   // 취소
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.show();

            } else if (v == slUnregister) {

                // Dropping out follows the same pattern with its own strings. Confirming calls the
                // base class's requestUnregister with "unregister".
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(S.getString(getActivity(), "setting_alert_notice_dropoutsecond"));
                builder.setCancelable(false);

                builder.setPositiveButton(S.getStringId(getActivity(), "setting_alert_notice_dropoutsecond_button_confirm"),   // 승인.
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                requestUnregister(getActivity(), "unregister", middleCode);
                            }
                        }).setNegativeButton(S.getStringId(getActivity(), "setting_alert_notice_dropoutsecond_button_cancel"),   // 취소
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                // create() followed by show() does the same as builder.show() in the logout
                // branch.
                builder.create().show();

            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Clearing mContext first makes any callback that answers later return early instead of
        // touching a dead screen.
        mContext = null;

        // The row fields are cleared so that the listener, which outlives the views, holds no
        // references to them after destruction.
        slAccountManagement = null;
        slGameManagement = null;
        slInquiry = null;
        slLogout = null;
        slMessageManagement = null;
        slRegisterRegular = null;
        slTermsOfUse = null;
        slUnregister = null;

        super.onDestroy();
    }
}
