/*
 * Shows a popup where the user ticks the service and privacy terms, plus an optional SMS term when
 * Stove.getSmsPolicyYn() is "Y", and then continues sign-in according to the uiID argument.
 * onCreate builds TermsAdapter. Its parallel lists hold one entry per term, and its mChecked map
 * records each tick. onCreateView lays out the popup and wires the list and the start button. Tick
 * changes go through the adapter's onCheckedChanged, which enables the start button only while
 * isValid holds. onClick records the SMS choice, asking for the phone-state permission when
 * needed, and calls clickButton. clickButton picks a refresh-token login, a guest login, a join or
 * a fragment switch.
 */
package com.fenvozo.stovesdk.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvozo.stovesdkcore.StoveConfig;
import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.data.StoveFile;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.fragment.StoveCoreFragment;
import com.fenvozo.stovesdkcore.loader.JoinLoader;
import com.fenvozo.stovesdkcore.loader.LoadManager;
import com.fenvozo.stovesdkcore.loader.LoadTask;
import com.fenvozo.stovesdkcore.models.AccountInfo;
import com.fenvozo.stovesdkcore.models.AutoLoginResult;
import com.fenvozo.stovesdkcore.models.JoinResult;
import com.fenvozo.stovesdkcore.models.NoticeInfo;
import com.fenvozo.stovesdkcore.models.UpdateInfo;
import com.fenvozo.stovesdkcore.models.UserInfo;
import com.fenvozo.stovesdkcore.models.online.OnlineSetting;
import com.fenvozo.stovesdkcore.service.HeartbeatService;
import com.fenvozo.stovesdkcore.utils.AnalysisWrapper;
import com.fenvozo.stovesdkcore.utils.S;
import com.fenvozo.stovesdkcore.utils.StoveGson;
import com.fenvozo.stovesdkcore.utils.StoveLogger;
import com.fenvozo.stovesdkcore.utils.StoveProgress;
import com.fenvozo.stovesdkcore.utils.StoveUtils;
import com.fenvozo.stovesdkcore.view.ScalableLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as the click listener for the start button only; the term rows get their own listener from
 * TermsAdapter.
 */
public class UserAgreeFragment extends StoveCoreFragment implements View.OnClickListener {
    private static final String TAG = UserAgreeFragment.class.getSimpleName();

    /**
     * Views of one group row, stored as a tag on the row so that a recycled row is rebound without
     * being rebuilt.
     */
    class GroupHolder { TextView tvTerms; ToggleButton tbCheckbox; ScalableLayout lvParent; }
    /**
     * Views of the single child row, stored and reused the same way as GroupHolder.
     */
    class ChildHolder { TextView tvTerms; ScalableLayout lvParent; }

    private ExpandableListView mLvTerms;
    private TermsAdapter mAdapter;
    private Button mBtStart;
    private TextView mTvGuide;
    /**
     * Read from the activity intent in onCreateView and passed to every login, join and listener
     * call made from this fragment, so that each reply carries the same request id.
     */
    private String mRequestId;
    /**
     * Stays 20 when no "uiID" argument is given. clickButton treats 20 and 1 as the refresh-token
     * path, 21 and 22 as the guest path, and does nothing for any other value.
     */
    private int mUIID = 20;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, before any view exists. Its constructor reads the SMS policy once, so
        // the number of terms is fixed for the life of this fragment.
        mAdapter = new TermsAdapter(getContext());
        if (getArguments() != null && getArguments().containsKey("uiID")) {
            mUIID = getArguments().getInt("uiID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The request id is read here rather than in onCreate, so it reflects the activity's
        // intent at view-creation time. A missing extra leaves it null.
        if (getActivity().getIntent() != null) {
            mRequestId = getActivity().getIntent().getStringExtra("palmple_requestid");
            StoveLogger.i(TAG, mRequestId);
        }

        FrameLayout v = new FrameLayout(getContext());
        // With the SMS term absent, every height below shrinks by 180. The body is then 320 tall
        // instead of 500, the list is 170 tall instead of 350, and the button top moves from 425
        // to 245, so the button still sits just under the list.
        int margin = -180;
        if (Stove.getSmsPolicyYn().equals("Y"))
            margin = 0;
        ScalableLayout slBody = new ScalableLayout(getContext(), 500, margin + 500);
        slBody.setBackgroundResource(S.getDrawableId(getContext(), "popup_box"));
        v.addView(slBody);

        // Sizes the body in real pixels for the current orientation; the ScalableLayout then fits
        // its 500-unit design space into that box.
        setLayoutSize(slBody, isNowLandscape());

        TextView tvTitle = new TextView(getContext());
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setText(S.getStringId(getContext(), "settinagree_ui_label_pagetitle"));
        tvTitle.setTextColor(getResources().getColor(android.R.color.black));
        slBody.addView(tvTitle, 0, 15, 500, 50);
        slBody.setScale_TextSize(tvTitle, 35f);

        View vSeperator = new View(getContext());
        vSeperator.setBackgroundColor(getResources().getColor(S.getColorId(getContext(), "C_ec6e19")));
        slBody.addView(vSeperator, 0, 85, 500, 3);

        mLvTerms = new ExpandableListView(getContext());
        // Removes the default arrow and divider so the rows show only the custom toggle and label
        // drawn in getGroupView.
        mLvTerms.setGroupIndicator(null);
        mLvTerms.setDivider(null);
        mLvTerms.setDividerHeight(0);
        mLvTerms.setAdapter(mAdapter);
        // Groups stay expanded: collapsing re-expands immediately
        mLvTerms.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            public void onGroupCollapse(int groupPosition) {
                mLvTerms.expandGroup(groupPosition);
            }
        });

