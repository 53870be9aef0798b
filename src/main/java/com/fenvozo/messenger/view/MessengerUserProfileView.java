/*
 * Shows another member's profile as a popup inside the main messenger view's overlay. A header
 * with picture, presence icon, nickname, status message, pick checkbox and two buttons sits above
 * a list of that member's game resources. Building the view inflates the layout, then starts two
 * content-provider queries on one AsyncQueryHandler, told apart by token: one gives the list
 * adapter its cursor, the other fills the header and the pick state. When the enter animation
 * ends, a Volley request for the member's details writes the same header fields again, so
 * whichever result arrives last is shown. Button and checkbox handlers open a chat room, show the
 * member through the main view, or add or remove the friend, and each logs an event.
 */
package com.fenvozo.messenger.view;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.manager.RequestManager;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.OpenRoomType;
import com.fenvozo.messenger.state.PresenceSatus;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.ui.adapter.GameListAdapter;
import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.messenger.util.P;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Built in code with the member number to show; the view is its own listener for its buttons, the
 * pick checkbox and list rows.
 */
public class MessengerUserProfileView extends RelativeLayout implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {

	private static final String TAG = MessengerUserProfileView.class.getSimpleName();

	/**
	 * Passed to startQuery and switched on in onQueryComplete, so one handler serves both queries.
	 */
	private static final int TOKEN_GAME_LIST = 0;
	private static final int TOKEN_ROSTER = 1;

	private LayoutInflater mInflater;
	private ListView mLvGame;
	private GameListAdapter mAdapter;
	private QueryHandler mQueryHandler;
	/**
	 * Pick state as last read from the roster or set by the checkbox; onCheckedChanged sends a
	 * friend request only when the checkbox differs from it.
	 */
	private boolean mIsPick = false;
	private String mMemberNo;
	private ImageLoader mImageLoader;

	private NetworkImageView mIvProfile;
	private ImageView mIvState;
	private TextView mTvNickname;
	private TextView mTvStateMsg;
	private CheckBox mCbPick;

	/**
	 * Shared by all instances: each flag is passed to its putLog call and then set false, so true
	 * goes only with the first log of that event in the process.
	 */
	private static boolean sShowLogger = true;
	private static boolean sStoveLogger = true;
	private static boolean sTalkLogger = true;
	private static boolean sPickLogger = true;

	public MessengerUserProfileView(Context context, String memberNo) {
		super(context);
		this.mMemberNo = memberNo;
		init();
	}

	private void init() {
		setClipChildren(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		setDrawingCacheEnabled(true);
		setPersistentDrawingCache(PERSISTENT_ANIMATION_CACHE | PERSISTENT_SCROLLING_CACHE);
		setAnimationCacheEnabled(true);
		setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);

		mImageLoader = RequestManager.getInstance(getContext()).getImageLoader();

		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(P.getLayoutId(getContext(), "mview_popup_profile"), this);

		Button btBack = (Button) findViewById(P.getIdsId(getContext(), "bt_back"));
		btBack.setOnClickListener(this);

		// mLvGame must be set before addHeaderView, which adds the header to it, and the header
		// must go in before setAdapter, which older ListView versions require.
		mLvGame = (ListView) findViewById(P.getIdsId(getContext(), "lv_game_list"));
		mLvGame.setOnItemClickListener(this);
		addHeaderView();
		// The adapter starts with no cursor; the game list query supplies one later.
		mAdapter = new GameListAdapter(getContext(), null);
		mLvGame.setAdapter(mAdapter);

		// The header views already exist here, so query results, which arrive on this thread,
		// always find them set.
		mQueryHandler = new QueryHandler(getContext().getContentResolver());
		queryGameList();
		queryRoster();

		AccountModel accountModel = MessengerSDK.getInstance().getAccountModel(getContext());
		LoggerService.getInstance(getContext()).putLog(accountModel.getMemberNo(), accountModel.getMarketGameId(),
				"150909", "000", sShowLogger);
		sShowLogger = false;
	}

	private void queryGameList() {
		Uri uri = ProviderManager.getInstance(getContext()).getResouceInfoUri();
		// The own account number and the viewed member fill the two placeholders in that order;
		// rows whose resource_id is one of the four listed values stay out of the list.
		String selection = "account=? AND memberno=? AND resource_id NOT IN ('fb', 'contact', 'messenger', 'unknown')";
		String[] selectionArgs = new String[] { MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo(),
				mMemberNo };
		mQueryHandler.startQuery(TOKEN_GAME_LIST, null, uri, null, selection, selectionArgs, null);
	}

	private void queryRoster() {
		Uri uri = ProviderManager.getInstance(getContext()).getChatRosterUri();
		String selection = "account=? AND member_no=?";
		String[] selectionArgs = new String[] { MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo(),
				mMemberNo };
		mQueryHandler.startQuery(TOKEN_ROSTER, null, uri, null, selection, selectionArgs, null);
	}

