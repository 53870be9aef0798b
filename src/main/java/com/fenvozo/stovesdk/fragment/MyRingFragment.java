/*
 * Builds and drives the user's own profile home screen. Views are built in code inside
 * ScalableLayout containers, then filled from the UserDetailLoader result and from MessengerSDK
 * recommended-friend and count queries. layoutInit builds every view in onCreateView, and the
 * loads start in onActivityCreated, so the async callbacks write into views that already exist.
 * One StoveSingleClickListener routes every tap: side pictures request a profile switch, the rows
 * open the Facebook, contact, friends or settings screens, and close or home leave. The profile
 * load and switchProfile write imageUrlList, isCertified and certifiedPhoneNumber, which later
 * clicks read; Facebook login results reach the callback registered in onCreate through
 * onActivityResult.
 */
package com.fenvozo.stovesdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fenvozo.messenger.listener.ViewCloseListener;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.SocialType;
import com.fenvozo.messenger.state.TabState;
import com.fenvozo.stovesdk.activity.StoveActivity;
import com.fenvozo.stovesdkcore.StoveConfig;
import com.fenvozo.stovesdkcore.core.StoveCore;
import com.fenvozo.stovesdkcore.core.StoveCoreInterface;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.fragment.StoveCoreFragment;
import com.fenvozo.stovesdkcore.loader.LoadManager;
import com.fenvozo.stovesdkcore.loader.LoadTask.OnLoadListener;
import com.fenvozo.stovesdkcore.loader.SetFacebookIdLoader;
import com.fenvozo.stovesdkcore.loader.UserDetailLoader;
import com.fenvozo.stovesdkcore.models.BaseResult;
import com.fenvozo.stovesdkcore.models.SwitchProfileResult;
import com.fenvozo.stovesdkcore.models.UserDetail;
import com.fenvozo.stovesdkcore.models.UserDetailResult;
import com.fenvozo.stovesdkcore.utils.AnalysisWrapper;
import com.fenvozo.stovesdkcore.utils.S;
import com.fenvozo.stovesdkcore.utils.StoveBlur;
import com.fenvozo.stovesdkcore.utils.StoveGson;
import com.fenvozo.stovesdkcore.utils.StoveLogger;
import com.fenvozo.stovesdkcore.utils.StoveProgress;
import com.fenvozo.stovesdkcore.utils.StoveToast;
import com.fenvozo.stovesdkcore.utils.StoveUtils;
import com.fenvozo.stovesdkcore.view.ScalableLayout;
import com.fenvozo.stovesdkcore.view.StoveQuickButton;
import com.fenvozo.stovesdkcore.view.StoveSingleClickListener;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * replaceFragment, addFragment, finish, requestSwitchProfile and setHomeBaseLayout are not
 * declared here and come from StoveCoreFragment or its ancestors.
 */
public class MyRingFragment extends StoveCoreFragment {
    private final String TAG = "MyRingFragment";

    /**
     * Set to the host Activity in onAttach. The async callbacks below touch views only while it is
     * non-null.
     */
    private Context mContext;

    private View vHome;
    private View vClose;
    private View vFacebook;
    private View vFriends;
    private View vContact;
    private View vSetting;

    private TextView tvNickName;
    private TextView tvTodayTalk;
    private TextView tvFriendsCount;
    private TextView tvFacebookCount;
    private TextView tvContactCount;

    private ImageView ivProfile1;
    private ImageView ivProfile2;
    private ImageView ivProfile3;
    private ImageView ivProfileMain;

    private LinearLayout llBackground;
    private RelativeLayout rlFrameTop;
    private RelativeLayout rlFrameBody;

    private RelativeLayout rlNoFriends;
    private LinearLayout llRecommendFriendsList;

    /**
     * Copied from the profile result; decides whether tapping the contact row opens the contact
     * list or asks for phone authentication first.
     */
    private boolean isCertified;
    /**
     * Only filled when isCertified is true, and handed to MyRingContactFragment.
     */
    private String certifiedPhoneNumber;
    /**
     * Null until the first successful profile load. It then holds the loaded UserDetail, or after
     * a switch a fresh UserDetail carrying only the eight picture URLs. It is read at click time
     * by the settings, viewer and recommended-friend handlers.
     */
    private UserDetail imageUrlList;

    /**
     * One-shot request from the caller. setProfileInfo clears it and pushes the small first
     * picture's file name to MessengerSDK, but only when the messenger feature flag is on.
     */
    private boolean sendMessengerImage;

    /**
     * Receives Facebook login results; onActivityResult must forward to it or the callback
     * registered in onCreate never fires.
     */
    private CallbackManager mCallbackManager;
    /**
     * True from the Facebook dialog's confirm button until one of the login callbacks (success,
     * cancel or error) resets it; checkFacebookLogin only refreshes an expired token while it is
     * true.
     */
    private boolean bProgressLogin = false;

    private Bundle mSavedInstanceState = null;

    /**
     * When true, drawFrameTop adds a back/home hit area, clickBack works, and closing also clears
     * the quick button's messenger-working flag.
     */
    private boolean isMessengerCall;

    /**
     * Tab passed to openMessengerMainWindow when the home/back area is tapped; null when the
     * one-argument or no-argument constructor was used.
     */
    private TabState messengerTabNum;

    public void setImageChange(boolean isChanged){
        sendMessengerImage = isChanged;
    }

    public boolean isImageChange(){
        return sendMessengerImage;
    }

    public boolean isMessengerCall(){
        return isMessengerCall;
    }

    /**
     * Passed unchanged into every analytics step code and every child fragment opened from here.
     */
    private String middleCode = null;

    /**
     * The fragment manager uses this one when it recreates the screen.
     */
    public MyRingFragment() {
    }

    /**
     * Opened outside the messenger: isMessengerCall stays false, so no home area is drawn.
     */
    public MyRingFragment(String middleCode) {
        super();
        this.middleCode = middleCode;
    }

    /**
     * Opened from the messenger; tabNum is the tab reopened when the user goes back.
     */
    public MyRingFragment(boolean isMessengerCall, TabState tabNum, String middleCode) {
        super();
        this.isMessengerCall = isMessengerCall;
        this.messengerTabNum = tabNum;
        this.middleCode = middleCode;
    }

