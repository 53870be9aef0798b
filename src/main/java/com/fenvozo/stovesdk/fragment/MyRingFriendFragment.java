/*
 * Shows one member's profile page: a top bar, a body with that member's pictures, nickname, status
 * and three action rows, and a horizontal strip of their friends. onCreateView inflates the
 * layout, and layoutInit builds the top bar and body in code, wires one shared click listener,
 * then starts the asynchronous requests: a member search for the game count, a user detail load
 * for the profile, and a friend count that then pulls friends in pages of ten as the strip is
 * scrolled to its end. mContext is the shared liveness flag: messenger callbacks touch views only
 * while it is non-null, and onDestroyView clears it. The constructor used sets the mode (social,
 * messenger-launched or plain), which decides what the top-left button shows and does. Only
 * rosterModel survives recreation, as JSON under the "roster" key.
 */
package com.fenvozo.stovesdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.listener.ViewCloseListener;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.OpenRoomType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.state.SocialType;
import com.fenvozo.messenger.state.TabState;
import com.fenvozo.messenger.util.P;
import com.fenvozo.stovesdk.activity.StoveActivity;
import com.fenvozo.stovesdkcore.StoveConfig;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.fragment.StoveCoreFragment;
import com.fenvozo.stovesdkcore.loader.LoadManager;
import com.fenvozo.stovesdkcore.loader.LoadTask;
import com.fenvozo.stovesdkcore.loader.UserDetailLoader;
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
import com.fenvozo.stovesdkcore.view.StoveHoriScrollView;
import com.fenvozo.stovesdkcore.view.StoveQuickButton;
import com.fenvozo.stovesdkcore.view.StoveSingleClickListener;

import java.util.Iterator;
import java.util.List;

/**
 * One instance shows the member held in rosterModel, and that field must be non-null before
 * onCreateView, since drawFrameTop, drawFrameBody and every request read it straight away.
 */
public class MyRingFriendFragment extends StoveCoreFragment {

    private final String TAG = "MyRingFriendFragment";

    /**
     * Set in onAttach and again in onCreateView, cleared in onDestroyView; callbacks test it to
     * know whether the views they update still belong to a live screen.
     */
    private Context mContext;
    /**
     * Picture shown at the top left in plain mode. If it is still null when the profile arrives,
     * setProfileInfo fills it with this member's first picture, and it is handed on to each
     * friend-of-friend screen opened from the strip.
     */
    private String beforeProfileImageUrl;
    /**
     * True only through the messenger constructor; it makes the home area reopen the messenger,
     * makes close clear the quick button's messenger flag, and makes layoutInit remove earlier
     * fragments.
     */
    private boolean isMessengerCall;
    /**
     * True only when the social constructor is given true; the home area then acts as the
     * activity's back press.
     */
    private boolean isSocial;
    /**
     * Tab passed to openMessengerMainWindow when the home area is tapped in messenger mode.
     */
    private TabState messengerTabNum;

    private RelativeLayout rlFrameTop;
    private RelativeLayout rlFrameBody;

    private LinearLayout llBackground;
    private StoveHoriScrollView hsvFriendsScroll;
    private LinearLayout llRecommendFriendsList;

    private RelativeLayout rlNoFriends;

    private ImageView ivProfileMain;
    private ImageView ivProfile1;
    private ImageView ivProfile2;
    private ImageView ivProfile3;
    private TextView tvNickName;
    private TextView tvTodayTalk;
    private TextView tvFriendsCount;
    private ImageView ivFriendsArrow;
    private ImageView ivFriendsAdd;
    private TextView tvGameCount;
    private ImageView ivTalk;
    private TextView tvTalk;
    /**
     * The member being visited. The add/remove friend row and the unblock action both edit its
     * relation list and subscription in place, so a body redrawn later shows the changed state.
     */
    private RosterModel rosterModel;
    /**
     * Fresh copy from searchMember, used only for its game list; null until that request succeeds,
     * and the game list row ignores taps while it is null.
     */
    private RosterModel newRosterModel;

    /**
     * Whole user detail from the profile load, passed to ViewerFragment when the main picture is
     * tapped; null until the load succeeds.
     */
    private UserDetail imageUrlList;

    /**
     * Number of friend pages already requested; loadingList raises it before asking, so the first
     * request is page 1.
     */
    private int pageCount = 0;
    /**
     * Pages needed for totalFriendsCount at ten per page, set when the friend count arrives; zero
     * until then, which keeps the scroll handler from loading.
     */
    private int pageTotalCount;
    private int totalFriendsCount;

    /**
     * Passed to AnalysisWrapper's funnel code builder with a step code ("22", "25", "27") and
     * handed on to every child fragment.
     */
    private String middleCode;


    /**
     * Sets no roster. The fragment manager uses it when it recreates the screen, and onCreate then
     * takes rosterModel back from the saved state; other instances come from the constructors
     * below.
     */
    public MyRingFriendFragment() {
    }

