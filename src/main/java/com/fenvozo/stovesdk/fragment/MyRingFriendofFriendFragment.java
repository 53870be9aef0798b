/*
 * Shows another member's home screen: a top bar with that member's name and a home icon, a body
 * with profile images, nickname, status message, friend and game counts and talk or add-friend
 * actions, and a horizontal strip of that member's own friends. onCreateView builds the views
 * through layoutInit, which starts three asynchronous requests: the member search that fills the
 * game count and friend icon, the user-detail load that fills images and text, and the
 * friend-count request that sets the page total and loads the first page. Later pages arrive
 * through the scroll handler calling loadingList. Each WorkResultListener callback returns early
 * once onDestroyView has cleared mContext.
 */
package com.fenvozo.stovesdk.fragment;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fenvozo.messenger.listener.ViewCloseListener;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.OpenRoomType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.state.SocialType;
import com.fenvozo.messenger.util.P;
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

import java.util.List;

public class MyRingFriendofFriendFragment extends StoveCoreFragment {
	private final String TAG = "MyRingFriendofFriendFragment";
	private Context mContext;
	
	/**
	 * llRecommendFriendsList receives one cell per friend from each loaded page. llBeforeFriend
	 * holds the single cell for beforeRosterModel, and tapping it goes back.
	 */
	private LinearLayout llBottomHaveFriend,llBackground,llRecommendFriendsList,llBeforeFriend;
	private ImageView ivProfileMain,ivProfile1,ivProfile2,ivProfile3,
						ivFriendsArrow,ivFriendsAdd,ivTalk;
	private RelativeLayout rlNoFriends,rlFrameTop,rlFrameBody;
	private View vClose,vHome,vGameList,vTalk,vAddFriend;
	private TextView tvTodayTalk,tvNickName,tvFriendsCount,tvGameCount,tvTalk;
	/**
	 * rosterModel is the member shown here. newRosterModel is the searchMember result and stays
	 * null until that call succeeds. beforeRosterModel is the member whose screen led here.
	 */
	private RosterModel rosterModel;
	private RosterModel newRosterModel;
	private RosterModel beforeRosterModel;
	