    /**
     * Simulates a tap on the home area. The guard matters because vHome is only created when
     * isMessengerCall is true, so without it the call would hit a null view.
     */
    public void clickBack(){
        if(isMessengerCall){
            vHome.performClick();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The Activity is kept as the context for resource lookups, toasts, dialogs and view
        // creation throughout the fragment.
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        // The SDK is initialised before the CallbackManager is created and the LoginManager
        // callback registered.
        FacebookSdk.sdkInitialize(getContext());
        mCallbackManager = CallbackManager.Factory.create();
        // The callback is registered on the shared LoginManager through this fragment's own
        // CallbackManager, so results of logInWithReadPermissions started from the Facebook dialog
        // land here.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Every outcome clears the in-progress flag, so checkFacebookLogin stops
                        // refreshing once login has ended.
                        bProgressLogin = false;
                        StoveLogger.i(TAG, "Session Opened.");

                        // After login, the Graph "me" request fetches the id and name;
                        // executeAsync delivers them later in onCompleted.
                        GraphRequest.newMeRequest(
								AccessToken.getCurrentAccessToken(),
								new GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(JSONObject object, GraphResponse response) {
										if (object != null) {
											try {
												// getString throws when a key is missing, which
												// lands in the catch below and shows the retry
												// toast; a null object shows nothing.
												String uid = object.getString("id");
												String name = object.getString("name");

												// The Facebook id and name are stored before the
												// server call, so they are set even if the id upload
												// fails.
												Stove.setFacebookInfo(uid, name);

												StoveProgress.createProgressBar(mContext, true);

												// Sends the Facebook id to the server. Success with
												// return code 0 and a network failure both open
												// MyRingFacebookFragment; success with any other
												// code only dismisses the progress bar and stays on
												// this screen.
												LoadManager.startLoad(new SetFacebookIdLoader(MyRingFragment.this.getActivity(), uid, new OnLoadListener<BaseResult>() {
													@Override
													public void onLoadSuccess(BaseResult object) {
														StoveProgress.destroyProgressBar();
														if (object != null) {
															if (object.getReturn_code() == 0) {
																StoveLogger.i(TAG,"SetFacebookId Success.");
																replaceFragment(S.getIdsId(mContext, "palmple_container"), new MyRingFacebookFragment(middleCode), MyRingFragment.class.getName());
															}
														}
													}

													@Override
													public void onLoadFail(int returnCode, String returnMessage) {
														StoveLogger.i(TAG,"SetFacebookId Fail.");
														StoveProgress.destroyProgressBar();
														replaceFragment(S.getIdsId(mContext, "palmple_container"), new MyRingFacebookFragment(middleCode), MyRingFragment.class.getName());
													}
												}));
											} catch (Exception e) {
												StoveLogger.e(TAG, "Facebook MeReqeust Parse Error.");
                                                StoveToast.showToast(mContext, "Facebook UserInfo is Null. Retry facebook login");
											}
										}
									}
								}).executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        bProgressLogin = false;
                        StoveToast.showToast(mContext, "Facebook canceled.");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        bProgressLogin = false;
                        StoveToast.showToast(mContext, "Facebook UserInfo is Null. Retry facebook login");
                    }
                });
    }

    /**
     * Any current token counts as an open session, whether or not it has expired.
     */
    private boolean isSessionOpened(){
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Pending LoadManager work (the profile and Facebook-id loaders started here) is cancelled
        // first, then the drawables of the four containers are unbound.
        LoadManager.cancel();
        StoveUtils.unbindDrawables(rlFrameBody);
        StoveUtils.unbindDrawables(rlFrameTop);
        StoveUtils.unbindDrawables(llBackground);
        StoveUtils.unbindDrawables(llRecommendFriendsList);

        // The profile image views are dropped; a later load or switch that writes them needs
        // onCreateView to have run again.
        ivProfile1 = null;
        ivProfile2 = null;
        ivProfile3 = null;
        ivProfileMain = null;

        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StoveLogger.d(TAG, "MyRing onCreate()");
        // The layout is found by resource name. attachToRoot is false because the fragment manager
        // adds the returned view to the container.
        View v = inflater.inflate(S.getLayoutId(mContext, "fragment_myring"), container, false);
        layoutInit(v);
        
        // Sends a funnel event built from middleCode and a fixed step code, marking that the
        // screen was created.
        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "13"), AnalysisWrapper.ResultCode.Success);
        
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        StoveLogger.d(TAG, "MyRing onActivityCreated()");
        // The profile load and the recommended list start first; the Facebook and friend counts
        // follow, each showing its own progress bar until its callback.
        setProfileInfo();
        setRecommendFriendsList();
        llBackground.setVisibility(View.VISIBLE);
        // The Facebook count is only asked for when a token exists; without one the row shows 0 at
        // once.
        if (isSessionOpened()) {
            GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    if (object != null) {
                        try {
                            String uid = object.getString("id");
                            String name = object.getString("name");

                            Stove.setFacebookInfo(uid, name);

                            // With the messenger feature off, the count text keeps whatever the
                            // layout had, since only the messenger query writes it.
                            if(StoveConfig.STOVE_FLAG_MESSENGER_USE){
                                StoveProgress.createProgressBar(mContext, false);
                                MessengerSDK.getInstance().getSocialCount(mContext, SocialType.FACEBOOK, Stove.getFacebookId(), new WorkResultListener<Integer>() {
                                    @Override
                                    public void onResult(Integer object) {
                                        // mContext is checked before the progress bar and text are
                                        // touched.
                                        if(mContext != null) {
                                            StoveProgress.destroyProgressBar();
                                            tvFacebookCount.setText(String.valueOf(object));
                                        }
                                    }

                                    @Override
                                    public void onFail(int errorCode, String errorMsg) {
                                        if(mContext != null) {
                                            StoveProgress.destroyProgressBar();
                                            tvFacebookCount.setText("0");
                                        }
                                    }
                                });
                            }
                            // Returning here skips the retry toast, which is thus shown only for a
                            // null object or a parse error.
                            return;
                        } catch (JSONException e) {
                            StoveLogger.e(TAG, "GraphRequest MeRequest Parse Error");
                        }
                    }
                    StoveToast.showToast(mContext, "Facebook UserInfo is Null. Retry facebook login");
                }
            }).executeAsync();
        }else{
            tvFacebookCount.setText("0");
        }

        if(StoveConfig.STOVE_FLAG_MESSENGER_USE){
            StoveProgress.createProgressBar(getActivity(), false);
            // Friend count is looked up by the member number as a string; a failure shows 0.
            MessengerSDK.getInstance().searchFriendCount(mContext, String.valueOf(Stove.getMemberNo()), new WorkResultListener<Integer>() {
                @Override
                public void onResult(Integer result) {
                    if(mContext != null) {
                        StoveProgress.destroyProgressBar();
                        tvFriendsCount.setText(String.valueOf(result));
                    }
                }

                @Override
                public void onFail(int errorCode, String errorMsg) {
                    if(mContext != null) {
                        StoveProgress.destroyProgressBar();
                        tvFriendsCount.setText("0");
                    }
                }
            });
        }

        super.onActivityCreated(savedInstanceState);
    }

    private ScalableLayout drawFrameTop() {
        // Children are placed by four numbers in the layout's 660 by 75 grid. For example the
        // close hit area at x 550 with width 110 ends exactly at 660, and covers the close icon
        // drawn at x 605.
        ScalableLayout slTop = new ScalableLayout(mContext, 660, 75);

        ImageView ivClose = new ImageView(mContext);
        ivClose.setBackgroundResource(S.getDrawableId(mContext, "navi_close_def"));
        slTop.addView(ivClose, 605, 22, 30, 30);

        ImageView ivHome = new ImageView(mContext);

        // vHome exists only for messenger calls, so clickBack and the listener's home branch are
        // reached only then. Its listener is set here rather than in layoutInit because the view
        // may not exist.
        if(isMessengerCall){
            vHome = new View(mContext);
            vHome.setClickable(true);
            slTop.addView(vHome, 0, 0, 110, 75);
            vHome.setOnClickListener(onClickListener);

            ivHome.setBackgroundResource(S.getDrawableId(mContext, "navi_back_def"));
            slTop.addView(ivHome, 25, 22, 31, 31);
        }

        TextView tvTitle = new TextView(mContext);
        tvTitle.setText(S.getString(mContext, "home_ui_label_title"));
        tvTitle.setMaxLines(1);
        tvTitle.setSingleLine(true);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        tvTitle.setTextColor(Color.parseColor("#2e2e2e"));
        tvTitle.setGravity(Gravity.CENTER);
        slTop.addView(tvTitle, 185, 13, 300, 40);
        slTop.setScale_TextSize(tvTitle, 32f);

        // vClose is a transparent clickable area over the whole right end of the bar; its listener
        // is attached in layoutInit.
        vClose = new View(mContext);
        vClose.setClickable(true);
        slTop.addView(vClose, 550, 0, 110, 75);

        return slTop;
    }

    private ScalableLayout drawFrameBody() {
        // Body grid is 660 by 432. The three small side pictures sit in a column at x 55 and y 53,
        // 123 and 193, 70 apart, beside the 200 by 200 main picture.
        ScalableLayout slBody = new ScalableLayout(mContext, 660, 432);

        // Side slot 1 shows the second profile picture and requests switch index 2; slots 2 and 3
        // show the third and fourth pictures and request 3 and 4.
        ivProfile1 = new ImageView(mContext);
        ivProfile1.setClickable(true);
        ivProfile1.setScaleType(ScaleType.FIT_XY);
        slBody.addView(ivProfile1, 55, 53, 60, 60);

        ivProfile2 = new ImageView(mContext);
        ivProfile2.setClickable(true);
        ivProfile2.setScaleType(ScaleType.FIT_XY);
        slBody.addView(ivProfile2, 55, 123, 60, 60);

        ivProfile3 = new ImageView(mContext);
        ivProfile3.setClickable(true);
        ivProfile3.setScaleType(ScaleType.FIT_XY);
        slBody.addView(ivProfile3, 55, 193, 60, 60);

        ivProfileMain = new ImageView(mContext);
        ivProfileMain.setClickable(true);
        ivProfileMain.setScaleType(ScaleType.FIT_XY);
        slBody.addView(ivProfileMain, 130, 53, 200, 200);

        tvNickName = new TextView(mContext);
        tvNickName.setTextColor(Color.WHITE);
        tvNickName.setMaxLines(1);
        tvNickName.setSingleLine(true);
        tvNickName.setEllipsize(TextUtils.TruncateAt.END);
        tvNickName.setGravity(Gravity.CENTER);
        tvNickName.setIncludeFontPadding(false);
        slBody.addView(tvNickName, 30, 275, 330, 40);
        slBody.setScale_TextSize(tvNickName, 35f);

        // The background image for the status message sits behind tvTodayTalk, which is inset
        // inside it (56 vs 42, 349 vs 320).
        ImageView todayTalkBG = new ImageView(mContext);
        todayTalkBG.setBackgroundResource(S.getDrawableId(mContext, "home_today_talk"));
        todayTalkBG.setScaleType(ScaleType.FIT_XY);
        slBody.addView(todayTalkBG, 42, 320, 308, 70);

        tvTodayTalk = new TextView(mContext);
        tvTodayTalk.setTextColor(Color.WHITE);
        tvTodayTalk.setMaxLines(1);
        tvTodayTalk.setSingleLine(true);
        tvTodayTalk.setEllipsize(TextUtils.TruncateAt.END);
        tvTodayTalk.setGravity(Gravity.CENTER);
        tvTodayTalk.setIncludeFontPadding(false);
        slBody.addView(tvTodayTalk, 56, 349, 280, 30);
        slBody.setScale_TextSize(tvTodayTalk, 22f);

        // Thin half-transparent lines frame the three count rows on the right.
        View vRightLine = new View(mContext);
        vRightLine.setBackgroundColor(Color.WHITE);
        slBody.addView(vRightLine, 400, 53, 223, 5);
        StoveUtils.setAlpha(vRightLine, 0.5f);

        ImageView ivFacebook = new ImageView(mContext);
        ivFacebook.setImageResource(S.getDrawableId(mContext, "home_btn_icon4"));
        slBody.addView(ivFacebook, 420, 80, 26, 34);

        // Count texts stay empty until the count queries in onActivityCreated or setProfileInfo
        // write them.
        tvFacebookCount = new TextView(mContext);
        tvFacebookCount.setTextColor(Color.WHITE);
        tvFacebookCount.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tvFacebookCount.setIncludeFontPadding(false);
        slBody.addView(tvFacebookCount, 470, 72, 150, 50);
        slBody.setScale_TextSize(tvFacebookCount, 30f);

        ImageView ivFacebookArrow = new ImageView(mContext);
        ivFacebookArrow.setImageResource(S.getDrawableId(mContext, "home_arrow_icon"));
        slBody.addView(ivFacebookArrow, 585, 86, 18, 22);

        // Transparent hit area covering the whole Facebook row (x 400 to 623, y 58 to 122), so a
        // tap on icon, count or arrow all count.
        vFacebook = new View(mContext);
        vFacebook.setClickable(true);
        slBody.addView(vFacebook, 400, 58, 223, 64);

        View vFacebookBottomLine = new View(mContext);
        vFacebookBottomLine.setBackgroundColor(Color.WHITE);
        slBody.addView(vFacebookBottomLine, 402, 136, 220, 1);
        StoveUtils.setAlpha(vFacebookBottomLine, 0.5f);

        ImageView ivContact = new ImageView(mContext);
        ivContact.setImageResource(S.getDrawableId(mContext, "home_btn_icon5"));
        slBody.addView(ivContact, 416, 159, 32, 32);

        tvContactCount = new TextView(mContext);
        tvContactCount.setTextColor(Color.WHITE);
        tvContactCount.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tvContactCount.setIncludeFontPadding(false);
        slBody.addView(tvContactCount, 470, 150, 150, 50);
        slBody.setScale_TextSize(tvContactCount, 30f);

        ImageView ivContactArrow = new ImageView(mContext);
        ivContactArrow.setImageResource(S.getDrawableId(mContext, "home_arrow_icon"));
        slBody.addView(ivContactArrow, 585, 164, 18, 22);

        // Contact row hit area spans y 139 to 203, right under the Facebook row's bottom line at
        // 136.
        vContact = new View(mContext);
        vContact.setClickable(true);
        slBody.addView(vContact, 400, 139, 223, 64);

        View vContactBottomLine = new View(mContext);
        vContactBottomLine.setBackgroundColor(Color.WHITE);
        slBody.addView(vContactBottomLine, 402, 212, 220, 1);
        StoveUtils.setAlpha(vContactBottomLine, 0.5f);

        ImageView ivFriends = new ImageView(mContext);
        ivFriends.setImageResource(S.getDrawableId(mContext, "home_btn_icon1"));
        slBody.addView(ivFriends, 416, 235, 32, 32);

        tvFriendsCount = new TextView(mContext);
        tvFriendsCount.setTextColor(Color.WHITE);
        tvFriendsCount.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tvFriendsCount.setIncludeFontPadding(false);
        slBody.addView(tvFriendsCount, 470, 228, 150, 50);
        slBody.setScale_TextSize(tvFriendsCount, 30f);

        ImageView ivFriendsArrow = new ImageView(mContext);
        ivFriendsArrow.setImageResource(S.getDrawableId(mContext, "home_arrow_icon"));
        slBody.addView(ivFriendsArrow, 585, 242, 18, 22);

        // Friends row hit area spans y 217 to 281.
        vFriends = new View(mContext);
        vFriends.setClickable(true);
        slBody.addView(vFriends, 400, 217, 223, 64);

        View vFriendsBottomLine = new View(mContext);
        vFriendsBottomLine.setBackgroundColor(Color.WHITE);
        slBody.addView(vFriendsBottomLine, 402, 290, 220, 1);
        StoveUtils.setAlpha(vFriendsBottomLine, 0.5f);

        ImageView ivSetting = new ImageView(mContext);
        ivSetting.setImageResource(S.getDrawableId(mContext, "home_icon_setting"));
        slBody.addView(ivSetting, 402, 345, 32, 32);

        TextView tvSetting = new TextView(mContext);
        tvSetting.setText(S.getString(mContext, "profilesetting_ui_label_pagetitle"));
        tvSetting.setTextColor(Color.WHITE);
        tvSetting.setGravity(Gravity.LEFT);
        tvSetting.setIncludeFontPadding(false);
        tvSetting.setTypeface(Typeface.DEFAULT_BOLD);
        slBody.addView(tvSetting, 445, 345, 180, 30);
        slBody.setScale_TextSize(tvSetting, 26f);

        // Settings hit area is a little larger than the icon and label it covers.
        vSetting = new View(mContext);
        vSetting.setClickable(true);
        slBody.addView(vSetting, 402, 340, 190, 70);

        return slBody;
    }

    private void layoutInit(View v) {
        llBackground = (LinearLayout) v.findViewById(S.getIdsId(mContext, "myring_background"));
        // The body background view is made 17% opaque.
        StoveUtils.setAlpha(v.findViewById(S.getIdsId(mContext, "myring_body_background")), 0.17f);

        // Frame Top
        rlFrameTop = (RelativeLayout) v.findViewById(S.getIdsId(mContext, "myring_frame_top"));
        // The frame top must be drawn before listeners are attached below, because drawFrameTop
        // creates vClose.
        rlFrameTop.addView(drawFrameTop());

        // Frame Body
        rlFrameBody = (RelativeLayout) v.findViewById(S.getIdsId(mContext, "myring_frame_body"));
        // drawFrameBody creates the profile image views and row hit areas that receive the shared
        // listener below.
        rlFrameBody.addView(drawFrameBody());

        // 친구가 없습니다.
        rlNoFriends = (RelativeLayout) v.findViewById(S.getIdsId(mContext, "myring_no_friends"));
        ScalableLayout slNoFriends = new ScalableLayout(mContext, 660, 149);
        TextView tvNoFriendsContent = new TextView(mContext);
        // The string resource is read with its styling, converted to HTML and back to keep that
        // styling as a Spanned, then StoveUtils.removeNewLine strips its line breaks before
        // display.
        Spanned string = Html.fromHtml(Html.toHtml(new SpannedString(getResources().getText(S.getStringId(mContext, "home_ui_label_recommend_notexist")))));
        tvNoFriendsContent.setText(StoveUtils.removeNewLine(string));
        tvNoFriendsContent.setGravity(Gravity.CENTER);
        tvNoFriendsContent.setBackgroundColor(Color.WHITE);
        slNoFriends.addView(tvNoFriendsContent, 0, 0, 660, 149);
        slNoFriends.setScale_TextSize(tvNoFriendsContent, 30f);
        rlNoFriends.addView(slNoFriends);

        // The side pictures get the shared listener here, but setProfileInfo and switchProfile
        // later disable clicks on slots that have no picture.
        ivProfile1.setOnClickListener(onClickListener);
        ivProfile2.setOnClickListener(onClickListener);
        ivProfile3.setOnClickListener(onClickListener);
        ivProfileMain.setOnClickListener(onClickListener);
        vClose.setOnClickListener(onClickListener);
        vFacebook.setOnClickListener(onClickListener);
        vContact.setOnClickListener(onClickListener);
        vFriends.setOnClickListener(onClickListener);
        vSetting.setOnClickListener(onClickListener);

        // The background container is handed to the base class's home layout setup before the
        // recommended list container is looked up.
        setHomeBaseLayout(llBackground);

        llRecommendFriendsList = (LinearLayout) v.findViewById(S.getIdsId(mContext, "myring_recommend_friends_list"));
    }

    private void setRecommendFriendsList() {

        // With the messenger feature off, no query runs and both the no-friends panel and the list
        // keep their layout visibility.
        if(StoveConfig.STOVE_FLAG_MESSENGER_USE){
            StoveProgress.createProgressBar(mContext, false);
            MessengerSDK.getInstance().getRecommendFriendList(mContext, new WorkResultListener<ArrayList<RosterModel>>() {
                @Override
                public void onResult(ArrayList<RosterModel> friendsList) {
                    if(mContext != null) {
                        // A list with at least one entry hides the no-friends panel and adds one
                        // cell per friend; an empty list or a failure shows the panel instead.
                        if (friendsList.size() >= 1) {
                            rlNoFriends.setVisibility(View.GONE);
                            llRecommendFriendsList.setVisibility(View.VISIBLE);

                            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                            for (RosterModel friend : friendsList) {
                                // Each cell is inflated without a parent and then filled with a
                                // 110 by 150 ScalableLayout holding the picture and name.
                                LinearLayout inflaterView = (LinearLayout) inflater.inflate(S.getLayoutId(mContext, "view_recommend_friend_cell"), null);
                                inflaterView.setClickable(true);

                                ScalableLayout slCellBody = new ScalableLayout(mContext, 110, 150);
                                ImageView ivProfileImg = new ImageView(mContext);

                                TextView tvFriendsNickName = new TextView(mContext);
                                tvFriendsNickName.setEllipsize(TextUtils.TruncateAt.END);
                                tvFriendsNickName.setMaxLines(1);
                                tvFriendsNickName.setSingleLine(true);
                                tvFriendsNickName.setGravity(Gravity.CENTER);
                                tvFriendsNickName.setTextColor(Color.parseColor("#65635f"));
                                // Friends without a profile URL get the blank placeholder; others
                                // load through Glide using the quick button's context.
                                if (StoveUtils.isNull(friend.getProfileUrl())) {
                                    ivProfileImg.setImageResource(S.getDrawableId(mContext, "home_pic_blank"));
                                } else {
                                    Glide.with(StoveQuickButton.getInstance(mContext).getContext()).load(friend.getProfileUrl()).crossFade().into(ivProfileImg);
                                }
                                tvFriendsNickName.setText(friend.getDisplayName());

                                slCellBody.addView(ivProfileImg, 14, 19, 80, 80);
                                slCellBody.addView(tvFriendsNickName, 0, 107, 110, 26);
                                slCellBody.setScale_TextSize(tvFriendsNickName, 21f);

                                // The friend is stored on the cell so the shared click handler
                                // reads it back from the tapped view.
                                inflaterView.setTag(friend);
                                inflaterView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // imageUrlList is read at click time. Until setProfileInfo
                                        // has loaded it, no home image is passed on.
                                        replaceFragment(S.getIdsId(mContext, "palmple_container"), new MyRingFriendFragment((RosterModel) v.getTag(), imageUrlList == null ? null : imageUrlList.getProfile_img_url_first_s(),  middleCode), MyRingFragment.class.getName());
                                    }
                                });

                                inflaterView.addView(slCellBody);
                                llRecommendFriendsList.addView(inflaterView);
                            }
                            // The progress bar is dismissed only after every cell has been added.
                            StoveProgress.destroyProgressBar();
                        }else{
                            rlNoFriends.setVisibility(View.VISIBLE);
                            llRecommendFriendsList.setVisibility(View.GONE);
                            StoveProgress.destroyProgressBar();
                        }
                    }
                }

                @Override
                public void onFail(int errorCode, String errorMsg) {
                    if(mContext != null) {
                        rlNoFriends.setVisibility(View.VISIBLE);
                        llRecommendFriendsList.setVisibility(View.GONE);
                        StoveProgress.destroyProgressBar();
                    }
                }
            });
        }
    }

    private void setProfileInfo() {
        // Also re-entered from the token refresh callback below, so a retry shows a new progress
        // bar and repeats the whole load.
        StoveProgress.createProgressBar(mContext, false);
        LoadManager.startLoad(new UserDetailLoader(getActivity(), String.valueOf(Stove.getMemberNo()), new OnLoadListener<UserDetailResult>() {
            @Override
            public void onLoadSuccess(UserDetailResult result) {
                StoveProgress.destroyProgressBar();
                // A null result shows the network toast and leaves the screen's texts and pictures
                // unfilled.
                if(result == null){
                    StoveToast.showToast(mContext, S.getStringId(mContext,"common_ui_label_networkcontents"));
                    return;
                }

                if (result.getReturn_code() == 0) {

                    // Return code 0 is the only path that fills the screen.
                    AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "14"), AnalysisWrapper.ResultCode.Success);

                    UserDetail userDetail = result.getUser_detail();
                    tvNickName.setText(userDetail.getNickname());

                    // Kept so later clicks can pass the picture URLs on.
                    imageUrlList = result.getUser_detail();

                    // The flag is consumed only when the messenger feature is on; otherwise it
                    // stays set for the next load.
                    if(sendMessengerImage){
                        if(StoveConfig.STOVE_FLAG_MESSENGER_USE){
                            sendMessengerImage = false;
                            final String imgUrl = userDetail.getProfile_img_url_first_s();

                            if(!StoveUtils.isNull(imgUrl)){
                                // The update runs on a new thread with just the last path segment
                                // of the URL. For example "a/b/c.jpg" gives "c.jpg"; a URL without
                                // "/" is sent whole.
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String[] url = imgUrl.split("/");
                                        MessengerSDK.getInstance().updateUserPlatformInfo(getActivity(), null, url[url.length -1]);
                                    }
                                });
                                thread.start();
                            }
                        }
                    }

                    // An empty slot shows the blank image and stops being clickable, so tapping it
                    // sends no switch request; a filled slot is made clickable again.
                    if (StoveUtils.isNull(userDetail.getProfile_img_url_second_b())) {
                        ivProfile1.setImageResource(S.getDrawableId(mContext, "home_pic_blank"));
                        ivProfile1.setClickable(false);
                    } else {
                        Glide.with(StoveQuickButton.getInstance(mContext).getContext()).load(userDetail.getProfile_img_url_second_b()).crossFade().into(ivProfile1);
                        ivProfile1.setClickable(true);
                    }

                    if (StoveUtils.isNull(userDetail.getProfile_img_url_third_b())) {
                        ivProfile2.setImageResource(S.getDrawableId(mContext, "home_pic_blank"));
                        ivProfile2.setClickable(false);
                    } else {
                        Glide.with(StoveQuickButton.getInstance(mContext).getContext()).load(userDetail.getProfile_img_url_third_b()).crossFade().into(ivProfile2);
                        ivProfile2.setClickable(true);
                    }

                    if (StoveUtils.isNull(userDetail.getProfile_img_url_fourth_b())) {
                        ivProfile3.setImageResource(S.getDrawableId(mContext, "home_pic_blank"));
                        ivProfile3.setClickable(false);
                    } else {
                        Glide.with(StoveQuickButton.getInstance(mContext).getContext()).load(userDetail.getProfile_img_url_fourth_b()).crossFade().into(ivProfile3);
                        ivProfile3.setClickable(true);
                    }

                    // The big first picture fills the main view. When it is ready, the listener
                    // blurs it with radius 60 into the body background, and returning false lets
                    // Glide still put the image into ivProfileMain.
                    Glide.with(StoveQuickButton.getInstance(mContext).getContext())
                            .load(userDetail.getProfile_img_url_first_b())
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable image, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    rlFrameBody.setBackgroundDrawable(StoveUtils.BitmapToDrawable(mContext, StoveBlur.fastblur(mContext, StoveUtils.drawableToBitmap(image), 60)));
                                    return false;
                                }
                            })
                            .crossFade()
                            .into(ivProfileMain);

                    // An empty status message shows the default status text.
                    if (StoveUtils.isNull(userDetail.getStatus_message())) {
                        tvTodayTalk.setText(S.getString(mContext, "home_ui_label_myconditiondefault"));
                    } else {
                        tvTodayTalk.setText(userDetail.getStatus_message());
                    }

                    // The contact count is asked for only when SMS certification is set and the
                    // messenger feature is on; every other case shows 0.
                    isCertified = result.isIs_certified_sms();
                    if(isCertified){
                        certifiedPhoneNumber = result.getCertified_phone_number();
                        if(StoveConfig.STOVE_FLAG_MESSENGER_USE){
                            MessengerSDK.getInstance().getSocialCount(mContext, SocialType.CONTACT, null, new WorkResultListener<Integer>() {
                                @Override
                                public void onResult(Integer object) {
                                    if(mContext != null) {
                                        tvContactCount.setText(String.valueOf(object));
                                    }
                                }

                                @Override
                                public void onFail(int errorCode, String errorMsg) {
                                    if(mContext != null) {
                                        tvContactCount.setText("0");
                                    }
                                }
                            });
                        }else{
                            tvContactCount.setText("0");
                        }
                    }else{
                        tvContactCount.setText("0");
                    }

                } else if (result.getReturn_code() == 90001 || result.getReturn_code() == 11236) {

                    // Return codes 90001 and 11236 trigger an access token refresh; only a refresh
                    // with code 0 and a non-empty token retries the profile load.
                    AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "14"), AnalysisWrapper.ResultCode.AccessTokenInvalid);

                    StoveCore.refreshAccessToken(mContext, new StoveCoreInterface.OnRefreshAccessTokenCallback() {
                        @Override
                        public void onComplete(int returnCode, String returnMessage, String accessToken) {
                            if (returnCode == 0 && !StoveUtils.isNull(accessToken)) {
                                setProfileInfo();
                            } else {
                                // Any other refresh outcome shows a developer toast and the screen
                                // stays unfilled.
                                StoveToast.showDevToast(mContext, "UserDetail", 40000, "Session Error. Check Platform Server.");
                            }
                        }
                    });
                } else {

                    // Other return codes are logged to analytics as a server error and shown in a
                    // toast with the code and message.
                    AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "14"), AnalysisWrapper.ResultCode.ServerError);

                    StoveToast.showToast(mContext, "Network returnCode : " + result.getReturn_code() + " returnMessage : " + result.getReturn_message());
                }
            }

            @Override
            public void onLoadFail(int returnCode, String returnMessage) {
                // On network failure only the log and analytics record it; no toast is shown.
                AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "14"), AnalysisWrapper.ResultCode.NetworkError);

                StoveProgress.destroyProgressBar();
                StoveLogger.e(TAG, "returnCode : " + returnCode + " returnMessage : " + returnMessage);
            }
        }));
    }

    @SuppressLint("NewApi")
    private void switchProfile(SwitchProfileResult result) {
        // A new UserDetail holds only the eight picture URLs from the switch result, so nickname
        // and status are not carried in imageUrlList after a switch.
        imageUrlList = new UserDetail();
        imageUrlList.setProfile_img_url_first_b(result.getProfile_img_url_first_b());
        imageUrlList.setProfile_img_url_first_s(result.getProfile_img_url_first_s());
        imageUrlList.setProfile_img_url_second_b(result.getProfile_img_url_second_b());
        imageUrlList.setProfile_img_url_second_s(result.getProfile_img_url_second_s());
        imageUrlList.setProfile_img_url_third_b(result.getProfile_img_url_third_b());
        imageUrlList.setProfile_img_url_third_s(result.getProfile_img_url_third_s());
        imageUrlList.setProfile_img_url_fourth_b(result.getProfile_img_url_fourth_b());
        imageUrlList.setProfile_img_url_fourth_s(result.getProfile_img_url_fourth_s());

        // The side slots are refreshed with the same rule as setProfileInfo: blank and not
        // clickable when a slot has no URL.
        if (StoveUtils.isNull(result.getProfile_img_url_second_b())) {
            ivProfile1.setImageResource(S.getDrawableId(mContext, "home_pic_blank"));
            ivProfile1.setClickable(false);
        } else {
            Glide.with(StoveQuickButton.getInstance(mContext).getContext()).load(result.getProfile_img_url_second_b()).crossFade().into(ivProfile1);
            ivProfile1.setClickable(true);
        }

        if (StoveUtils.isNull(result.getProfile_img_url_third_b())) {
            ivProfile2.setImageResource(S.getDrawableId(mContext, "home_pic_blank"));
            ivProfile2.setClickable(false);
        } else {
            Glide.with(StoveQuickButton.getInstance(mContext).getContext()).load(result.getProfile_img_url_third_b()).crossFade().into(ivProfile2);
            ivProfile2.setClickable(true);
        }

        if (StoveUtils.isNull(result.getProfile_img_url_fourth_b())) {
            ivProfile3.setImageResource(S.getDrawableId(mContext, "home_pic_blank"));
            ivProfile3.setClickable(false);
        } else {
            Glide.with(StoveQuickButton.getInstance(mContext).getContext()).load(result.getProfile_img_url_fourth_b()).crossFade().into(ivProfile3);
            ivProfile3.setClickable(true);
        }

        // Same main picture handling as setProfileInfo, except the background blur radius passed
        // here is 70.
        Glide.with(StoveQuickButton.getInstance(mContext).getContext()).load(result.getProfile_img_url_first_b()).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable image, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                rlFrameBody.setBackgroundDrawable(StoveUtils.BitmapToDrawable(mContext, StoveBlur.fastblur(mContext, StoveUtils.drawableToBitmap(image), 70)));
                return false;
            }
        }).crossFade().into(ivProfileMain);
    }

    private StoveSingleClickListener onClickListener = new StoveSingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            // Close clears the messenger-working flag only for messenger calls, then leaves the
            // screen.
            if (v == vClose) {
                if(isMessengerCall){
                    StoveQuickButton.getInstance(getActivity()).setWorkingWithMessenger(false);
                }
                finish();
            } else if (v == vHome) {
                // For messenger calls, home opens the messenger window on messengerTabNum when the
                // feature is on. The working flag is then set and the screen finishes even when
                // the feature is off.
                if(isMessengerCall){
                    if(StoveConfig.STOVE_FLAG_MESSENGER_USE){
                        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "21"), AnalysisWrapper.ResultCode.Success);
                        MessengerSDK.getInstance().openMessengerMainWindow(StoveQuickButton.getInstance(mContext).getContext(), true, messengerTabNum, new ViewCloseListener() {
                            @Override
                            public void onClose(View view) {
                                StoveLogger.e(TAG, "onClose()");
                                StoveQuickButton.getInstance(view.getContext()).setWorkingWithMessenger(false);
                                // When the messenger window closes with a roster tag on its view,
                                // StoveActivity is started with screen number 19, the roster as
                                // JSON and the tab number; the tab tag must then be a TabState or
                                // the cast fails. Without a roster tag the quick menu is shown and
                                // this screen finishes.
                                if(view.getTag(S.getIdsId(view.getContext(), "roster")) != null){
                                    String roster = StoveGson.gson.toJson(view.getTag(S.getIdsId(view.getContext(), "roster")));
                                    Intent intent = new Intent(view.getContext(), StoveActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("PalmpleUI_Number", 19);
                                    intent.putExtra("palmple_message", roster);
                                    intent.putExtra("palmple_tab", ((TabState)view.getTag(S.getIdsId(view.getContext(), "tab"))).getNumber());
                                    view.getContext().startActivity(intent);
                                }else{
                                    StoveQuickButton.getInstance(view.getContext()).displayQuickMenu();
                                    finish();
                                }
                            }

                            @Override
                            public void onBack(View view) {
                                StoveLogger.e(TAG, "onBack()");
                            }
                        });
                    }
                    StoveQuickButton.getInstance(mContext).setWorkingWithMessenger(true);
                    finish();
                }
            } else if (v == ivProfile1) {
                // Slot 1 asks the server to make picture 2 the main one; the handlers below
                // dismiss the progress bar and record step 15 as success, server error or network
                // error.
                requestSwitchProfile(getActivity(), 2, new OnLoadListener<SwitchProfileResult>() {
                    @Override
                    public void onLoadSuccess(SwitchProfileResult result) {
                        StoveProgress.destroyProgressBar();
                        if (result != null && result.getReturn_code() == 0) {
                            AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "15"), AnalysisWrapper.ResultCode.Success);
                            StoveToast.showDevToast(mContext, "Switch Profile", 0, "Success.");
                            switchProfile(result);

                            // After a switch, the new small first picture's file name goes to
                            // MessengerSDK directly in this callback.
                            if(StoveConfig.STOVE_FLAG_MESSENGER_USE){
                                final String imgUrl = result.getProfile_img_url_first_s();
                                if(!StoveUtils.isNull(imgUrl)){
                                    String[] url = imgUrl.split("/");
                                    MessengerSDK.getInstance().updateUserPlatformInfo(getActivity(), null, url[url.length -1]);
                                }
                            }
                        } else {
                            AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "15"), AnalysisWrapper.ResultCode.ServerError);
                            StoveToast.showDevToast(mContext, "Switch Profile", -1, "Fail to switch profile");
                        }
                    }

                    @Override
                    public void onLoadFail(int returnCode, String returnMessage) {
                        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "15"), AnalysisWrapper.ResultCode.NetworkError);
                        StoveProgress.destroyProgressBar();
                        StoveToast.showDevToast(mContext, "Switch Profile", returnCode, returnMessage);
                    }
                });
            } else if (v == ivProfile2) {
                // Slot 2 requests picture 3 and records analytics step 16, otherwise the same as
                // slot 1.
                requestSwitchProfile(getActivity(), 3, new OnLoadListener<SwitchProfileResult>() {
                    @Override
                    public void onLoadSuccess(SwitchProfileResult result) {
                        StoveProgress.destroyProgressBar();
                        if (result != null && result.getReturn_code() == 0) {
                            AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "16"), AnalysisWrapper.ResultCode.Success);
                            StoveToast.showDevToast(mContext, "Switch Profile", 0, "Success.");
                            switchProfile(result);

                            if(StoveConfig.STOVE_FLAG_MESSENGER_USE){
                                final String imgUrl = result.getProfile_img_url_first_s();
                                if(!StoveUtils.isNull(imgUrl)){
                                    String[] url = imgUrl.split("/");
                                    MessengerSDK.getInstance().updateUserPlatformInfo(getActivity(), null, url[url.length -1]);
                                }
                            }
                        } else {
                            AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "16"), AnalysisWrapper.ResultCode.ServerError);
                            StoveToast.showDevToast(mContext, "Switch Profile", -1, "Fail to switch profile");
                        }
                    }

                    @Override
                    public void onLoadFail(int returnCode, String returnMessage) {
                        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "16"), AnalysisWrapper.ResultCode.NetworkError);
                        StoveProgress.destroyProgressBar();
                        StoveToast.showDevToast(mContext, "Switch Profile", returnCode, returnMessage);
                    }
                });
            } else if (v == ivProfile3) {
                // Slot 3 requests picture 4 and records analytics step 17.
                requestSwitchProfile(getActivity(), 4, new OnLoadListener<SwitchProfileResult>() {
                    @Override
                    public void onLoadSuccess(SwitchProfileResult result) {
                        StoveProgress.destroyProgressBar();
                        if (result != null && result.getReturn_code() == 0) {
                            AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "17"), AnalysisWrapper.ResultCode.Success);
                            StoveToast.showDevToast(mContext, "Switch Profile", 0, "Success.");
                            switchProfile(result);

                            if(StoveConfig.STOVE_FLAG_MESSENGER_USE){
                                final String imgUrl = result.getProfile_img_url_first_s();
                                if(!StoveUtils.isNull(imgUrl)){
                                    String[] url = imgUrl.split("/");
                                    MessengerSDK.getInstance().updateUserPlatformInfo(getActivity(), null, url[url.length -1]);
                                }
                            }
                        } else {
                            AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "17"), AnalysisWrapper.ResultCode.ServerError);
                            StoveToast.showDevToast(mContext, "Switch Profile", -1, "Fail to switch profile");
                        }
                    }

                    @Override
                    public void onLoadFail(int returnCode, String returnMessage) {
                        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "17"), AnalysisWrapper.ResultCode.NetworkError);
                        StoveProgress.destroyProgressBar();
                        StoveToast.showDevToast(mContext, "Switch Profile", returnCode, returnMessage);
                    }
                });
            } else if (v == vSetting) {
                // The settings screen receives the big first picture URL (none before the profile
                // has loaded) and the texts currently on screen. It goes on the back stack under
                // this class name, so back returns here.
                getFragmentManager().beginTransaction().replace(S.getIdsId(mContext, "palmple_container"), new MyRingSettingFragment(imageUrlList == null ? null : imageUrlList.getProfile_img_url_first_b(),
								tvNickName.getText().toString(), tvTodayTalk.getText().toString(), middleCode), MyRingSettingFragment.class.getName())
								.addToBackStack(MyRingFragment.class.getName()).commit();
            } else if (v == vFriends) {
                // Friends opens the messenger window on the friend tab when the feature is on; the
                // close callback behaves as in the home branch. The working flag is set and the
                // screen finishes in every case.
                if(StoveConfig.STOVE_FLAG_MESSENGER_USE){
                    AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "21"), AnalysisWrapper.ResultCode.Success);
                    MessengerSDK.getInstance().openMessengerMainWindow(StoveQuickButton.getInstance(mContext).getContext(), true, TabState.Friend, new ViewCloseListener() {
                        @Override
                        public void onClose(View view) {
                            StoveLogger.e(TAG, "onClose() friends");
                            StoveQuickButton.getInstance(view.getContext()).setWorkingWithMessenger(false);
                            if(view.getTag(S.getIdsId(view.getContext(), "roster")) != null){
                                String roster = StoveGson.gson.toJson(view.getTag(S.getIdsId(view.getContext(), "roster")));
                                Intent intent = new Intent(view.getContext(), StoveActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("PalmpleUI_Number", 19);
                                intent.putExtra("palmple_message", roster);
                                intent.putExtra("palmple_tab", ((TabState)view.getTag(S.getIdsId(view.getContext(), "tab"))).getNumber());
                                view.getContext().startActivity(intent);
                            }else{
                                StoveQuickButton.getInstance(view.getContext()).displayQuickMenu();
                                finish();
                            }
                        }

                        @Override
                        public void onBack(View view) {
                            StoveLogger.e(TAG, "onBack() friends");
                        }
                    });
                }
                StoveQuickButton.getInstance(mContext).setWorkingWithMessenger(true);
                finish();
            } else if (v == vContact) {
                // A certified user goes straight to the contact list with the phone number and the
                // current main picture. Otherwise a dialog offers to open AuthPhoneFragment.
                if (isCertified) {
                    replaceFragment(S.getIdsId(mContext, "palmple_container"), new MyRingContactFragment(certifiedPhoneNumber, ivProfileMain.getDrawable(), middleCode), MyRingFragment.class.getName());
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(S.getString(mContext, "addressfriends_alert_notice_addressauth"));
                    builder.setCancelable(false);
                    builder.setPositiveButton(S.getStringId(mContext, "addressfriends_alert_notice_addressauth_button_confirm"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							replaceFragment(S.getIdsId(mContext, "palmple_container"), new AuthPhoneFragment(ivProfileMain.getDrawable(), middleCode), MyRingFragment.class.getName());
						}
					}).setNegativeButton(S.getStringId(mContext, "addressfriends_alert_notice_addressauth_button_cancel"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
                    builder.show();
                }
            } else if (v == ivProfileMain) {
                // The viewer is added over this screen, not replacing it, and receives
                // imageUrlList, which is null before the first profile load.
                addFragment(S.getIdsId(mContext, "palmple_container"), new ViewerFragment(imageUrlList, middleCode), MyRingFragment.class.getName());
            } else if (v == vFacebook) {
	            // With a token, the me request refreshes the stored Facebook info and opens
	            // MyRingFacebookFragment; without one, a dialog offers to log in.
	            if (isSessionOpened()) {
	                GraphRequest.newMeRequest(
									AccessToken.getCurrentAccessToken(),
									new GraphRequest.GraphJSONObjectCallback() {
										@Override
										public void onCompleted(JSONObject object, GraphResponse response) {
											if (object != null) {
												try {
													String uid = object.getString("id");
													String name = object.getString("name");

													Stove.setFacebookInfo(uid, name);
													replaceFragment(S.getIdsId(mContext, "palmple_container"), new MyRingFacebookFragment(middleCode), MyRingFragment.class.getName());
													return;
												} catch (Exception e) {
													StoveLogger.e(TAG, "Facebook MyRequest Parse Error.");
												}
											}
                                            // Reached when the me request gave no object or its
                                            // fields could not be read.
                                            StoveToast.showToast(mContext, "Facebook UserInfo is Null. Retry facebook login");
										}
								  }).executeAsync();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(S.getString(mContext, "facebookfriends_alert_notice_facebookauth"));
                    builder.setCancelable(false);
                    builder.setPositiveButton(S.getStringId(mContext, "facebookfriends_alert_notice_button_confirm"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Marks a login in progress so checkFacebookLogin and the login
                            // callbacks agree on state.
                            bProgressLogin = true;
                            AccessToken accToken = AccessToken.getCurrentAccessToken();
                            if (accToken == null) {
                                // The refresh is asynchronous, so the check below usually still
                                // sees no token and starts the login flow.
                                AccessToken.refreshCurrentAccessTokenAsync();
                            }

                            if (AccessToken.getCurrentAccessToken() == null) {
                                // Read permissions for profile, email and friends are asked for;
                                // the result returns through onActivityResult to the LoginManager
                                // callback.
                                LoginManager.getInstance().logInWithReadPermissions(getActivity(),
                                                                                    Arrays.asList("public_profile",
                                                                                                  "email",
                                                                                                  "user_friends"));
                            }
                            // Acts only when a token exists and a login is in progress; an expired
                            // token is then refreshed.
                            checkFacebookLogin();
                        }
					}).setNegativeButton(S.getStringId(mContext, "facebookfriends_alert_notice_button_cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        }
    };

    private void checkFacebookLogin() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            if (bProgressLogin) {
                if (token.isExpired()) {
                    AccessToken.refreshCurrentAccessTokenAsync();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook CallbackManager must see the activity result before the base class, so
        // login results reach the callback registered in onCreate.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        // llBackground is null until layoutInit runs.
        if (llBackground != null) {
            // The background is hidden while paused and shown again in onResume.
            llBackground.setVisibility(View.GONE);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (llBackground != null) {
            llBackground.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