    /**
     * Social mode: the top left shows a back arrow and its tap goes to the activity's
     * onBackPressed.
     */
    public MyRingFriendFragment(RosterModel rosterModel, boolean isSocial, String middleCode) {
        this.rosterModel = rosterModel;
        this.middleCode = middleCode;
        this.isSocial = isSocial;

    }

    /**
     * Messenger mode: the top left shows a back arrow, and its tap reopens the messenger main
     * window on messengerTabNum and closes this screen.
     */
    public MyRingFriendFragment(RosterModel rosterModel, boolean isMessengerCall, TabState messengerTabNum, String middleCode) {
        this.rosterModel = rosterModel;
        this.isMessengerCall = isMessengerCall;
        this.middleCode = middleCode;
        this.messengerTabNum = messengerTabNum;
    }

    /**
     * Plain mode: the top left shows the given picture, or the blank picture when it is null, and
     * its tap calls goToFirstMenu.
     */
    public MyRingFriendFragment(RosterModel rosterModel, String beforeProfileImageUrl, String middleCode) {
        this.rosterModel = rosterModel;
        this.middleCode = middleCode;
        this.beforeProfileImageUrl = beforeProfileImageUrl;
    }

    public boolean isMessengerCall() {
        return isMessengerCall;
    }

    /**
     * Acts only in messenger mode, by replaying a tap on the home area so the shared click
     * listener reopens the messenger; in the other modes a back request does nothing here.
     */
    public void clickBack() {
        if (isMessengerCall) {
            vHome.performClick();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Early value for mContext; onCreateView sets it again from getActivity because
        // onDestroyView clears it.
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the roster is read back. A fragment rebuilt through the no-argument constructor
        // keeps every mode flag false and middleCode, beforeProfileImageUrl and messengerTabNum
        // null.
        if (savedInstanceState != null) {
            rosterModel = StoveGson.gson.fromJson(savedInstanceState.getString("roster"), RosterModel.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Gson turns the current rosterModel, with any relation or subscription changes made on
        // this screen, into the JSON string that onCreate reads back.
        outState.putString("roster", StoveGson.gson.toJson(rosterModel));
    }

    @Override
    public void onDestroyView() {
        LoadManager.cancel();

        // Drawables are unbound from the four containers while the field references still point at
        // the views being torn down.
        StoveUtils.unbindDrawables(rlFrameBody);
        StoveUtils.unbindDrawables(rlFrameTop);
        StoveUtils.unbindDrawables(llBackground);
        StoveUtils.unbindDrawables(llRecommendFriendsList);

        ivProfile1 = null;
        ivProfile2 = null;
        ivProfile3 = null;
        ivProfileMain = null;
        // Counters are reset so a view rebuilt from the back stack fetches the count again and
        // restarts at page 1.
        pageCount = 0;
        pageTotalCount = 0;
        totalFriendsCount = 0;
        // Callbacks that answer after this find mContext null and leave the old views alone. A
        // recreated view takes the activity back in onCreateView.
        mContext = null;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StoveLogger.d(TAG, "MyRingFriendFragment onCreate()");
        mContext = getActivity();
        // layoutInit looks up its containers by id in this layout, so the layout must hold the
        // myring_* ids it asks for.
        View v = inflater.inflate(S.getLayoutId(mContext, "fragment_myring"), container, false);
        layoutInit(v);
        // Sends a success event for step "22" each time the view is created, so it fires again
        // when returning from the back stack.
        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "22"), AnalysisWrapper.ResultCode.Success);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The talk action hides llBackground while a messenger room is open; a rebuilt view starts
        // visible again.
        llBackground.setVisibility(View.VISIBLE);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds the top bar on a ScalableLayout sized 660 by 75; the numbers given to addView place
     * each child within that size.
     */
    private ScalableLayout drawFrameTop() {
        ScalableLayout slTop = new ScalableLayout(mContext, 660, 75);

        ImageView ivClose = new ImageView(mContext);
        ivClose.setBackgroundResource(S.getDrawableId(mContext, "navi_close_def"));
        slTop.addView(ivClose, 605, 22, 30, 30);

        ImageView ivHome = new ImageView(mContext);
        // Plain mode shows a 45 by 45 picture; messenger and social modes show the smaller back
        // arrow icon instead.
        if (!isMessengerCall && !isSocial) {
            if (beforeProfileImageUrl != null) {
                // Glide is bound to StoveQuickButton's context, not to this fragment, so the
                // request is not tied to this fragment's lifecycle.
                Glide.with(StoveQuickButton.getInstance(mContext).getContext()).load(beforeProfileImageUrl).crossFade().into(ivHome);
            } else {
                Glide.with(StoveQuickButton.getInstance(mContext).getContext()).load(S.getDrawableId(mContext, "home_pic_blank")).crossFade().into(ivHome);
            }
            slTop.addView(ivHome, 25, 17, 45, 45);
        } else {
            ivHome.setBackgroundResource(S.getDrawableId(mContext, "navi_back_def"));
            slTop.addView(ivHome, 25, 22, 31, 31);
        }

        TextView tvTitle = new TextView(mContext);
        // A null display name leaves the title empty rather than showing "null".
        if (rosterModel.getDisplayName() != null) {
            tvTitle.setText(rosterModel.getDisplayName());
        }
        tvTitle.setMaxLines(1);
        tvTitle.setSingleLine(true);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        tvTitle.setTextColor(Color.parseColor("#2e2e2e"));
        tvTitle.setGravity(Gravity.CENTER);
        slTop.addView(tvTitle, 185, 13, 300, 40);
        slTop.setScale_TextSize(tvTitle, 32);

        // vClose and vHome are invisible 110 by 75 hit areas covering each corner, larger than the
        // icons they sit over; they are added after the icons so they take the touches, and
        // layoutInit attaches the shared listener to them.
        vClose = new View(mContext);
        vClose.setClickable(true);
        slTop.addView(vClose, 550, 0, 110, 75);

        vHome = new View(mContext);
        vHome.setClickable(true);
        slTop.addView(vHome, 0, 0, 110, 75);

        return slTop;
    }

    /**
     * Builds the body on a ScalableLayout sized 660 by 432: pictures and status on the left, and
     * on the right three rows for friends, games and talk, each topped by a transparent clickable
     * View.
     */
    private ScalableLayout drawFrameBody() {
        ScalableLayout slBody = new ScalableLayout(mContext, 660, 432);

        // The three small pictures are stacked 70 units apart (tops at 53, 123 and 193) beside the
        // 200 by 200 main picture; setProfileInfo fills them with the second to fourth profile
        // images.
        ivProfile1 = new ImageView(mContext);
        ivProfile1.setClickable(true);
        ivProfile1.setScaleType(ImageView.ScaleType.FIT_XY);
        slBody.addView(ivProfile1, 55, 53, 60, 60);

        ivProfile2 = new ImageView(mContext);
        ivProfile2.setClickable(true);
        ivProfile2.setScaleType(ImageView.ScaleType.FIT_XY);
        slBody.addView(ivProfile2, 55, 123, 60, 60);

        ivProfile3 = new ImageView(mContext);
        ivProfile3.setClickable(true);
        ivProfile3.setScaleType(ImageView.ScaleType.FIT_XY);
        slBody.addView(ivProfile3, 55, 193, 60, 60);

        ivProfileMain = new ImageView(mContext);
        ivProfileMain.setClickable(true);
        ivProfileMain.setScaleType(ImageView.ScaleType.FIT_XY);
        slBody.addView(ivProfileMain, 130, 53, 200, 200);

        tvNickName = new TextView(mContext);
        tvNickName.setTextColor(Color.WHITE);
        tvNickName.setMaxLines(1);
        tvNickName.setSingleLine(true);
        tvNickName.setEllipsize(TextUtils.TruncateAt.END);
        tvNickName.setGravity(Gravity.CENTER);
        tvNickName.setIncludeFontPadding(false);
        slBody.addView(tvNickName, 30, 275, 330, 40);
        slBody.setScale_TextSize(tvNickName, 35);

        ImageView todayTalkBG = new ImageView(mContext);
        todayTalkBG.setBackgroundResource(S.getDrawableId(mContext, "home_today_talk"));
        todayTalkBG.setScaleType(ImageView.ScaleType.FIT_XY);
        slBody.addView(todayTalkBG, 42, 320, 308, 70);

        tvTodayTalk = new TextView(mContext);
        tvTodayTalk.setTextColor(Color.WHITE);
        tvTodayTalk.setMaxLines(1);
        tvTodayTalk.setSingleLine(true);
        tvTodayTalk.setEllipsize(TextUtils.TruncateAt.END);
        tvTodayTalk.setGravity(Gravity.CENTER);
        tvTodayTalk.setIncludeFontPadding(false);
        slBody.addView(tvTodayTalk, 56, 349, 280, 30);
        slBody.setScale_TextSize(tvTodayTalk, 22);

        View vRightLine = new View(mContext);
        vRightLine.setBackgroundColor(Color.WHITE);
        slBody.addView(vRightLine, 400, 53, 223, 5);
        StoveUtils.setAlpha(vRightLine, 0.5f);

        ImageView ivFriends = new ImageView(mContext);
        ivFriends.setImageResource(S.getDrawableId(mContext, "home_btn_icon1"));
        slBody.addView(ivFriends, 420, 80, 26, 34);

        tvFriendsCount = new TextView(mContext);
        tvFriendsCount.setTextColor(Color.WHITE);
        tvFriendsCount.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tvFriendsCount.setIncludeFontPadding(false);
        slBody.addView(tvFriendsCount, 470, 72, 150, 50);
        slBody.setScale_TextSize(tvFriendsCount, 30);

        // The arrow and the add icon sit on the same spot and exactly one is visible. The click
        // handler reads which one to decide between removing and adding a friend.
        ivFriendsArrow = new ImageView(mContext);
        ivFriendsArrow.setImageResource(S.getDrawableId(mContext, "home_check_icon"));
        slBody.addView(ivFriendsArrow, 576, 78, 34, 38);

        ivFriendsAdd = new ImageView(mContext);
        ivFriendsAdd.setImageResource(S.getDrawableId(mContext, "home_add_icon"));
        slBody.addView(ivFriendsAdd, 576, 72, 34, 52);

        // Hit area spanning the friends row, from just under the top line down to the row's bottom
        // line.
        vAddFriend = new View(mContext);
        vAddFriend.setClickable(true);
        slBody.addView(vAddFriend, 400, 58, 223, 64);

        // Friendship is judged by whether the logged-in member's number appears in rosterModel's
        // relations, so a friend sees the arrow and anyone else sees the add icon.
        if (rosterModel.isFriend(String.valueOf(Stove.getMemberNo()))) {
            ivFriendsArrow.setVisibility(View.VISIBLE);
            ivFriendsAdd.setVisibility(View.GONE);
        } else {
            ivFriendsArrow.setVisibility(View.GONE);
            ivFriendsAdd.setVisibility(View.VISIBLE);
        }

        View vFriendsBottomLine = new View(mContext);
        vFriendsBottomLine.setBackgroundColor(Color.WHITE);
        slBody.addView(vFriendsBottomLine, 402, 136, 220, 1);
        StoveUtils.setAlpha(vFriendsBottomLine, 0.5f);


        ImageView ivGameList = new ImageView(mContext);
        ivGameList.setImageResource(S.getDrawableId(mContext, "home_btn_icon2"));
        slBody.addView(ivGameList, 416, 158, 34, 34);

        tvGameCount = new TextView(mContext);
        tvGameCount.setTextColor(Color.WHITE);
        tvGameCount.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tvGameCount.setIncludeFontPadding(false);
        slBody.addView(tvGameCount, 470, 150, 150, 50);
        slBody.setScale_TextSize(tvGameCount, 30);

        ImageView ivGameListArrow = new ImageView(mContext);
        ivGameListArrow.setImageResource(S.getDrawableId(mContext, "home_arrow_icon"));
        slBody.addView(ivGameListArrow, 585, 164, 18, 22);

        vGameList = new View(mContext);
        vGameList.setClickable(true);
        slBody.addView(vGameList, 400, 139, 223, 64);

        View vGameListBottomLine = new View(mContext);
        vGameListBottomLine.setBackgroundColor(Color.WHITE);
        slBody.addView(vGameListBottomLine, 402, 212, 220, 1);
        StoveUtils.setAlpha(vGameListBottomLine, 0.5f);

        ivTalk = new ImageView(mContext);
        slBody.addView(ivTalk, 416, 236, 33, 33);

        tvTalk = new TextView(mContext);
        tvTalk.setTextColor(Color.WHITE);
        tvTalk.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tvTalk.setIncludeFontPadding(false);
        slBody.addView(tvTalk, 470, 228, 150, 50);
        slBody.setScale_TextSize(tvTalk, 30);

        // The block state here comes from RosterManager's cached model for this member; with no
        // cached entry, or any subscription other than "none", the row offers talk. The click
        // handler decides from rosterModel's own subscription instead.
        RosterModel blockedModel = RosterManager.getInstance().getRosterModel(rosterModel.getMemberNo());
        if (blockedModel != null && blockedModel.getSubscription().equals("none")) {
            ivTalk.setImageResource(S.getDrawableId(mContext, "home_btn_icon6"));
            tvTalk.setText(S.getString(mContext, "visitfriends_ui_button_unblock"));
        } else {
            ivTalk.setImageResource(S.getDrawableId(mContext, "home_btn_icon3"));
            tvTalk.setText(S.getString(mContext, "visitfriends_ui_button_talk"));
        }

        ImageView ivTalkArrow = new ImageView(mContext);
        ivTalkArrow.setImageResource(S.getDrawableId(mContext, "home_arrow_icon"));
        slBody.addView(ivTalkArrow, 585, 242, 18, 22);

        vTalk = new View(mContext);
        vTalk.setClickable(true);
        slBody.addView(vTalk, 400, 217, 223, 64);

        View vTalkBottomLine = new View(mContext);
        vTalkBottomLine.setBackgroundColor(Color.WHITE);
        slBody.addView(vTalkBottomLine, 402, 290, 220, 1);
        StoveUtils.setAlpha(vTalkBottomLine, 0.5f);

        return slBody;
    }

    /**
     * Created by drawFrameTop and drawFrameBody, and matched by identity in onClickListener to
     * choose the action.
     */
    private View vClose;
    private View vHome;
    private View vAddFriend;
    private View vGameList;
    private View vTalk;

    /**
     * Order matters: drawFrameTop and drawFrameBody must run before the listeners are set and
     * before setNewRoster and setProfileInfo write into the views they create, and setFriendsList
     * looks up llRecommendFriendsList before its count request can lead to loadingList.
     */
    private void layoutInit(View v) {
        if (isMessengerCall) {
            removeBeforeFragments();
        }
        llBackground = (LinearLayout) v.findViewById(S.getIdsId(mContext, "myring_background"));
        View vBodyBackground = v.findViewById(S.getIdsId(mContext, "myring_body_background"));

        hsvFriendsScroll = (StoveHoriScrollView) v.findViewById(S.getIdsId(mContext, "myring_friend_scrollview"));
        // The scroll view sends MESSAGE_SCROLL_END to this handler, which decides whether to load
        // another page.
        hsvFriendsScroll.setHandler(myringHandler);

        rlNoFriends = (RelativeLayout) v.findViewById(S.getIdsId(mContext, "myring_no_friends"));
        ScalableLayout slNoFriends = new ScalableLayout(mContext, 660, 149);
        TextView tvNoFriendsContent = new TextView(mContext);
        // The resource text, styling included, is turned into HTML and parsed back into a Spanned;
        // removeNewLine is then applied before it is shown.
        Spanned string = Html.fromHtml(Html.toHtml(new SpannedString(getResources().getText(S.getStringId(mContext, "visitfriends_ui_label_nofriend")))));
        tvNoFriendsContent.setText(StoveUtils.removeNewLine(string));
        tvNoFriendsContent.setGravity(Gravity.CENTER);
        tvNoFriendsContent.setBackgroundColor(Color.WHITE);
        slNoFriends.addView(tvNoFriendsContent, 0, 0, 660, 149);
        slNoFriends.setScale_TextSize(tvNoFriendsContent, 30);
        rlNoFriends.addView(slNoFriends);

        StoveUtils.setAlpha(vBodyBackground, 0.17f);

        rlFrameTop = (RelativeLayout) v.findViewById(S.getIdsId(mContext, "myring_frame_top"));
        rlFrameTop.addView(drawFrameTop());

        rlFrameBody = (RelativeLayout) v.findViewById(S.getIdsId(mContext, "myring_frame_body"));
        rlFrameBody.addView(drawFrameBody());

        ivProfileMain.setOnClickListener(onClickListener);
        vClose.setOnClickListener(onClickListener);
        vHome.setOnClickListener(onClickListener);
        vGameList.setOnClickListener(onClickListener);
        vTalk.setOnClickListener(onClickListener);
        vAddFriend.setOnClickListener(onClickListener);

        // The three requests start after the views and listeners exist, and their answers may come
        // back in any order.
        setHomeBaseLayout(llBackground);
        setNewRoster();
        setProfileInfo(v);
        setFriendsList(v);

    }

    /**
     * Only the game count is taken from this search; the result is kept in newRosterModel for the
     * game list row. When the messenger flag is off nothing is requested, tvGameCount stays empty
     * and the game list row stays inert.
     */
    private void setNewRoster() {
        if (StoveConfig.STOVE_FLAG_MESSENGER_USE) {

            MessengerSDK.getInstance().searchMember(mContext, rosterModel.getMemberNo(), new WorkResultListener<RosterModel>() {

                @Override
                public void onResult(RosterModel object) {
                    if (mContext != null) {
                        if (object != null) {
                            newRosterModel = object;
                            // A missing game list counts as zero games, as does a null result.
                            if (newRosterModel.getGameInfoList() == null) {
                                tvGameCount.setText("0");
                            } else {
                                tvGameCount.setText(String.valueOf(newRosterModel.getGameInfoList().size()));
                            }
                        } else {
                            tvGameCount.setText("0");
                        }
                    }
                }

                @Override
                public void onFail(int code, String message) {
                    if (mContext != null) {
                        tvGameCount.setText("0");
                        // A failure also shows zero games, and the error goes to showDevToast with
                        // its code and message.
                        StoveToast.showDevToast(mContext, "searchMember : ", code, message);
                    }
                }
            });
        }
    }

    /**
     * Requests page pageCount with a page size of 10 and appends one cell per friend to the strip;
     * it never clears earlier cells, so pages pile up in request order. pageCount rises even when
     * the messenger flag is off.
     */
    private void loadingList() {
        pageCount++;
        if (StoveConfig.STOVE_FLAG_MESSENGER_USE) {

            MessengerSDK.getInstance().searchFriendList(mContext, rosterModel.getMemberNo(), 10, pageCount, new WorkResultListener<List<RosterModel>>() {
                @Override
                public void onResult(List<RosterModel> friendsList) {
                    if (mContext != null) {
                        // A null list leaves the strip and panel as they are; an empty list, even
                        // on a later page, hides the strip and shows the no-friends panel.
                        if (friendsList != null) {
                            if (friendsList.size() == 0) {
                                rlNoFriends.setVisibility(View.VISIBLE);
                                llRecommendFriendsList.setVisibility(View.GONE);
                            } else {
                                rlNoFriends.setVisibility(View.GONE);
                                llRecommendFriendsList.setVisibility(View.VISIBLE);

                                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                for (RosterModel friend : friendsList) {
                                    // Inflated with no parent; the cell gets its layout parameters
                                    // when added to llRecommendFriendsList.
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
                                    // Friends without a profile URL get the blank picture instead
                                    // of a Glide request.
                                    if (StoveUtils.isNull(friend.getProfileUrl())) {
                                        ivProfileImg.setImageResource(S.getDrawableId(mContext, "home_pic_blank"));
                                    } else {
                                        Glide.with(StoveQuickButton.getInstance(mContext).getContext()).load(friend.getProfileUrl()).crossFade().into(ivProfileImg);
                                    }

                                    tvFriendsNickName.setText(friend.getDisplayName());
                                    slCellBody.addView(ivProfileImg, 14, 19, 80, 80);
                                    slCellBody.addView(tvFriendsNickName, 0, 107, 110, 26);
                                    slCellBody.setScale_TextSize(tvFriendsNickName, 21);
                                    // The friend is stored as the cell's tag so the click handler
                                    // below can read back which friend was tapped.
                                    inflaterView.setTag(friend);

                                    inflaterView.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // Opens the friend-of-friend screen in place of this
                                            // one, passing the visited member, the tapped friend
                                            // and the current mode values; no back stack name is
                                            // given.
                                            replaceFragment(S.getIdsId(mContext, "palmple_container"),
                                                    new MyRingFriendofFriendFragment(rosterModel, (RosterModel) v.getTag(), beforeProfileImageUrl, isSocial, middleCode), null);
                                        }
                                    });
                                    inflaterView.addView(slCellBody);
                                    llRecommendFriendsList.addView(inflaterView);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFail(int code, String message) {
                    if (mContext != null) {
                        // The counter steps back, so the next scroll end asks for this page again.
                        pageCount--;
                        StoveToast.showDevToast(mContext, "searchFriendList : ", code, message);
                    }
                }
            });
        }
    }

    /**
     * The strip must be looked up before the count request, because loadingList, started from the
     * count callback, adds cells to it.
     */
    private void setFriendsList(View v) {

        llRecommendFriendsList = (LinearLayout) v.findViewById(S.getIdsId(mContext, "myring_recommend_friends_list"));

        if (StoveConfig.STOVE_FLAG_MESSENGER_USE) {
            MessengerSDK.getInstance().searchFriendCount(mContext, rosterModel.getMemberNo(), new WorkResultListener<Integer>() {

                @Override
                public void onResult(Integer object) {
                    if (mContext != null) {
                        // The Integer is unboxed here, so the count is expected to be non-null.
                        totalFriendsCount = object;
                        // Pages of 10, rounded up so a partial last page is counted: 25 friends
                        // gives 3, and 9 friends gives 1. The first page is
                        // always requested by the loadingList call below. After that, the scroll
                        // handler asks for more only while pageCount stays under this value.
                        pageTotalCount = (totalFriendsCount + 9) / 10;
                        tvFriendsCount.setText(String.valueOf(totalFriendsCount));
                        // Page 1 is requested even when the count is 0; (0 + 9) / 10 gives a
                        // pageTotalCount of 0, so the scroll handler never asks for more.
                        loadingList();
                    }
                }

                @Override
                public void onFail(int code, String message) {
                    if (mContext != null) {
                        // Shown as no friends, as an empty page is.
                        tvFriendsCount.setText("0");
                        rlNoFriends.setVisibility(View.VISIBLE);
                        llRecommendFriendsList.setVisibility(View.GONE);
                        StoveToast.showDevToast(mContext, "searchFriendCount : ", code, message);
                    }
                }
            });
        }
    }

    /**
     * Shows the progress bar, loads this member's details through LoadManager, and hides the bar
     * again on success, server error or failure. A return code of 0 counts as success; any other
     * code shows a toast with the code and message.
     */
    private void setProfileInfo(View v) {
        StoveProgress.createProgressBar(mContext, false);
        LoadManager.startLoad(new UserDetailLoader(getActivity(), String.valueOf(rosterModel.getMemberNo()), new LoadTask.OnLoadListener<UserDetailResult>() {
            @Override
            public void onLoadSuccess(UserDetailResult result) {

                if (result.getReturn_code() == 0) {
                    UserDetail userDetail = result.getUser_detail();

                    imageUrlList = userDetail;
                    tvNickName.setText(userDetail.getNickname());

                    // A picture given to the constructor is kept; otherwise this member's first
                    // picture becomes the one handed to friend-of-friend screens.
                    if (beforeProfileImageUrl == null) {
                        beforeProfileImageUrl = userDetail.getProfile_img_url_first_b();
                    }

                    // Each small picture falls back to the blank image when its URL is empty, so a
                    // picture from an earlier load never stays behind.
                    if (StoveUtils.isNull(userDetail.getProfile_img_url_second_b())) {
                        ivProfile1.setImageResource(S.getDrawableId(mContext, "home_pic_blank"));
                    } else {
                        Glide.with(StoveQuickButton.getInstance(mContext).getContext()).load(userDetail.getProfile_img_url_second_b()).crossFade().into(ivProfile1);
                    }

                    if (StoveUtils.isNull(userDetail.getProfile_img_url_third_b())) {
                        ivProfile2.setImageResource(S.getDrawableId(mContext, "home_pic_blank"));
                    } else {
                        Glide.with(StoveQuickButton.getInstance(mContext).getContext()).load(userDetail.getProfile_img_url_third_b()).crossFade().into(ivProfile2);
                    }

                    if (StoveUtils.isNull(userDetail.getProfile_img_url_fourth_b())) {
                        ivProfile3.setImageResource(S.getDrawableId(mContext, "home_pic_blank"));
                    } else {
                        Glide.with(StoveQuickButton.getInstance(mContext).getContext()).load(userDetail.getProfile_img_url_fourth_b()).crossFade().into(ivProfile3);
                    }

                    // Both listener methods return false, so Glide still puts the image into
                    // ivProfileMain itself. When it arrives, a copy blurred by StoveBlur.fastblur
                    // with 60 becomes rlFrameBody's background behind the body.
                    Glide.with(StoveQuickButton.getInstance(mContext).getContext()).load(userDetail.getProfile_img_url_first_b()).crossFade().listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                            rlFrameBody.setBackgroundDrawable(StoveUtils.BitmapToDrawable(mContext, StoveBlur.fastblur(mContext, StoveUtils.drawableToBitmap(resource), 60)));
                            return false;
                        }
                    }).crossFade().into(ivProfileMain);

                    // An empty status message shows the default condition label instead.
                    if (StoveUtils.isNull(userDetail.getStatus_message())) {
                        tvTodayTalk.setText(S.getString(mContext, "home_ui_label_myconditiondefault"));
                    } else {
                        tvTodayTalk.setText(userDetail.getStatus_message());
                    }
                } else {
                    StoveToast.showToast(mContext, "Server Error. returnCode : " + result.getReturn_code() + " returnMessage : " + result.getReturn_message());
                }

                StoveProgress.destroyProgressBar();
            }

            @Override
            public void onLoadFail(int returnCode, String returnMessage) {
                StoveProgress.destroyProgressBar();
                // A failed load is only logged; the views keep their empty state.
                StoveLogger.e(TAG, "returnCode : " + returnCode + " returnMessage : " + returnMessage);
            }
        }));
    }

    /**
     * One listener serves every hit area and the main picture, choosing the action by comparing
     * the tapped view with the stored fields.
     */
    private StoveSingleClickListener onClickListener = new StoveSingleClickListener() {
        @Override
        public void onSingleClick(View v) {

            if (v == vClose) {

                // In messenger mode the quick button's messenger flag is cleared before the screen
                // closes.
                if (isMessengerCall) {
                    StoveQuickButton.getInstance(getActivity()).setWorkingWithMessenger(false);
                }
                finish();
            } else if (v == vHome) {
                // Messenger mode opens the main messenger window on messengerTabNum, marks the
                // quick button as working with the messenger and closes this screen at once,
                // without waiting for the window to close.
                if (isMessengerCall) {
                    if (StoveConfig.STOVE_FLAG_MESSENGER_USE) {
                        MessengerSDK.getInstance().openMessengerMainWindow(StoveQuickButton.getInstance(mContext).getContext(), true, messengerTabNum, new ViewCloseListener() {
                            @Override
                            public void onClose(View messengerview) {
                                StoveLogger.e(TAG, "onClose() vHome");
                                StoveQuickButton.getInstance(messengerview.getContext()).setWorkingWithMessenger(false);
                                // When the messenger view closes carrying a "roster" tag, that
                                // roster is serialized and StoveActivity is restarted on screen
                                // number 19 with it and the tab from the "tab" tag. Without the
                                // tag, the quick menu is shown and finish is called.
                                if (messengerview.getTag(S.getIdsId(messengerview.getContext(), "roster")) != null) {
                                    String rosterStr = StoveGson.gson.toJson(messengerview.getTag(S.getIdsId(messengerview.getContext(), "roster")));
                                    Intent intent = new Intent(messengerview.getContext(), StoveActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("PalmpleUI_Number", 19);
                                    intent.putExtra("palmple_message", rosterStr);
                                    // Casts the "tab" tag without a null check, so it is expected
                                    // to be set whenever the "roster" tag is.
                                    intent.putExtra("palmple_tab", ((TabState) messengerview.getTag(S.getIdsId(messengerview.getContext(), "tab"))).getNumber());
                                    messengerview.getContext().startActivity(intent);
                                } else {
                                    StoveQuickButton.getInstance(messengerview.getContext()).displayQuickMenu();
                                    finish();
                                }
                            }

                            @Override
                            public void onBack(View messengerview) {
                                StoveLogger.e(TAG, "onBack() vHome");
                            }
                        });
                    }
                    StoveQuickButton.getInstance(mContext).setWorkingWithMessenger(true);
                    finish();
                } else if (isSocial) {
                    ((Activity) mContext).onBackPressed();
                } else {
                    // Plain mode returns to the first menu.
                    goToFirstMenu();
                }
            } else if (v == vAddFriend) {
                if (StoveConfig.STOVE_FLAG_MESSENGER_USE) {
                    // The same row toggles: a current friend is removed and anyone else is added.
                    // The icons swap only after the server confirms, and rosterModel's relations
                    // follow, so a redrawn body (drawFrameBody) shows the same icon.
                    if (ivFriendsArrow.getVisibility() == View.VISIBLE) {
                        MessengerSDK.getInstance().removeSocialFriend(mContext, rosterModel.getMemberNo(), new WorkResultListener<Boolean>() {
                            @Override
                            public void onResult(Boolean object) {
                                if (mContext != null) {
                                    StoveLogger.d(TAG, "Remove Friend Success");
                                    for (Iterator<RosterModel.Relation> it = rosterModel.getRelationList().iterator(); it.hasNext(); ) {
                                        if (it.next().getMemberNo().equals(String.valueOf(Stove.getMemberNo()))) {
                                            it.remove();
                                        }
                                    }
                                    ivFriendsArrow.setVisibility(View.GONE);
                                    ivFriendsAdd.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onFail(int error, String message) {
                                if (mContext != null) {
                                    P.showErrorAlert(mContext, error, message, llBackground);
                                }
                            }
                        });
                    } else {
                        MessengerSDK.getInstance().addSocialFriend(mContext, SocialType.MESSENGER, rosterModel.getMemberNo(), new WorkResultListener<String>() {

                            @Override
                            public void onResult(String object) {
                                if (mContext != null) {
                                    AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "25"), AnalysisWrapper.ResultCode.Success);
                                    StoveLogger.d(TAG, "Add Friend Success");
                                    rosterModel.getRelationList().add(new RosterModel.Relation(String.valueOf(Stove.getMemberNo()), Define.RELATION_MESSENGER_ID, System.currentTimeMillis()));
                                    ivFriendsAdd.setVisibility(View.GONE);
                                    ivFriendsArrow.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onFail(int error, String message) {
                                if (mContext != null) {
                                    AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "25"), AnalysisWrapper.ResultCode.ServerError);
                                    P.showErrorAlert(mContext, error, message, llBackground);
                                }
                            }
                        });
                    }

                }
            } else if (v == vGameList) {
                // A tap before setNewRoster has succeeded does nothing, since the game list comes
                // only from newRosterModel; this screen's class name is given as the back stack
                // name.
                if (rosterModel != null && newRosterModel != null) {
                    replaceFragment(S.getIdsId(mContext, "palmple_container"), new GameListFragment(false, rosterModel.getDisplayName(), newRosterModel.getGameInfoList(), middleCode, "26"), MyRingFriendFragment.class.getName());
                }
            } else if (v == vTalk) {

                // A subscription of "none" makes this row an unblock action. After a successful
                // removeFriend the row switches to talk and the subscription becomes "remove", so
                // the next tap opens a chat room instead.
                if (rosterModel.getSubscription().equals("none")) {
                    if (StoveConfig.STOVE_FLAG_MESSENGER_USE) {
                        MessengerSDK.getInstance().removeFriend(mContext, rosterModel.getMemberNo(), new WorkResultListener<Boolean>() {
                            @Override
                            public void onResult(Boolean object) {
                                if (mContext != null) {
                                    ivTalk.setImageResource(S.getDrawableId(mContext, "home_btn_icon3"));
                                    tvTalk.setText(S.getString(mContext, "visitfriends_ui_button_talk"));
                                    rosterModel.setSubscription("remove");
                                }
                            }

                            @Override
                            public void onFail(int error, String message) {
                                if (mContext != null) {
                                    StoveToast.showToast(mContext, message);
                                }
                            }
                        });
                    }
                } else {
                    // Hides the page background while the single chat room opens in home mode, and
                    // records step "27"; both closing and going back from the room show the
                    // background again. With the messenger flag off the background stays hidden.
                    llBackground.setVisibility(View.GONE);
                    if (StoveConfig.STOVE_FLAG_MESSENGER_USE) {
                        AnalysisWrapper.getInstance().send(getActivity(), AnalysisWrapper.FunnalCode.Main.code(middleCode, "27"), AnalysisWrapper.ResultCode.Success);
                        MessengerSDK.getInstance().openMessengerRoomWindow(mContext, rosterModel.getMemberNo(), RoomType.Single, OpenRoomType.HomeMode, new ViewCloseListener() {

                            @Override
                            public void onClose(View messengerview) {
                                llBackground.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onBack(View messengerview) {
                                llBackground.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            } else if (v == ivProfileMain) {

                // Adds the picture viewer on top of this screen rather than replacing it;
                // imageUrlList is still null if the profile has not loaded.
                addFragment(S.getIdsId(mContext, "palmple_container"), new ViewerFragment(imageUrlList, middleCode), MyRingFriendFragment.class.getName());
            }

        }
    };

    // Loads the next page of friends when the scroll view signals the end of the list
    private Handler myringHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == StoveHoriScrollView.MESSAGE_SCROLL_END) {
                // Compares pages already requested against pageTotalCount. With 25 friends, page 1
                // comes from the count callback and this check lets pages 2 and 3 through.
                if (pageCount < pageTotalCount) {
                    loadingList();
                }
            }
            // Returning false tells the Handler the message was not fully handled, so its own
            // handleMessage still runs afterwards.
            return false;
        }
    });

    @Override
    public void onDestroy() {
        // Cleared only when the fragment itself is destroyed, not in onDestroyView, so a view
        // rebuilt from the back stack hands the same handler to its scroll view in layoutInit.
        myringHandler = null;
        super.onDestroy();
    }

}