	/**
	 * With isAnimation the exit animation plays and the overlay is emptied and hidden when it
	 * ends; without it, the cursor is released and the overlay is cleared at once. Either way this
	 * view leaves the overlay, since removeAllViews removes every child.
	 */
	private void closePopup(boolean isAnimation) {
		if (isAnimation) {
			Animation exitAnim = AnimationUtils.loadAnimation(getContext(),
					P.getAnimId(getContext(), "floating_activity_close_exit"));
			exitAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The overlay is looked up from the root view, as this popup is one of its
					// children.
					ViewGroup overView = (ViewGroup) getRootView().findViewById(P
							.getIdsId(getContext(), "rl_over_view"));
					overView.removeAllViews();
					overView.setVisibility(View.GONE);
				}
			});
			this.startAnimation(exitAnim);

			// The cursor is taken from the list and closed while the exit animation is still
			// running, so the list draws no closed cursor; there is none before the game list
			// query returns. The overlay is cleared only when the animation ends.
			mAdapter.changeCursor(null);
		} else {
			// changeCursor(null) closes the cursor the adapter held.
			mAdapter.changeCursor(null);
			ViewGroup overView = (ViewGroup) getRootView().findViewById(P.getIdsId(getContext(), "rl_over_view"));
			overView.removeAllViews();
			overView.setVisibility(View.GONE);
		}
	}

	private void addHeaderView() {
		// Inflated without a parent; it is added to the list as a header further down.
		View headerView = mInflater.inflate(P.getLayoutId(getContext(), "header_profile"), null);
		mIvProfile = (NetworkImageView) headerView.findViewById(P.getIdsId(getContext(), "iv_profile"));
		mIvState = (ImageView) headerView.findViewById(P.getIdsId(getContext(), "iv_state"));
		mTvNickname = (TextView) headerView.findViewById(P.getIdsId(getContext(), "tv_nickname"));
		mTvStateMsg = (TextView) headerView.findViewById(P.getIdsId(getContext(), "tv_state_msg"));

		Button btStove = (Button) headerView.findViewById(P.getIdsId(getContext(), "bt_stove"));
		btStove.setOnClickListener(this);

		Button btTalk = (Button) headerView.findViewById(P.getIdsId(getContext(), "bt_talk"));
		btTalk.setOnClickListener(this);

		mCbPick = (CheckBox) headerView.findViewById(P.getIdsId(getContext(), "cb_pick"));
		mCbPick.setOnCheckedChangeListener(this);

		mLvGame.addHeaderView(headerView);

		// The detail request waits until the enter animation ends, so it starts only after the
		// popup has finished animating in.
		Animation enterAnim = AnimationUtils.loadAnimation(getContext(),
				P.getAnimId(getContext(), "floating_activity_open_enter"));
		enterAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Member number and market game id fill the URL format in that order.
				String url = String.format(Define.USER_DETAIL_URL, mMemberNo, MessengerSDK.getInstance()
						.getAccountModel(getContext()).getMarketGameId());

				JsonObjectRequest req = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// A missing key or wrong type throws and is only logged; fields set before
						// the throw keep their new values, and the rest keep what the roster query
						// wrote.
						try {
							JSONObject object = response.getJSONObject("user_detail");
							String profileUrl = object.getString("profile_img_url_first_s");
							mIvProfile.setImageUrl(profileUrl, mImageLoader);
							mTvNickname.setText(object.getString("nickname"));

							// A JSON null status message falls back to a default string resource.
							if (!object.isNull("status_message")) {
								mTvStateMsg.setText(object.getString("status_message"));
							} else {
								mTvStateMsg.setText(P.getStringId(getContext(), "home_ui_label_myconditiondefault"));
							}
						} catch (Exception e) {
							Log.e(TAG, "Parsing Error...", e);
						}
					}
				}, null) {

					/**
					 * Passing some request headers
					 */
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						// The access token alone is the whole Authorization value, read again on
						// each getHeaders call.
						Map<String, String> headers = new HashMap<String, String>();
						headers.put("Authorization",
								MessengerSDK.getInstance().getAccountModel(getContext()).getAccessToken());
						return headers;
					}
				};

				RequestManager.getInstance(getContext()).addToRequestQueue(req);

			}
		});
		this.startAnimation(enterAnim);
	}

	@Override
	public void onClick(View v) {
		// Ids are resolved by name on each click and compared in turn; a view matching none does
		// nothing.
		if (v.getId() == P.getIdsId(getContext(), "bt_back")) {
			closePopup(true);
		} else if (v.getId() == P.getIdsId(getContext(), "bt_talk")) {

			try {
				// Any exception here, including a root view that is not a MessengerMainView, is
				// logged. The popup then stays open.
				MessengerMainView messengerView = (MessengerMainView) getRootView();
				messengerView.openChatRoom(mMemberNo, RoomType.Single, OpenRoomType.DefaultRoom, null);
				closePopup(false);
				AccountModel accountModel = MessengerSDK.getInstance().getAccountModel(getContext());
				LoggerService.getInstance(getContext()).putLog(accountModel.getMemberNo(),
						accountModel.getMarketGameId(), "150911", "000", sTalkLogger);
				sTalkLogger = false;
			} catch (Exception e) {
				Log.e(TAG, "Open Chat Room Error...", e);
			}
		} else if (v.getId() == P.getIdsId(getContext(), "bt_stove")) {
			// Here the root is taken from the clicked button, and no exception is caught.
			MessengerMainView messengerView = (MessengerMainView) v.getRootView();
			messengerView.showMyringFriend(RosterManager.getInstance().getRosterModel(mMemberNo));

			AccountModel accountModel = MessengerSDK.getInstance().getAccountModel(getContext());
			LoggerService.getInstance(getContext()).putLog(accountModel.getMemberNo(), accountModel.getMarketGameId(),
					"150910", "000", sStoveLogger);
			sStoveLogger = false;
		}
	}

	/**
	 * Runs the provider queries off the UI thread and hands each cursor back in onQueryComplete on
	 * the thread that built the handler.
	 */
	private class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			switch (token) {
			case TOKEN_GAME_LIST:
				// The adapter keeps this cursor; changeCursor closes any cursor it held before,
				// and closePopup releases this one.
				mAdapter.changeCursor(cursor);
				break;
			case TOKEN_ROSTER:
				// Only the first matching row is read.
				if (cursor.moveToFirst()) {
					int idxProfile = cursor.getColumnIndex("profile_url");
					// The picture is set only when the column index is above zero; any other index
					// leaves the image as it is.
					if (idxProfile > 0) {
						String profileUrl = Define.PORFILE_IMAGE_HOST + cursor.getString(idxProfile);
						mIvProfile.setImageUrl(profileUrl, mImageLoader);
					}
					// Only Offline and Online change the icon; any other status keeps the current
					// one.
					PresenceSatus presenceSatus = PresenceSatus.get(cursor.getInt(cursor
							.getColumnIndexOrThrow("status")));
					switch (presenceSatus) {
					case Offline:
						mIvState.setImageResource(P.getDrawableId(getContext(), "live_icon_04"));
						break;
					case Online:
						mIvState.setImageResource(P.getDrawableId(getContext(), "live_icon_03"));
						break;
					default:
						break;
					}

					mTvNickname.setText(cursor.getString(cursor.getColumnIndex("display_name")));

					// A subscription of "from" or "both" counts as picked; any other value, null
					// included, does not. mIsPick is set before setChecked, so the resulting
					// onCheckedChanged sees no change and sends nothing.
					String subscription = cursor.getString(cursor.getColumnIndex("subscription"));
					if ("from".equals(subscription) || "both".equals(subscription)) {
						mIsPick = true;
					} else {
						mIsPick = false;
					}
					mCbPick.setChecked(mIsPick);
				} else {
					// Member not cached locally yet: fetch it, then re-run both queries
					RosterManager.getInstance().searchMember(getContext(), mMemberNo,
							new WorkResultListener<RosterModel>() {

								@Override
								public void onResult(RosterModel object) {
									// Once the search succeeds, both queries run again, so the
									// game list and header are rebuilt from the fresh rows.
									queryGameList();
									queryRoster();
								}

								@Override
								public void onFail(int errorCode, String errorMsg) {
									// If the alert itself fails, the error is printed and
									// otherwise ignored.
									try {
										P.showErrorAlert(getContext(), errorCode, errorMsg,
												getRootView());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, true, MessengerUserProfileView.this);
				}
				// The roster cursor is closed in both branches; the game list cursor instead stays
				// with the adapter.
				cursor.close();
				break;
			default:
				break;
			}

		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Example: the roster says "both", so mIsPick is true; unchecking gives isChecked false,
		// which differs, so removeFriend gets a one-item list and mIsPick becomes false. Checking
		// again then calls addFriend.
		if (mIsPick != isChecked) {
			ArrayList<String> friends = new ArrayList<String>();
			friends.add(mMemberNo);
			if (mIsPick) {
				RosterManager.getInstance().removeFriend(getContext(), friends, null, true,
						MessengerUserProfileView.this);
			} else {
				RosterManager.getInstance().addFriend(getContext(), mMemberNo, null, null, true,
						MessengerUserProfileView.this);
			}
			// mIsPick follows the checkbox at once, without waiting for the request to finish.
			mIsPick = isChecked;

			AccountModel accountModel = MessengerSDK.getInstance().getAccountModel(getContext());
			// Logged only when the pick state actually changed.
			LoggerService.getInstance(getContext()).putLog(accountModel.getMemberNo(), accountModel.getMarketGameId(),
					"150912", "000", sPickLogger);
			sPickLogger = false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
}