        // A count above 3 means the SMS term exists at index 3. It is the only group with child
        // content, so expanding it shows the SMS notice text under its row.
        if (mAdapter.getGroupCount() > 3)
            mLvTerms.expandGroup(3);

        // The list starts at 100 units, just below the separator at 85–88, and is inset 30 units
        // from the left.
        slBody.addView(mLvTerms, 30, 100, 420, margin + 350);

        mBtStart = new Button(getContext());
        mBtStart.setText(S.getStringId(getContext(), "useragree_ui_button_agree"));
        mBtStart.setTextColor(getResources().getColor(android.R.color.white));
        mBtStart.setBackgroundResource(S.getDrawableId(getContext(), "selector_common_button"));
        // The button starts faded because nothing is ticked. It is not disabled yet, so onClick
        // still checks isValid itself; onCheckedChanged later switches both enabled state and
        // alpha.
        StoveUtils.setAlpha(mBtStart, 0.2f);
        mBtStart.setOnClickListener(this);
        slBody.addView(mBtStart, 30, margin + 425, 440, 60);
        slBody.setScale_TextSize(mBtStart, 30);

        // Hidden until the SMS term is ticked. onCheckedChanged then shows its text for two
        // seconds over the top of the popup.
        mTvGuide = new TextView(getActivity());
        mTvGuide.setPadding(45, 15, 45, 15);
        mTvGuide.setBackgroundResource(S.getDrawableId(getActivity(), "layer_popup_bg_b90"));
        mTvGuide.setTextColor(Color.WHITE);
        mTvGuide.setGravity(Gravity.CENTER);
        mTvGuide.setVisibility(View.GONE);
        slBody.addView(mTvGuide, 10, 50, 480, 100);
        slBody.setScale_TextSize(mTvGuide, 17);
        return v;
    }

    /**
     * In landscape, the height is 85% of the screen height and the width is 1.1 times that; for
     * example, a height of 1080 gives 918 high by 1009 wide. In portrait, the box is square at 90%
     * of the screen width; for example, a width of 1080 gives 972 by 972.
     */
    private void setLayoutSize(ViewGroup view, boolean isLandScape) {
        int viewHeight;
        int viewWidth;

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (isLandScape) {
            viewHeight = (int) (metrics.heightPixels - (metrics.heightPixels * 0.15));
            viewWidth = (int) (viewHeight * 1.1);
        } else {
            viewWidth = (int) (metrics.widthPixels - (metrics.widthPixels * 0.1));
            viewHeight = viewWidth;
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(viewWidth, viewHeight, Gravity.CENTER);
        view.setLayoutParams(lp);
    }

    /**
     * When given true, repeats the granted-permission steps from onClick: it stores the phone
     * number, sets SMS consent to "Y", logs funnel step 08/01 and continues with clickButton. On
     * false, it only logs, and the user stays on this screen.
     */
    public void smsAgreementPermissionResult(boolean isGranted) {
        if (isGranted) {
            StoveLogger.i(TAG, "REQUEST_PERMISSION_READ_CONTACT has permission");
            StoveShare.setMyPhoneNumber(getActivity(), StoveUtils.getMyPhoneNumber(getActivity()));
            Stove.setSmsYn("Y");

            AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Login.code("08", "01"), AnalysisWrapper.ResultCode.Success);
            clickButton();
        } else {
            StoveLogger.i(TAG, "REQUEST_PERMISSION_READ_CONTACT permission denied");
        }
    }

    @Override
    public void onClick(View v) {
        // Does nothing until both required terms are ticked, even though the button may already
        // look tappable.
        if (mAdapter.isValid() && v.equals(mBtStart)) {
            // Index 3 is the SMS term. Without the SMS policy, no "checked_3" key is ever written,
            // so this is false and the decline branch runs.
            boolean isSmsAgree = mAdapter.isChecked(3);

            if(isSmsAgree) {
                boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

                if (!hasPermission) {
                    // Both outcomes request READ_PHONE_STATE with request code 0. The flow does
                    // not continue here; it resumes only when smsAgreementPermissionResult is
                    // called with the result.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                        StoveLogger.i(TAG, "shouldShowRequestPermissionRationale is false");
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
                    } else {
                        StoveLogger.i(TAG, "shouldShowRequestPermissionRationale is true");
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
                    }
                } else {
                    // Permission is already held, so the phone number is read and stored right
                    // away before continuing.
                    StoveShare.setMyPhoneNumber(getActivity(), StoveUtils.getMyPhoneNumber(getActivity()));
                    Stove.setSmsYn("Y");

                    AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Login.code("08", "01"), AnalysisWrapper.ResultCode.Success);
                    clickButton();
                }
            }else{
                // Declining the optional SMS term still continues sign-in, with consent recorded
                // as "N" and funnel step 08/02.
                Stove.setSmsYn("N");
                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Login.code("08", "02"), AnalysisWrapper.ResultCode.Success);
                clickButton();
            }
        }
    }

    /**
     * Picks the next step after the terms are accepted. For uiID 20 or 1, it uses a stored refresh
     * token, falls back to recent accounts, or falls back to the start screen. For uiID 21 or 22,
     * it logs in the stored guest or joins as a new guest.
     */
    private void clickButton(){
        if(mUIID == 20 || mUIID == 1){
            // Token login is tried only when a refresh token is stored and the SMS auto-login flag
            // is still false. The success path sets that flag, so a later call here goes to the
            // recent-account or start screen instead.
            if (StoveUtils.isNull(StoveShare.getLoginRefreshToken(getActivity())) == false && StoveShare.getSmsAutoLoginFlag(getActivity()) == false) {
                requestEasyLogin(getActivity(), mRequestId, StoveShare.getLoginRefreshToken(getActivity()), new LoadTask.OnLoadListener<AutoLoginResult>() {

                    @Override
                    public void onLoadSuccess(AutoLoginResult autoLoginResult) {
                        // Both callbacks close the progress bar first, whichever branch follows.
                        StoveProgress.destroyProgressBar();

                        // A null result closes the progress bar and otherwise leaves the screen as
                        // it is.
                        if(autoLoginResult != null) {
                            int returnCode = autoLoginResult.getReturn_code();
                            String returnMessage = autoLoginResult.getReturn_message();

                            if(returnCode == 0) {
                                NoticeInfo noticeInfo = autoLoginResult.getNotice_info();
                                UpdateInfo updateInfo = autoLoginResult.getUpdate_info();

                                // The checks run in a fixed order: a notice wins over an update,
                                // and an update wins over finishing the login. Only when neither
                                // applies are the account and token stored.
                                if(noticeInfo != null) {
                                    StoveLogger.d(TAG, "NoticeMessage!!");
                                    listener.onReceive(mRequestId, "com.palmple.action.NOTICE", StoveGson.gson.toJson(noticeInfo));
                                } else if(updateInfo != null && (updateInfo.getUpdate_code() == 2 || (updateInfo.getUpdate_code() == 1 && Stove.getUpdateCancelState() != true))) {
                                    StoveLogger.d(TAG, "UpdateMessage!!");
                                    listener.onReceive(mRequestId, "com.palmple.action.UPDATE", StoveGson.gson.toJson(updateInfo));
                                } else {
                                    AccountInfo accInfo = autoLoginResult.getAccount_info();
                                    if (accInfo != null) {
                                        // Marks that token login has run, which turns off this
                                        // path in later calls to clickButton.
                                        StoveShare.setSmsAutoLoginFlag(getActivity(), true);
                                        Stove.setAccountInfo(accInfo);
                                        Stove.setAccessToken(getActivity(), autoLoginResult.getAccess_token());
                                        // The expiry is the current time plus expires_in, parsed
                                        // from the result as a long.
                                        Stove.setExpire_time(getActivity(), System.currentTimeMillis() + Long.valueOf(autoLoginResult.getExpires_in()));
                                        if(!StoveConfig.STOVE_FLAG_HEARTBEAT_TEST) {
                                            // The heartbeat interval is half of expires_in, using
                                            // integer division, so "3600" gives 1800 and "3601"
                                            // also gives 1800. It is skipped when the heartbeat
                                            // test flag is set.
                                            HeartbeatService.HEART_BEAT_TIME = Integer.valueOf(autoLoginResult.getExpires_in()) / 2;
                                        }
                                        notifyLogin(getActivity(), mRequestId, returnCode, returnMessage, accInfo);
                                    }
                                }
                            } else if(autoLoginResult.getReturn_code() == 10122) {
                                NoticeInfo noticeInfo = autoLoginResult.getNotice_info();
                                listener.onReceive(mRequestId, "com.palmple.action.BAN", StoveGson.gson.toJson(noticeInfo));
                            } else if(returnCode == 11235) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(S.getStringId(getActivity(), "simplelogin_alert_notice_tokenerror"));
                                builder.setCancelable(false);
                                builder.setPositiveButton(S.getStringId(getActivity(), "register_ui_button_confirm"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        replaceFragment(S.getIdsId(getActivity(), "palmple_container"), new StartFragment());
                                        dialog.dismiss();
                                    }
                                });

                                builder.show();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(returnMessage);
                                builder.setCancelable(false);
                                builder.setPositiveButton(S.getStringId(getActivity(), "register_ui_button_confirm"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        }
                    }

                    @Override
                    public void onLoadFail(int returnCode, String returnMessage) {
                        StoveProgress.destroyProgressBar();

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(returnMessage);
                        builder.setCancelable(false);
                        builder.setPositiveButton(S.getStringId(getActivity(), "register_ui_button_confirm"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });
            } else {
                // With no usable refresh token, the saved recent accounts decide the next screen.
                // EasyLoginFragment gets them when at least one exists; otherwise StartFragment is
                // shown.
                ArrayList<AccountInfo> accountInfo = StoveFile.getRecentLoginInfo();

                if(accountInfo != null && accountInfo.size() > 0) {
                    replaceFragment(S.getIdsId(getActivity(), "palmple_container"), new EasyLoginFragment(accountInfo));
                } else {
                    replaceFragment(S.getIdsId(getActivity(), "palmple_container"), new StartFragment());
                }
            }

        } else if (mUIID == 21 || mUIID == 22) {

            // Logs funnel step 10/08 before choosing between a guest login and a guest join.
            AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Login.code("10", "08"), AnalysisWrapper.ResultCode.Success);

            if(StoveFile.existGuestInfo()) {
                StoveLogger.i(TAG, "Exist GuestInfo");
                // Uses the guest refresh token kept by StoveFile, not the one in StoveShare used
                // by the uiID 20/1 path.
                requestEasyLogin(getActivity(), mRequestId, StoveFile.getGuestRefreshToken(), new LoadTask.OnLoadListener<AutoLoginResult>() {
                    @Override
                    public void onLoadSuccess(AutoLoginResult autoLoginResult) {
                        StoveProgress.destroyProgressBar();

                        if(autoLoginResult != null) {
                            int returnCode = autoLoginResult.getReturn_code();
                            String returnMessage = autoLoginResult.getReturn_message();

                            if(returnCode == 0) {
                                NoticeInfo noticeInfo = autoLoginResult.getNotice_info();
                                UpdateInfo updateInfo = autoLoginResult.getUpdate_info();
                                if(noticeInfo != null) {
                                    StoveLogger.d(TAG, "NoticeMessage!!");
                                    listener.onReceive(mRequestId, "com.palmple.action.NOTICE", StoveGson.gson.toJson(noticeInfo));
                                } else if(updateInfo != null && (updateInfo.getUpdate_code() == 2 || (updateInfo.getUpdate_code() == 1 && Stove.getUpdateCancelState() != true))) {
                                    StoveLogger.d(TAG, "UpdateMessage!!");
                                    listener.onReceive(mRequestId, "com.palmple.action.UPDATE", StoveGson.gson.toJson(updateInfo));
                                } else {
                                    AccountInfo accInfo = autoLoginResult.getAccount_info();
                                    // Unlike the uiID 20/1 path, this branch does not set the SMS
                                    // auto-login flag.
                                    if (accInfo != null) {
                                        Stove.setAccountInfo(accInfo);
                                        Stove.setAccessToken(getActivity(), autoLoginResult.getAccess_token());
                                        Stove.setExpire_time(getActivity(), System.currentTimeMillis() + Long.valueOf(autoLoginResult.getExpires_in()));
                                        if(!StoveConfig.STOVE_FLAG_HEARTBEAT_TEST) {
                                            HeartbeatService.HEART_BEAT_TIME = Integer.valueOf(autoLoginResult.getExpires_in()) / 2;
                                        }

                                        notifyLogin(getActivity(), mRequestId, returnCode, returnMessage, accInfo);
                                    }
                                }
                            } else if(autoLoginResult.getReturn_code() == 10122) {
                                NoticeInfo noticeInfo = autoLoginResult.getNotice_info();
                                listener.onReceive(mRequestId, "com.palmple.action.BAN", StoveGson.gson.toJson(noticeInfo));
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(returnMessage);
                                builder.setCancelable(false);
                                builder.setPositiveButton(S.getStringId(getActivity(), "register_ui_button_confirm"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        }
                    }

                    @Override
                    public void onLoadFail(int returnCode, String returnMessage) {
                        StoveProgress.destroyProgressBar();

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(returnMessage);
                        builder.setCancelable(false);
                        builder.setPositiveButton(S.getStringId(getActivity(), "register_ui_button_confirm"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });
            } else {
                StoveLogger.i(TAG, "Not Exist GuestInfo");
                // Join type 0 with null member id, password and user info creates a new guest
                // account through requestJoin below.
                requestJoin(getActivity(), mRequestId, 0, null, null, null);
            }
        }
    }

    /**
     * Runs JoinLoader and handles its result with the same notice, update and login order as the
     * token paths. It also logs funnel step 10/03 with a result code matching each outcome.
     */
    @Override
    protected void requestJoin(final Context context, final String requestId, final int joinType, final String memberId, final String password, UserInfo userInfo) {
        LoadManager.startLoad(new JoinLoader(getActivity(), joinType, memberId, password, userInfo, new LoadTask.OnLoadListener<JoinResult>() {
            @Override
            public void onLoadSuccess(JoinResult joinResult) {
                if(joinResult != null) {
                    int returnCode = joinResult.getReturn_code();
                    String returnMessage = joinResult.getReturn_message();

                    if(returnCode == 0) {
                        // A success is logged before the notice or update checks, so it counts
                        // even when a notice or update is shown instead of finishing the login.
                        AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("10", "03"), AnalysisWrapper.ResultCode.Success);
                        AccountInfo accInfo = joinResult.getAccount_info();
                        NoticeInfo noticeInfo = joinResult.getNotice_info();
                        UpdateInfo updateInfo = joinResult.getUpdate_info();
                        if(noticeInfo != null) {
                            StoveLogger.d(TAG, "NoticeMessage!!");
                            listener.onReceive(requestId, "com.palmple.action.NOTICE", StoveGson.gson.toJson(noticeInfo));
                        } else if(updateInfo != null && (updateInfo.getUpdate_code() == 2 || (updateInfo.getUpdate_code() == 1 && Stove.getUpdateCancelState() != true))) {
                            StoveLogger.d(TAG, "UpdateMessage!!");
                            listener.onReceive(requestId, "com.palmple.action.UPDATE", StoveGson.gson.toJson(updateInfo));
                        } else {
                            Stove.setAccountInfo(accInfo);
                            Stove.setAccessToken(context, joinResult.getAccess_token());
                            // The expiry and heartbeat are derived from expires_in just as in
                            // clickButton; for example, "7200" gives a heartbeat of 3600.
                            Stove.setExpire_time(context, System.currentTimeMillis() + Long.valueOf(joinResult.getExpires_in()));
                            if(!StoveConfig.STOVE_FLAG_HEARTBEAT_TEST) {
                                HeartbeatService.HEART_BEAT_TIME = Integer.valueOf(joinResult.getExpires_in()) / 2;
                            }
                            notifyLogin(context, requestId, returnCode, returnMessage, accInfo);
                        }
                    } else if(returnCode == 10124) {
                        AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("10", "03"), AnalysisWrapper.ResultCode.AlreadyExistMemberId);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(S.getString(getActivity(), "register_alert_error_emailexist"));
                        builder.setCancelable(false);
                        builder.setPositiveButton(S.getStringId(getActivity(), "register_alert_error_emailexist_button_login"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                requestLogin(context, requestId, joinType, memberId, password);
                                dialog.dismiss();
                            }
                        }).setNegativeButton(S.getStringId(getActivity(), "register_alert_error_emailexist_button_anotheremail"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    } else if(joinResult.getReturn_code() == 10122) {
                        AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("10", "03"), AnalysisWrapper.ResultCode.MemberIsBan);
                        NoticeInfo noticeInfo = joinResult.getNotice_info();
                        listener.onReceive(requestId, "com.palmple.action.BAN", StoveGson.gson.toJson(noticeInfo));
                    } else {
                        AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("10", "03"), AnalysisWrapper.ResultCode.ServerError);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(joinResult.getReturn_message());
                        builder.setCancelable(false);
                        builder.setPositiveButton(S.getStringId(getActivity(), "register_ui_button_confirm"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                } else {
                    AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("10", "03"), AnalysisWrapper.ResultCode.ServerError);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Network Error");
                    builder.setCancelable(false);
                    builder.setPositiveButton(S.getStringId(getActivity(), "register_ui_button_confirm"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }

            @Override
            public void onLoadFail(int returnCode, String returnMessage) {
                AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Login.code("10", "03"), AnalysisWrapper.ResultCode.NetworkError);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(returnMessage);
                builder.setCancelable(false);
                builder.setPositiveButton(S.getStringId(getActivity(), "register_ui_button_confirm"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }));
    }

    /**
     * Drives the terms list. Each group is a term with a toggle and a label. Only a term with
     * non-empty content gets one child row. Ticks live in mChecked, keyed by position, not in the
     * views, so recycled rows can be rebound from it.
     */
    private class TermsAdapter extends BaseExpandableListAdapter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        private final LayoutInflater mInflater;
        /**
         * TERMS, TERMS_CONTENTS, TERMS_AGREE, TERMS_REQUIRED and BT_IDS are parallel lists indexed
         * by group position. Each gets three entries, plus a fourth under the SMS policy. Index 0
         * is agree-all, 1 is service, 2 is personal data and 3 is SMS.
         */
        private final ArrayList<String> TERMS = new ArrayList<String>();
        private final ArrayList<String> TERMS_CONTENTS = new ArrayList<String>();
        /**
         * Holds the text shown in the guide overlay when a term is ticked. Only the SMS entry is
         * non-empty, so only that term shows the overlay.
         */
        private final ArrayList<String> TERMS_AGREE = new ArrayList<String>();
        /**
         * Positions 1 and 2 are required and checked by isValid. Agree-all and SMS are optional.
         */
        private final ArrayList<Boolean> TERMS_REQUIRED = new ArrayList<Boolean>();
        /**
         * Each id is set on the matching row's label, so onClick can tell which label was tapped
         * by its view id.
         */
        private final ArrayList<Integer> BT_IDS = new ArrayList<Integer>();
        /**
         * Keys have the form "checked_<position>". A missing key reads as unticked everywhere in
         * this adapter.
         */
        private HashMap<String, Boolean> mChecked = new HashMap<String, Boolean>();
        /**
         * Formats today's date for the SMS consent notice text.
         */
        private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy년 MM월 dd일");

        public TermsAdapter(Context context) {
            TERMS.add(getString(S.getStringId(getContext(), "useragree_ui_pagetitle")));
            TERMS.add(getString(S.getStringId(getContext(), "useragree_ui_label_serviceuseragree")));
            TERMS.add(getString(S.getStringId(getContext(), "useragree_ui_label_personalagree")));

            if (Stove.getSmsPolicyYn().equals("Y")) {
                TERMS.add(getString(S.getStringId(getContext(), "useragree_ui_label_smsagree")));
            }

            TERMS_CONTENTS.add("");
            TERMS_CONTENTS.add("");
            TERMS_CONTENTS.add("");

            if (Stove.getSmsPolicyYn().equals("Y")) {
                // The SMS notice body is filled in with Stove.getCompanyName().
                TERMS_CONTENTS.add(getString(S.getStringId(getContext(), "useragree_ui_notice_smsagree"), Stove.getCompanyName()));
            }


            TERMS_AGREE.add("");
            TERMS_AGREE.add("");
            TERMS_AGREE.add("");

            if (Stove.getSmsPolicyYn().equals("Y")) {
                // The date is formatted once, when the adapter is built, not when the term is
                // ticked.
                TERMS_AGREE.add(getString(S.getStringId(getContext(), "useragree_alert_notice_smsagree"), mFormat.format(new Date())));
            }

            BT_IDS.add(S.getIdsId(getContext(), "event_all"));
            BT_IDS.add(S.getIdsId(getContext(), "event_service_agree"));
            BT_IDS.add(S.getIdsId(getContext(), "event_persinal_agree"));

            if (Stove.getSmsPolicyYn().equals("Y")) {
                BT_IDS.add(S.getIdsId(getContext(), "event_checkbox"));
            }

            TERMS_REQUIRED.add(false);
            TERMS_REQUIRED.add(true);
            TERMS_REQUIRED.add(true);

            if (Stove.getSmsPolicyYn().equals("Y")) {
                TERMS_REQUIRED.add(false);
            }

            mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getGroupCount() {
            return TERMS.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Gives one child when the term has content text and none otherwise, so only the SMS
            // term can expand.
            return TextUtils.isEmpty(TERMS_CONTENTS.get(groupPosition)) ? 0 : 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupHolder holder;

            if (convertView == null) {
                ScalableLayout slBody = new ScalableLayout(getContext(), 450, 50);
                convertView = slBody;

                holder = new GroupHolder();
                convertView.setTag(S.getIdsId(getContext(), "tag_holder"), holder);

                holder.tbCheckbox = new ToggleButton(getContext());
                holder.tbCheckbox.setId(S.getIdsId(getContext(), "tb_terms"));
                holder.tbCheckbox.setTextOff("");
                holder.tbCheckbox.setTextOn("");
                holder.tbCheckbox.setBackgroundResource(S.getDrawableId(getContext(), "selector_terms_checkbox"));
                slBody.addView(holder.tbCheckbox, 0, 0, 35, 35);

                holder.tvTerms = new TextView(getContext());
                holder.tvTerms.setTextColor(getResources().getColor(android.R.color.black));
                holder.tvTerms.setSingleLine(true);
                slBody.addView(holder.tvTerms, 50, 3, 400, 50);
                slBody.setScale_TextSize(holder.tvTerms, 18);
            } else {
                holder = (GroupHolder) convertView.getTag(S.getIdsId(getContext(), "tag_holder"));
            }

            // The tag and listener are set before setChecked. If a recycled toggle changes state
            // here, onCheckedChanged then reads this row's position and writes back this row's own
            // stored value, not the previous row's.
            holder.tbCheckbox.setTag(S.getIdsId(getContext(), "tag_data"), groupPosition);
            holder.tbCheckbox.setOnCheckedChangeListener(this);
            if (mChecked.containsKey(String.format("checked_%d", groupPosition)))
                holder.tbCheckbox.setChecked(mChecked.get(String.format("checked_%d", groupPosition)));
            else
                holder.tbCheckbox.setChecked(false);

            holder.tvTerms.setId(BT_IDS.get(groupPosition));
            // Row 0 is the agree-all row, drawn in the accent color without underline. The other
            // labels are underlined because tapping them opens detail or expands the notice.
            if (groupPosition == 0) {
                holder.tvTerms.setTextColor(S.getColor(getActivity(), "C_ec6e19"));
                holder.tvTerms.setText(TERMS.get(groupPosition));
            } else {
                holder.tvTerms.setText(Html.fromHtml("<u>" + TERMS.get(groupPosition) + "</u>"));
            }

            // The label carries its position so onClick can find which group the SMS label belongs
            // to.
            holder.tvTerms.setTag(S.getIdsId(getContext(), "tag_data"), groupPosition);
            holder.tvTerms.setOnClickListener(this);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder holder;

            if (convertView == null) {
                holder = new ChildHolder();

                holder.lvParent = new ScalableLayout(getContext(), 420, 120);
                holder.tvTerms = new TextView(getContext());
                holder.tvTerms.setTextColor(Color.parseColor("#AFAFAF"));
                holder.lvParent.addView(holder.tvTerms, 5, 5, 410, 120);
                holder.lvParent.setScale_TextSize(holder.tvTerms, 15);

                convertView = holder.lvParent;
                convertView.setTag(S.getIdsId(getContext(), "tag_holder"), holder);
            } else {
                holder = (ChildHolder) convertView.getTag(S.getIdsId(getContext(), "tag_holder"));
            }
            holder.tvTerms.setText(TERMS_CONTENTS.get(groupPosition));

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int position = (Integer) buttonView.getTag(S.getIdsId(getContext(), "tag_data"));

            mChecked.put(String.format("checked_%d", position), isChecked);

            // Ticking or unticking agree-all sets every other row to the same state before
            // validity is checked, so the button reflects the new ticks at once.
            if (position == 0) {
                setCheckedAll(isChecked);
            }

            // For example, ticking only service (1) leaves personal (2) unticked, so isValid is
            // false and the button stays disabled at 0.2 alpha.
            if (isValid()) {
                mBtStart.setEnabled(true);
                StoveUtils.setAlpha(mBtStart, 1.0f);
            } else {
                mBtStart.setEnabled(false);
                StoveUtils.setAlpha(mBtStart, 0.2f);
            }
            // Rebinds the rows so each toggle shows its mChecked value, including rows changed by
            // setCheckedAll.
            notifyDataSetChanged();


            // The guide shows only when this term has notice text and the SMS term was not already
            // ticked. When agree-all ticks SMS through rebinding, this runs for position 3 and
            // shows the notice once.
            if (isChecked && !TextUtils.isEmpty(TERMS_AGREE.get(position)) && isSmsChecked == false){
                mTvGuide.setText(TERMS_AGREE.get(position));
                mTvGuide.setVisibility(View.VISIBLE);
                mTvGuide.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTvGuide.setVisibility(View.GONE);
                    }
                }, 2000L);
            }

            // Only the SMS term's own state is kept, so ticking another term (or agree-all) first
            // does not hide the notice when the SMS term is ticked.
            if (!TextUtils.isEmpty(TERMS_AGREE.get(position))) {
                isSmsChecked = isChecked;
            }
        }

        /**
         * Remembers only the SMS term's last tick, so an unchanged repeat callback does not show
         * the guide again.
         */
        private boolean isSmsChecked = false;

        /**
         * Writes the new state for rows from 1 upward and rebinds. The toggles' own listeners then
         * run onCheckedChanged for each row whose state changes.
         */
        public void setCheckedAll(boolean isChecked) {
            int count = mLvTerms.getCount();

            // Position 0 is skipped because the caller has already stored it. mLvTerms.getCount()
            // counts flat rows, so with the SMS child expanded the loop also writes one key past
            // the last group; isValid and isChecked never read that key.
            for (int i=1; i < count; i++) {
                setChecked(i, isChecked);
            }

            notifyDataSetChanged();
        }

        /**
         * Walks the required flags in order and returns false at the first required term without a
         * true entry. With only position 1 ticked, it stops at position 2.
         */
        public boolean isValid() {
            int len = TERMS_REQUIRED.size();
            for (int i=0; i < len; i++) {
                boolean isChecked = false;
                if (mChecked.containsKey(String.format("checked_%d", i))) {
                    isChecked = mChecked.get(String.format("checked_%d", i));
                }
                if (TERMS_REQUIRED.get(i) && isChecked == false) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Reads the stored tick without touching any view; it is used by onClick for the SMS term.
         */
        public boolean isChecked(int position) {
            boolean isChecked = false;
            if (mChecked.containsKey(String.format("checked_%d", position))) {
                isChecked = mChecked.get(String.format("checked_%d", position));
            }
            return isChecked;
        }

        /**
         * Only stores the value. Callers must call notifyDataSetChanged for the toggles to change
         * on screen.
         */
        public void setChecked(int position, boolean isChecked) {
            mChecked.put(String.format("checked_%d", position), isChecked);
        }

        @Override
        public void onClick(View v) {
            int eventId = v.getId();
            if (eventId == S.getIdsId(getContext(), "event_all")) {
                // Tapping the agree-all label flips position 0 based on its sibling toggle. On
                // rebind, the toggle changes, and its listener calls setCheckedAll.
                ToggleButton tbCheck = (ToggleButton) ((View) v.getParent()).findViewById(S.getIdsId(getContext(), "tb_terms"));
                setChecked(0, !tbCheck.isChecked());
                notifyDataSetChanged();
            } else if (eventId == S.getIdsId(getContext(), "event_service_agree")) {
                // Opens the service terms page for the current game id in TermsDetailFragment,
                // passing this class's name as the last argument of replaceFragment.
                replaceFragment(S.getIdsId(getActivity(), "palmple_container"), new TermsDetailFragment(S.getString(getActivity(), "serviceagree_ui_pagetitle"), String.format(StoveURL.STOVE_SERVER_URL_SDKWEB_TERMS_OF_USE, OnlineSetting.getInstance().getGameId()), false), UserAgreeFragment.class.getName());
            } else if (eventId == S.getIdsId(getContext(), "event_persinal_agree")) {
                replaceFragment(S.getIdsId(getActivity(), "palmple_container"), new TermsDetailFragment(S.getString(getActivity(), "personalagree_ui_pagetitle"), String.format(StoveURL.STOVE_SERVER_URL_SDKWEB_PRIVACYPOLICY_DETAIL, OnlineSetting.getInstance().getGameId()), false), UserAgreeFragment.class.getName());
            } else if (eventId == S.getIdsId(getContext(), "event_checkbox")) {
                // The SMS label carries its group position as a tag, and tapping it toggles
                // whether that group is expanded.
                int position = (Integer) v.getTag(S.getIdsId(getContext(), "tag_data"));

                if (mLvTerms.isGroupExpanded(position)){
                    mLvTerms.collapseGroup(position);
                } else {
                    mLvTerms.expandGroup(position);
                }
            }

        }
    }
}