	/**
	 * totalFriendsCount comes from searchFriendCount. pageTotalCount is that count in pages of
	 * ten. pageCount is the number of the last page requested.
	 */
	private int totalFriendsCount;
	private int pageTotalCount;
	private int pageCount = 0;
	/**
	 * Holds the whole UserDetail from the profile load and is handed to ViewerFragment when the
	 * main image is tapped. It stays null until that load succeeds.
	 */
	private UserDetail imageUrlList;
	/**
	 * Combined with step codes in every analytics funnel event sent from here, and passed on to
	 * each fragment this screen opens.
	 */
	private String middleCode;
	/**
	 * Drawn as the top-bar home icon and passed unchanged to every nested instance opened from a
	 * friend cell, so the icon stays the same however deep the chain goes.
	 */
	private String beforeProfileImageUrl;
	private StoveHoriScrollView hsvFriendsScroll;
	/**
	 * Chooses what the home target does: pop back to the friend list when true, or go to the first
	 * menu when false.
	 */
	private boolean isSocial;
	// Loads the next page when the friend scroll view signals it reached the end
	private Handler myringHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// The scroll view posts MESSAGE_SCROLL_END when it reaches its end. Each post loads one more page
			// while pageCount is below pageTotalCount, so repeated posts past the last page do
			// nothing.
			if(msg.what == StoveHoriScrollView.MESSAGE_SCROLL_END){
				if(pageCount < pageTotalCount){
					loadingList();
				}
            }
			// Returning false hands the message on to the Handler's own handleMessage, which this
			// plain Handler leaves empty.
			return false;
		}
	});
	

	/**
	 * This constructor leaves every model field unset. The fragment manager uses it when it
	 * recreates the screen, and onCreate then takes rosterModel and beforeRosterModel back from the
	 * saved state; other instances need the five-argument constructor.
	 */
	public MyRingFriendofFriendFragment() {}
	
	/**
	 * roster and beforeRoster must be non-null, because building the layout reads the display
	 * name, member number and subscription of roster and the profile URL and name of beforeRoster.
	 */
	public MyRingFriendofFriendFragment(RosterModel beforeRoster,RosterModel roster,String firstProfileImageUrl, boolean isSocial,String middleCode) {
		this.rosterModel = roster;
		this.middleCode = middleCode;
		this.beforeRosterModel = beforeRoster;
		this.beforeProfileImageUrl = firstProfileImageUrl;
		this.isSocial = isSocial;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the context for every view, resource lookup and messenger call in this fragment.
        this.mContext = activity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null){
            // The keys "roster" and "beforeRoster" must match those written in
            // onSaveInstanceState. Both models are stored as Gson JSON strings.
            rosterModel = StoveGson.gson.fromJson(savedInstanceState.getString("roster"), RosterModel.class);
            beforeRosterModel = StoveGson.gson.fromJson(savedInstanceState.getString("beforeRoster"), RosterModel.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("roster", StoveGson.gson.toJson(rosterModel));
        outState.putString("beforeRoster", StoveGson.gson.toJson(beforeRosterModel));
    }
	
	@Override
	public void onDestroyView() {
		LoadManager.cancel();
		
		// Each container that layoutInit built or filled has its drawables unbound. The profile
		// image fields are then dropped.
		StoveUtils.unbindDrawables(rlFrameBody);
		StoveUtils.unbindDrawables(rlFrameTop);
		StoveUtils.unbindDrawables(llBackground);
		StoveUtils.unbindDrawables(llRecommendFriendsList);
		StoveUtils.unbindDrawables(llBeforeFriend);
		
		ivProfile1 = null;
		ivProfile2 = null;
		ivProfile3 = null;
		ivProfileMain = null;
		// The paging counters start again from zero, so a recreated view reloads from page 1 once
		// its friend count arrives.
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
		
		StoveLogger.d(TAG, "MyRingFriendOfFriendFragment onCreate()");
		// Taken again here because onDestroyView clears mContext while the fragment can stay
		// attached and build a new view.
		mContext = getActivity();
		View v =  inflater.inflate(S.getLayoutId(mContext, "fragment_myring_friend_of_friend"), container, false);
		layoutInit(v);
		
		// Reports that this screen opened, using middleCode and step code "23".
		AnalysisWrapper.getInstance().send(getActivity(),AnalysisWrapper.FunnalCode.Main.code(middleCode,"23"), AnalysisWrapper.ResultCode.Success);
		
		return v;
	}
	
	private ScalableLayout drawFrameTop(){
		// Design size 660 by 75. Each addView passes left, top, width and height in those units,
		// so the 30-unit close icon at x 605 ends at 635.
		ScalableLayout slTop = new ScalableLayout(mContext, 660, 75);
		
		ImageView ivClose = new ImageView(mContext);
		ivClose.setBackgroundResource(S.getDrawableId(mContext, "navi_close_def"));
		slTop.addView(ivClose, 605, 22, 30, 30);
		
		ImageView ivHome = new ImageView(mContext);
		slTop.addView(ivHome,25,17,45,45);
		if(beforeProfileImageUrl != null){
			Glide.with(StoveQuickButton.getInstance(mContext).getContext())
	        .load(beforeProfileImageUrl)
	        .crossFade()
	        .into(ivHome);
		}else{
			ivHome.setImageResource(S.getDrawableId(mContext, "home_pic_blank"));
		}
		
		TextView tvTitle = new TextView(mContext);
		// Reads rosterModel directly, so the model must already be set or restored by this point.
		tvTitle.setText(rosterModel.getDisplayName());
		tvTitle.setMaxLines(1);
		tvTitle.setSingleLine(true);
		tvTitle.setEllipsize(TextUtils.TruncateAt.END);
		tvTitle.setTextColor(Color.parseColor("#2e2e2e"));
		tvTitle.setGravity(Gravity.CENTER);
		slTop.addView(tvTitle, 185, 17, 300, 40);
		slTop.setScale_TextSize(tvTitle, 32);
		
		// vClose and vHome are invisible touch targets larger than their icons. vClose spans x 550
		// to 660 and covers the close icon at 605. vHome spans 0 to 110 and covers the 45-unit
		// home icon at 25.
		vClose = new View(mContext);
		vClose.setClickable(true);
		slTop.addView(vClose, 550, 0, 110, 75);
		
		vHome = new View(mContext);
		vHome.setClickable(true);
		slTop.addView(vHome, 0, 0, 110, 75);
		
		return slTop;
	}
	
	private ScalableLayout drawFrameBody(){
		
		// Design size 660 by 432, in the same units as the top bar.
		ScalableLayout slBody = new ScalableLayout(mContext, 660, 432);
		
		//Profile List
		ivProfile1 = new ImageView(mContext);
		// The three thumbnails are stacked 70 units apart at y 53, 123 and 193, each 60 tall. The
		// 200-unit main image at x 130 runs from y 53 to 253, matching the top of the first
		// thumbnail and the bottom of the third.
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
		// Of the four profile images, only ivProfileMain gets the click listener in layoutInit.
		ivProfileMain.setClickable(true);
		ivProfileMain.setScaleType(ScaleType.FIT_XY);
		slBody.addView(ivProfileMain, 130, 53, 200, 200);
		
		//NickName
		tvNickName = new TextView(mContext);
		tvNickName.setTextColor(Color.WHITE);
		tvNickName.setMaxLines(1);
		tvNickName.setSingleLine(true);
		tvNickName.setEllipsize(TextUtils.TruncateAt.END);
		tvNickName.setGravity(Gravity.CENTER);
		tvNickName.setIncludeFontPadding(false);
		slBody.addView(tvNickName, 30, 275, 330, 40);
		slBody.setScale_TextSize(tvNickName, 35);
		
		//TodayTalk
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
		// The text box from x 56 to 336 and y 349 to 379 sits inside the bubble image, which spans
		// 42 to 350 and 320 to 390.
		slBody.addView(tvTodayTalk, 56, 349, 280, 30);
		slBody.setScale_TextSize(tvTodayTalk, 22);
		
		//Friends
		View vRightLine = new View(mContext);
		vRightLine.setBackgroundColor(Color.WHITE);
		slBody.addView(vRightLine, 400, 53, 223, 5);
		StoveUtils.setAlpha(vRightLine, 0.5f);
		
		ImageView ivFriends = new ImageView(mContext);
		ivFriends.setImageResource(S.getDrawableId(mContext, "home_btn_icon1"));
		slBody.addView(ivFriends, 420, 80, 26, 34);
		
		tvFriendsCount = new TextView(mContext);
		tvFriendsCount.setTextColor(Color.WHITE);
		tvFriendsCount.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		tvFriendsCount.setIncludeFontPadding(false);
		slBody.addView(tvFriendsCount, 470, 72, 150, 50);
		// Filled by the searchFriendCount callback with the count, or with "0" when that call
		// fails.
		slBody.setScale_TextSize(tvFriendsCount, 30);
		
		ivFriendsArrow = new ImageView(mContext);
		ivFriendsArrow.setImageResource(S.getDrawableId(mContext, "home_check_icon"));
		// The check icon and the add icon share the right end of the friends row. setNewRoster and
		// the add/remove callbacks switch between them, and the click handler reads which one is
		// visible to choose between add and remove.
		slBody.addView(ivFriendsArrow, 576, 78, 34, 38);
		
		ivFriendsAdd = new ImageView(mContext);
		ivFriendsAdd.setImageResource(S.getDrawableId(mContext, "home_add_icon"));
		slBody.addView(ivFriendsAdd, 576, 72, 34, 52);
		
		vAddFriend = new View(mContext);
		vAddFriend.setClickable(true);
		// Covers the whole friends row, x 400 to 623 and y 58 to 122, so a tap anywhere on it acts
		// as the add/remove button.
		slBody.addView(vAddFriend, 400, 58, 223, 64);
		
		View vFriendsBottomLine = new View(mContext);
		vFriendsBottomLine.setBackgroundColor(Color.WHITE);
		slBody.addView(vFriendsBottomLine, 402, 136, 220, 1);
		StoveUtils.setAlpha(vFriendsBottomLine, 0.5f);
		
		//GameList
		ImageView ivGameList = new ImageView(mContext);
		ivGameList.setImageResource(S.getDrawableId(mContext, "home_btn_icon2"));
		slBody.addView(ivGameList, 416, 158, 34, 34);
		
		tvGameCount = new TextView(mContext);
		tvGameCount.setTextColor(Color.WHITE);
		tvGameCount.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		tvGameCount.setIncludeFontPadding(false);
		// Filled only by setNewRoster: with the size of the game list, or with "0" when the result
		// or its game list is null or the search fails.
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
		
		//Talk
		ivTalk = new ImageView(mContext);
		ivTalk.setImageResource(S.getDrawableId(mContext, "home_btn_icon3"));
		slBody.addView(ivTalk, 416, 236, 33, 33);
		
		tvTalk = new TextView(mContext);
		tvTalk.setTextColor(Color.WHITE);
		tvTalk.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		tvTalk.setIncludeFontPadding(false);
		tvTalk.setText(S.getString(mContext, "visitfriends_ui_button_talk"));
		slBody.addView(tvTalk, 470, 228, 150, 50);
		slBody.setScale_TextSize(tvTalk, 30);
		
		// The talk row doubles as an unblock button. When the locally held roster entry for this
		// member has subscription "none", the icon and label switch to unblock. With no local
		// entry, the row stays as talk.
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
	
	private void layoutInit(View v){
		
		// Called from onCreateView with the freshly inflated view, so every lookup here runs
		// against a new layout.
		llBackground = (LinearLayout)v.findViewById(S.getIdsId(mContext, "myring_background"));
		View vBodyBackground = v.findViewById(S.getIdsId(mContext, "myring_body_background"));
		
		hsvFriendsScroll = (StoveHoriScrollView) v.findViewById(S.getIdsId(mContext, "myring_friend_scrollview"));
		hsvFriendsScroll.setHandler(myringHandler);
		llBottomHaveFriend = (LinearLayout) v.findViewById(S.getIdsId(mContext, "myring_have_friends"));
		rlNoFriends = (RelativeLayout) v.findViewById(S.getIdsId(mContext, "myring_no_friends"));
		ScalableLayout slNoFriends = new ScalableLayout(mContext, 660, 149);
		TextView tvNoFriendsContent = new TextView(mContext);
		// The resource text is turned into HTML and parsed back, so the styling spans in the
		// string resource are kept in the displayed text.
		Spanned string = Html.fromHtml(Html.toHtml(new SpannedString( 
                getResources().getText(S.getStringId(mContext, "visitfriends_ui_label_nofriend")))));
		tvNoFriendsContent.setText(StoveUtils.removeNewLine(string));
		tvNoFriendsContent.setGravity(Gravity.CENTER);
		tvNoFriendsContent.setBackgroundColor(Color.WHITE);
		slNoFriends.addView(tvNoFriendsContent, 0, 0, 660, 149);
		slNoFriends.setScale_TextSize(tvNoFriendsContent, 30);
		rlNoFriends.addView(slNoFriends);
		
		// The blurred profile image is set on rlFrameBody and shows through this translucent
		// layer.
		StoveUtils.setAlpha(vBodyBackground, 0.17f);
		
		rlFrameTop = (RelativeLayout) v.findViewById(S.getIdsId(mContext, "myring_frame_top"));
		rlFrameTop.addView(drawFrameTop());
		
		rlFrameBody = (RelativeLayout) v.findViewById(S.getIdsId(mContext, "myring_frame_body"));
		rlFrameBody.addView(drawFrameBody());
		
		// Listeners go on only after drawFrameTop and drawFrameBody, because those methods create
		// vClose, vHome, vGameList, vTalk, vAddFriend and ivProfileMain. Before that the fields
		// are null.
		ivProfileMain.setOnClickListener(onClickListener);
		vClose.setOnClickListener(onClickListener);
		vHome.setOnClickListener(onClickListener);
		vGameList.setOnClickListener(onClickListener);
		vTalk.setOnClickListener(onClickListener);
		vAddFriend.setOnClickListener(onClickListener);
		
		setHomeBaseLayout(llBackground);
		
		// The three requests below start back to back. Their answers may come in any order, and
		// each one touches only its own views.
		setNewRoster();
		
		setProfileInfo(v);
		
		// Runs last because it looks up llRecommendFriendsList. loadingList only runs from the
		// friend-count callback, so the field is set before any page can arrive.
		setFriendsList(v);
	}
	
	private void setNewRoster(){
		// With the messenger flag off, nothing is requested, and the game count and both friend
		// icons keep the state drawFrameBody gave them.
		if(StoveConfig.STOVE_FLAG_MESSENGER_USE){
			MessengerSDK.getInstance().searchMember(mContext, rosterModel.getMemberNo(), new WorkResultListener<RosterModel>() {

				@Override
				public void onResult(RosterModel result) {
					if(mContext == null){
						return;
					}
					
					if(result != null){
						newRosterModel = result;
						
						if(newRosterModel.getGameInfoList() == null){
							tvGameCount.setText("0");
						}else{
							tvGameCount.setText(String.valueOf(newRosterModel.getGameInfoList().size()));
						}
						
						// Friendship is checked against the signed-in member's number, passed as a
						// string. A friend shows the check icon, and anyone else shows the add
						// icon.
						if(newRosterModel.isFriend(String.valueOf(Stove.getMemberNo()))){
							ivFriendsArrow.setVisibility(View.VISIBLE);
							ivFriendsAdd.setVisibility(View.GONE);
						}else{
							ivFriendsArrow.setVisibility(View.GONE);
							ivFriendsAdd.setVisibility(View.VISIBLE);
						}
					}else{
						tvGameCount.setText("0");
					}
				}

				@Override
				public void onFail(int errorCode, String errorMsg) {
					if(mContext == null){
						return;
					}
					tvGameCount.setText("0");
					StoveToast.showDevToast(mContext, "searchMember : ", errorCode, errorMsg);
				}
			});
		}
	}
	
	private void loadingList(){
		// Incremented before the request, so pages are numbered from 1 and the first call asks for
		// page 1. A failed page steps the counter back, so the next scroll end asks for it again.
		pageCount = pageCount+1;
		if(StoveConfig.STOVE_FLAG_MESSENGER_USE){
			// Asks for 10 friends per page. This size must match the divisor used for
			// pageTotalCount in setFriendsList.
			MessengerSDK.getInstance().searchFriendList(mContext, rosterModel.getMemberNo(), 10, pageCount, new WorkResultListener<List<RosterModel>>() {

				@Override
				public void onResult(List<RosterModel> friendsList) {
					// A null list leaves all views and counters as they are.
					if(mContext == null || friendsList == null){
						return;
					}
					
					// With a friend count of 0, pageTotalCount is 0, yet the count callback still
					// requests page 1. Its empty answer lands here and shows the no-friends panel.
					if(friendsList.size() == 0){
						rlNoFriends.setVisibility(View.VISIBLE);
						llBottomHaveFriend.setVisibility(View.GONE);
						llBeforeFriend.setVisibility(View.GONE);
						hsvFriendsScroll.setEnabled(false);
					}else{
						rlNoFriends.setVisibility(View.GONE);
						llBottomHaveFriend.setVisibility(View.VISIBLE);
						llBeforeFriend.setVisibility(View.VISIBLE);
						hsvFriendsScroll.setEnabled(true);
						
						LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						for(RosterModel friend : friendsList){
							LinearLayout inflaterView = (LinearLayout) inflater.inflate(S.getLayoutId(mContext, "view_recommend_friend_cell"), null);
							inflaterView.setClickable(true);
							ImageView ivProfileImg;
							TextView tvFriendsNickName;
							// Each cell uses design units of 110 by 150: an 80-unit picture at
							// 14,19 and a full-width name line at y 107.
							ScalableLayout slCellBody = new ScalableLayout(mContext,110,150);
							ivProfileImg = new ImageView(mContext);
							tvFriendsNickName = new TextView(mContext);
							tvFriendsNickName.setEllipsize(TextUtils.TruncateAt.END);
							tvFriendsNickName.setMaxLines(1);
							tvFriendsNickName.setSingleLine(true);
							tvFriendsNickName.setGravity(Gravity.CENTER);
							tvFriendsNickName.setTextColor(Color.parseColor("#65635f"));
							if(StoveUtils.isNull(friend.getProfileUrl())){
								ivProfileImg.setImageResource(S.getDrawableId(mContext, "home_pic_blank"));
							}else{
								Glide.with(StoveQuickButton.getInstance(mContext).getContext())
								.load(friend.getProfileUrl())
								.into(ivProfileImg);
							}
							tvFriendsNickName.setText(friend.getDisplayName());
							slCellBody.addView(ivProfileImg, 14,19,80,80);
							slCellBody.addView(tvFriendsNickName, 0,107,110,26);
							slCellBody.setScale_TextSize(tvFriendsNickName, 21);
							// The friend is stored as the view's tag, and the click reads it back
							// from the tapped view.
							inflaterView.setTag(friend);
							inflaterView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Opens this screen again for the tapped friend. The current
									// rosterModel becomes the new before member, while the home
									// image URL, isSocial and middleCode carry over unchanged.
									replaceFragment(S.getIdsId(mContext, "palmple_container")
											,new MyRingFriendofFriendFragment(rosterModel, (RosterModel)v.getTag(), beforeProfileImageUrl, isSocial, middleCode),null);
								}
							});
							inflaterView.addView(slCellBody);
							llRecommendFriendsList.addView(inflaterView);
						}
					}
				}

				@Override
				public void onFail(int errorCode, String errorMsg) {
					if(mContext == null){
						return;
					}
					pageCount = pageCount-1;
					StoveToast.showDevToast(mContext, "searchFriendList : ", errorCode, errorMsg);
				}
			});
		}
	}
	
	private void setFriendsList(View v){
		llBeforeFriend = (LinearLayout) v.findViewById(S.getIdsId(mContext, "myring_recommend_friends_list_before"));
		llBeforeFriend.setOnClickListener(onClickListener);
		// Hidden until loadingList receives a non-empty page, which shows it together with the
		// friend strip.
		llBeforeFriend.setVisibility(View.GONE);
		ScalableLayout slBeforeBody = new ScalableLayout(mContext,110,150);
		
		ImageView ivProfileImg = new ImageView(mContext);
		TextView tvFriendsNickName = new TextView(mContext);
		tvFriendsNickName.setEllipsize(TextUtils.TruncateAt.END);
		tvFriendsNickName.setMaxLines(1);
		tvFriendsNickName.setSingleLine(true);
		tvFriendsNickName.setIncludeFontPadding(false);
		tvFriendsNickName.setGravity(Gravity.CENTER);
		tvFriendsNickName.setTextColor(Color.parseColor("#ec6e19"));
		// beforeRosterModel is read without a null check, so it must be set or restored before the
		// view is built.
		if(StoveUtils.isNull(beforeRosterModel.getProfileUrl())){
			ivProfileImg.setImageResource(S.getDrawableId(mContext, "home_pic_blank"));
		}else{
			Glide.with(StoveQuickButton.getInstance(mContext).getContext())
			.load(beforeRosterModel.getProfileUrl())
			.crossFade()
			.into(ivProfileImg);
		}
		tvFriendsNickName.setText(beforeRosterModel.getDisplayName());
		
		View vLine = new View(mContext);
		vLine.setBackgroundResource(S.getDrawableId(mContext, "myhome_cont_line_gray"));
		View profileImageBg = new View(mContext);
		profileImageBg.setBackgroundColor(Color.parseColor("#ec6e19"));
		
		// The orange box, 65 by 67 at 10,32, frames the picture, which is 57 by 60 and inset 4
		// units at 14,36. The gray line at x 103 separates this cell from the friend strip.
		slBeforeBody.addView(vLine, 103,36,1,83);
		slBeforeBody.addView(profileImageBg, 10,32,65,67);
		slBeforeBody.addView(ivProfileImg, 14,36,57,60);
		// The name box starts at -13, so its 110-unit width is centred at 42, under the centre of
		// the orange frame at 42.5.
		slBeforeBody.addView(tvFriendsNickName, -13,102,110,26);
		slBeforeBody.setScale_TextSize(tvFriendsNickName, 16);
		
		llBeforeFriend.addView(slBeforeBody);
		
		llRecommendFriendsList = (LinearLayout) v.findViewById(S.getIdsId(mContext, "myring_recommend_friends_list"));
		
		if(StoveConfig.STOVE_FLAG_MESSENGER_USE){
			MessengerSDK.getInstance().searchFriendCount(mContext, rosterModel.getMemberNo(), new WorkResultListener<Integer>() {

				@Override
				public void onResult(Integer result) {
					if(mContext == null){
						return;
					}
					// The count is stored before the page total is derived from it, and the first
					// page is requested only after both are set.
					totalFriendsCount = result;
					// Pages of 10 as in loadingList, rounded up. With 25 friends this gives 3:
					// the first load fetches page 1, scroll-ends fetch pages 2 and 3,
					// and after that the handler stops requesting.
					pageTotalCount = (totalFriendsCount+9)/10;
					tvFriendsCount.setText(String.valueOf(totalFriendsCount));
					loadingList();
				}

				@Override
				public void onFail(int errorCode, String errorMsg) {
					if(mContext == null){
						return;
					}
					// Shown as no friends, as an empty page is.
					tvFriendsCount.setText("0");
					rlNoFriends.setVisibility(View.VISIBLE);
					llBottomHaveFriend.setVisibility(View.GONE);
					StoveToast.showDevToast(mContext, "searchFriendCount : ", errorCode, errorMsg);
				}
			});
		}
	}
	
	private void setProfileInfo(final View v){
		// The progress bar shown here is destroyed in both the success and the failure callbacks
		// below.
		StoveProgress.createProgressBar(mContext,false);
		LoadManager.startLoad(new UserDetailLoader(getActivity(), String.valueOf(rosterModel.getMemberNo()),
            new LoadTask.OnLoadListener<UserDetailResult>() {
                @Override
                public void onLoadSuccess(UserDetailResult result) {
                	// Only return code 0 fills the profile. Any other code shows a toast with the
                	// code and message, and leaves the views as built.
                	if(result.getReturn_code() == 0){
                		final UserDetail userDetail = result.getUser_detail();
                		imageUrlList = userDetail;
                		tvNickName.setText(userDetail.getNickname());
                		// The second, third and fourth profile URLs go to the three small
                		// thumbnails in that order. An empty URL shows the blank picture instead.
                		if(StoveUtils.isNull(userDetail.getProfile_img_url_second_b())){
                			ivProfile1.setImageResource(S.getDrawableId(mContext, "home_pic_blank"));
                		}else{
                			Glide.with(StoveQuickButton.getInstance(mContext).getContext()).load(userDetail.getProfile_img_url_second_b()).crossFade().into(ivProfile1);
                		}
                		if(StoveUtils.isNull(userDetail.getProfile_img_url_third_b())){
                			ivProfile2.setImageResource(S.getDrawableId(mContext, "home_pic_blank"));
                		}else{
                			Glide.with(StoveQuickButton.getInstance(mContext).getContext()).load(userDetail.getProfile_img_url_third_b()).crossFade().into(ivProfile2);
                		}
                		if(StoveUtils.isNull(userDetail.getProfile_img_url_fourth_b())){
                			ivProfile3.setImageResource(S.getDrawableId(mContext, "home_pic_blank"));
                		}else{
                			Glide.with(StoveQuickButton.getInstance(mContext).getContext()).load(userDetail.getProfile_img_url_fourth_b()).crossFade().into(ivProfile3);
                		}
                		
                		// Main profile image; its blurred copy becomes the body background
                		Glide.with(StoveQuickButton.getInstance(mContext).getContext())
                		.load(userDetail.getProfile_img_url_first_b())
                		.listener(new RequestListener<String, GlideDrawable>(){

        					@Override
        					public boolean onException(Exception e, String model, Target<GlideDrawable> target,
        							boolean isFirstResource) {
        						// Returning false lets Glide go on with its normal failure
        						// handling for ivProfileMain, and the body background stays
        						// unchanged.
        						return false;
        					}

        					@Override
        					public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
        							boolean isFromMemoryCache, boolean isFirstResource) {
        						// The loaded drawable is converted to a bitmap, blurred by
        						// StoveBlur.fastblur with 60, and set as the body background.
        						// Returning false lets Glide still place the original drawable
        						// into ivProfileMain with the cross-fade.
        						rlFrameBody.setBackgroundDrawable(StoveUtils.BitmapToDrawable(mContext, StoveBlur.fastblur(mContext,StoveUtils.drawableToBitmap(resource),60)));
        						return false;
        					}
        					
        				})
                		.crossFade()
                		.into(ivProfileMain);
                		
                		// An empty status message falls back to the default condition text from
                		// resources.
                		if(StoveUtils.isNull(userDetail.getStatus_message())){
                			tvTodayTalk.setText(S.getString(mContext, "home_ui_label_myconditiondefault"));
                		}else{
                			tvTodayTalk.setText(userDetail.getStatus_message());
                		}
                	}else{
                		StoveToast.showToast(mContext, "Server Error. returnCode : "+result.getReturn_code()+" returnMessage : "+result.getReturn_message());
                	}
                	StoveProgress.destroyProgressBar();
                }

                @Override
                public void onLoadFail(int returnCode, String returnMessage) {
                	StoveProgress.destroyProgressBar();
                	StoveLogger.e(TAG, "returnCode : "+returnCode+" returnMessage : "+returnMessage);
                }
            }));
	}
	
	
	@Override
	public void onDestroy() {
		myringHandler = null;
		super.onDestroy();
	}
	/**
	 * One listener serves every clickable target. onSingleClick compares the clicked view by
	 * identity with the fields, so those fields must still hold the views that received this
	 * listener.
	 */
	private StoveSingleClickListener onClickListener = new StoveSingleClickListener() {
		
		@Override
		public void onSingleClick(View v) {
			if(v == vClose){
				finish();
			}
			
			else if(v == vHome){
				if(isSocial){
					
					// With five back-stack entries, the loop runs for i = 2, 3 and 4 and queues
					// three pops, leaving two. popBackStack only queues the pop, so the count read
					// before the loop stays fixed. With no entries, nothing happens.
					int entryCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
					if (entryCount > 0) {
						for (int i = 2; i < entryCount; i++) {
							getActivity().getSupportFragmentManager().popBackStack();
						}
						
						// The friend list is found by its class-name tag and put back into the
						// container, but only if it is still held by the fragment manager.
						MyRingFriendFragment myringfriendfragment = (MyRingFriendFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MyRingFriendFragment.class.getName());
						if(myringfriendfragment != null){
							getActivity().getSupportFragmentManager().beginTransaction().replace(S.getIdsId(getActivity(), "palmple_container"), myringfriendfragment).commit();
						}
					}
				}else{
					goToFirstMenu();
				}
			}
			
			else if(v == vAddFriend){
				if(StoveConfig.STOVE_FLAG_MESSENGER_USE){
					// The add/remove choice follows the icon shown, which newRosterModel set
					// and each confirmed add or remove swaps.
					if(ivFriendsArrow.getVisibility() == View.VISIBLE){
						MessengerSDK.getInstance().removeSocialFriend(mContext, rosterModel.getMemberNo(), new WorkResultListener<Boolean>() {

							@Override
							public void onResult(Boolean object) {
								if(mContext == null){
									return;
								}
								
								StoveLogger.d(TAG,"Remove Friend Success");
								ivFriendsArrow.setVisibility(View.GONE);
								ivFriendsAdd.setVisibility(View.VISIBLE);
							}

							@Override
							public void onFail(int errorCode, String errorMsg) {
								if(mContext == null){
									return;
								}
								
								P.showErrorAlert(mContext, errorCode, errorMsg, llBackground);
							}
						});
					}else{
						MessengerSDK.getInstance().addSocialFriend(mContext, SocialType.MESSENGER, rosterModel.getMemberNo(), new WorkResultListener<String>() {

							@Override
							public void onResult(String memberNo) {
								if(mContext == null){
									return;
								}
								// Step code "25" is reported as a success here and as a server
								// error in onFail, so both outcomes of the add are counted.
								AnalysisWrapper.getInstance().send(getActivity(),AnalysisWrapper.FunnalCode.Main.code(middleCode,"25"), AnalysisWrapper.ResultCode.Success);
								StoveLogger.d(TAG,"Add Friend Success");
								ivFriendsAdd.setVisibility(View.GONE);
								ivFriendsArrow.setVisibility(View.VISIBLE);
							}

							@Override
							public void onFail(int errorCode, String errorMsg) {
								if(mContext == null){
									return;
								}
								AnalysisWrapper.getInstance().send(getActivity(),AnalysisWrapper.FunnalCode.Main.code(middleCode,"25"), AnalysisWrapper.ResultCode.ServerError);
								P.showErrorAlert(mContext, errorCode, errorMsg, llBackground);
							}
						});
					}
				}
			}
			
			else if(v == vGameList){
				// Works only after searchMember has succeeded, because the game list comes from
				// newRosterModel. Before that, a tap does nothing.
				if(rosterModel != null){
					if(newRosterModel != null){
						replaceFragment(S.getIdsId(mContext, "palmple_container")
								, new GameListFragment(false,rosterModel.getDisplayName(),newRosterModel.getGameInfoList(),middleCode,"26")
								, MyRingFriendofFriendFragment.class.getName());
					}
				}
			}
			
			else if(v == vTalk){
				// Opening a chat hides the background while the room window is up, and onClose or
				// onBack shows it again. For subscription "none", the background stays visible and
				// the unblock runs instead.
				if(!rosterModel.getSubscription().equals("none")){
					llBackground.setVisibility(View.GONE);
				}
				
				if(rosterModel.getSubscription().equals("none")){
					if(StoveConfig.STOVE_FLAG_MESSENGER_USE){
						MessengerSDK.getInstance().removeFriend(mContext, rosterModel.getMemberNo(), new WorkResultListener<Boolean>() {

							@Override
							public void onResult(Boolean result) {
								if(mContext == null){
									return;
								}
								
								ivTalk.setImageResource(S.getDrawableId(mContext,"home_btn_icon3" ));
	                            tvTalk.setText(S.getString(mContext, "visitfriends_ui_button_talk"));
	                            // After a successful unblock, the subscription becomes "remove",
	                            // so the next tap on this row takes the chat branch and opens the
	                            // room.
	                            rosterModel.setSubscription("remove");
							}

							@Override
							public void onFail(int errorCode, String errorMsg) {
								if(mContext == null){
									return;
								}
								
								StoveToast.showToast(mContext, errorMsg);
							}
						});
					}
				}else{
					if(StoveConfig.STOVE_FLAG_MESSENGER_USE){
						// Step code "27" is reported before the room window is requested.
						AnalysisWrapper.getInstance().send(getActivity(),AnalysisWrapper.FunnalCode.Main.code(middleCode,"27"), AnalysisWrapper.ResultCode.Success);
						MessengerSDK.getInstance().openMessengerRoomWindow(mContext, rosterModel.getMemberNo(), RoomType.Single, OpenRoomType.HomeMode, new ViewCloseListener() {
							
							@Override
							public void onClose(View view) {
								llBackground.setVisibility(View.VISIBLE);
							}
							
							@Override
							public void onBack(View view) {
								llBackground.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			}
			
			else if(v == llBeforeFriend){
				((Activity) mContext).onBackPressed();
			}
			
			else if(v == ivProfileMain){
				// Opens the viewer with imageUrlList, which is still null if the profile load has
				// not succeeded yet.
				addFragment(S.getIdsId(mContext, "palmple_container")
						, new ViewerFragment(imageUrlList,middleCode)
						, MyRingFriendofFriendFragment.class.getName());
			}
		}
	};

}
