/*
 * Floats a small draggable quick-menu button over other apps through WindowManager, plus a
 * full-screen panel with three tiles that opens when the button is tapped. A single main-thread
 * Handler serialises the state changes: touches and messenger callbacks post messages that
 * brighten or dim the button, flip it to show a sender's picture, or update the unread badge.
 * Dragging writes raw touch deltas into lpParams, snaps them to the screen edges and relayouts the
 * window. Positions are stored per orientation as JSON through StoveShare, read back on display,
 * and written on removal and on orientation change. displayQuickMenu and removeQuickMenu add and
 * remove both windows together, and both do nothing unless the shared show flag is set and the
 * messenger is not running.
 */
package com.fenvozo.stovesdkcore.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.fenvozo.messenger.listener.MessengerListener;
import com.fenvozo.messenger.listener.ViewCloseListener;
import com.fenvozo.messenger.model.MessageAlert;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.MessageAlertType;
import com.fenvozo.messenger.state.TabState;
import com.fenvozo.messenger.util.PhoneUtils;
import com.fenvozo.messenger.view.custom.CircleTransform;
import com.fenvozo.stovesdkcore.StoveConfig;
import com.fenvozo.stovesdkcore.core.StoveCore;
import com.fenvozo.stovesdkcore.core.StoveNotifier;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.models.online.OnlineSetting;
import com.fenvozo.stovesdkcore.utils.AnalysisWrapper;
import com.fenvozo.stovesdkcore.utils.S;
import com.fenvozo.stovesdkcore.utils.StoveGson;
import com.fenvozo.stovesdkcore.utils.StoveLogger;
import com.fenvozo.stovesdkcore.utils.StoveUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quick menu class
 */
public class StoveQuickButton {

	private static final String TAG = "StoveQuickButton";
	
	/**
	 * Shared instance handed out by getInstance; destroy sets it back to null so the next
	 * getInstance builds a new one.
	 */
	private static StoveQuickButton instance;

	private Context mContext;

	private GestureDetector mGestureDetector;

	private FrameLayout flQuickMenu;

	/**
	 * Panel layouts for each orientation; displayQuickMenu and setChangedOrientationInfo keep only
	 * the one that matches the screen inside rlExtendButton.
	 */
	private ScalableLayout slPort, slLand;
	
	private RelativeLayout rlQuickMenuDefault, rlQuickMenuActive, rlBadgeArea;
	/**
	 * Content of the full-screen overlay window; it stays GONE until a tap expands the menu.
	 */
	private ExtenQuickLayout rlExtendButton;

	private ImageView ivReceiveIcon, ivPortTalk, ivPortStove, ivPortSetting, ivLandTalk, ivLandStove, ivLandSetting;
	private TextView tvBadge;

	private WindowManager mWindowManager;

	/**
	 * Raw screen coordinates of the finger at ACTION_DOWN, used as the origin for drag deltas.
	 */
	private float START_X, START_Y;

	/**
	 * Window position at ACTION_DOWN; a drag adds the finger's movement to these values.
	 */
	private int PREV_X, PREV_Y;

	/**
	 * A value of -1 means the drag bounds have not been worked out yet; the touch listener checks
	 * only MAX_X for this.
	 */
	private int MAX_X = -1;
	private int MAX_Y = -1;

	/**
	 * The 3000 ms delay is how long the sender's picture stays up before flipping back; 3000 +
	 * 2000 gives the 5000 ms until the button dims after a message.
	 */
	private final int RECEIVED_MESSAGE_ICON_TIMER_TIME = 3000;
	private final int DEACTIVATE_QUICKMENU_TIMER_TIME = 2000;
	
	/**
	 * Carried in msg.arg1 to tell the handler whether msg.obj is an Integer drawable id or a
	 * String picture URL.
	 */
	private final int RECEIVE_IMAGE_DEFAULT = 1;
	private final int RECEIVE_IMAGE = 2;

	/**
	 * Values of msg.what that mQuickMenuHandler switches on.
	 */
	private final int HANDLER_RECEIVED_MESSAGE = 0;
	private final int HANDLER_LOAD_DEFAULT_QUICKMENU = 1;
	private final int HANDLER_QUICKMENU_ACTIVATE = 2;
	private final int HANDLER_QUICKMENU_INACTIVATE = 3;
	private final int HANDLER_QUICKMENU_CHANGE_BADGE_COUNT = 4;
	
	/**
	 * lpParams places the 40 dp button window; lpParamsExtend covers the whole screen for the
	 * expanded panel.
	 */
	private WindowManager.LayoutParams lpParams, lpParamsExtend;

	/**
	 * isAdded tracks whether both windows are attached, isActivate whether the button is at full
	 * alpha, and isExpanded whether the panel is shown in place of the button.
	 */
	private boolean isAdded, isActivate, isExpanded;

	/**
	 * Last message alert shown on the button; a tap during the flip opens this conversation, and
	 * dimming clears it.
	 */
	private MessageAlert recentMessage = null;

	/**
	 * True from the start of a flip until the last half of the return flip ends; onAlert drops new
	 * messages while it is set.
	 */
	private boolean isAnimate = false;

	/**
	 * While true, displayQuickMenu and removeQuickMenu both return without changing the windows.
	 */
	public void setWorkingWithMessenger(boolean isWorkingWithMessenger) {
		this.isWorkingWithMessenger = isWorkingWithMessenger;
	}

	public boolean getWorkingWithMessengerState() {
		return isWorkingWithMessenger;
	}

	private boolean isWorkingWithMessenger;

	/**
	 * Created without a Looper, so it runs on the thread that builds this object, and messenger
	 * callbacks posted from other threads touch views only there.
	 */
	private Handler mQuickMenuHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_RECEIVED_MESSAGE:
					// A message brightens an inactive button and schedules one dim after 5000 ms,
					// matching the full flip; an already active button keeps its pending timer.
					if (!isActivate) {
						isActivate = true;
						StoveUtils.setAlpha(rlQuickMenuDefault, 1.0f);

						// Dims the button again once the sender's icon has been shown.
						mQuickMenuHandler.sendEmptyMessageDelayed(HANDLER_QUICKMENU_INACTIVATE,
							RECEIVED_MESSAGE_ICON_TIMER_TIME + DEACTIVATE_QUICKMENU_TIMER_TIME);
					}

					// Glide loads either the bundled drawable id or the profile URL and crops it
					// into a circle on the active face before the flip shows it.
					if (msg.arg1 == RECEIVE_IMAGE_DEFAULT) {
						Glide.with(mContext)
							.load((Integer)msg.obj)
							.transform(new CircleTransform(mContext))
							.into(ivReceiveIcon);
					} else {
						Glide.with(mContext)
							.load((String)msg.obj)
							.transform(new CircleTransform(mContext))
							.into(ivReceiveIcon);
					}

					// Starts the two-stage flip: default face to the picture, then after the hold
					// back to the default face.
					flipit(false);
					break;

				// Shows the active face right away and runs only the return flip, which waits 3000
				// ms before turning back.
				case HANDLER_LOAD_DEFAULT_QUICKMENU:
					rlQuickMenuDefault.setVisibility(View.GONE);
					rlQuickMenuActive.setVisibility(View.VISIBLE);

					flipit(true);
					break;
					
				// Only a change from inactive to active schedules the dim, so touches while
				// already active do not push back the 2000 ms timer.
				case HANDLER_QUICKMENU_ACTIVATE:
					if (!isActivate) {
						isActivate = true;
						StoveUtils.setAlpha(rlQuickMenuDefault, 1.0f);
						
						mQuickMenuHandler.sendEmptyMessageDelayed(HANDLER_QUICKMENU_INACTIVATE,
							DEACTIVATE_QUICKMENU_TIMER_TIME);
					}
					break;
					
				case HANDLER_QUICKMENU_INACTIVATE:
					if (isActivate) {
						isActivate = false;
						StoveUtils.setAlpha(rlQuickMenuDefault, 0.5f);
						
						// Clearing the alert means a later tap expands the panel instead of
						// opening the old conversation.
						recentMessage = null;
					}
					break;

				case HANDLER_QUICKMENU_CHANGE_BADGE_COUNT:
					// A count of 0 hides the badge; 7 shows "7", and 150 is capped to "99+".
					if (msg.arg1 == 0) {
						rlBadgeArea.setVisibility(View.GONE);
					} else {
						rlBadgeArea.setVisibility(View.VISIBLE);

						if (msg.arg1 > 99) {
							tvBadge.setText("99+");
						} else {
							tvBadge.setText(String.valueOf(msg.arg1));
						}
					}
					break;
			}
			// Returning false lets the Handler's own handleMessage run after this callback as
			// well.
			return false;
		}
	});

	
	private Interpolator linearator = new LinearInterpolator();
	/**
	 * Rotates whichever face is visible from 0 to 90 degrees around Y, hides it, then rotates the
	 * other from -90 to 0, each over 500 ms. With isLast false it then calls itself with true; for
	 * example, default to picture (1000 ms), a 3000 ms hold, then picture to default (1000 ms),
	 * 5000 ms in all, and only then is isAnimate cleared.
	 */
	private final void flipit(final boolean isLast) {
		RelativeLayout visibleLayout;
		RelativeLayout invisibleLayout;

		// The face that is GONE is the one turned in, so the same method flips in either
		// direction.
		if (rlQuickMenuDefault.getVisibility() == View.GONE) {
			visibleLayout = rlQuickMenuActive;
			invisibleLayout = rlQuickMenuDefault;
		} else {
			visibleLayout = rlQuickMenuDefault;
			invisibleLayout = rlQuickMenuActive;
		}

		final RelativeLayout visibleLayoutFinal = visibleLayout;
		final RelativeLayout invisibleLayoutFinal = invisibleLayout;

		// Only the return flip waits, which keeps the sender's picture on screen for
		// RECEIVED_MESSAGE_ICON_TIMER_TIME.
		ObjectAnimator visToInvis = ObjectAnimator.ofFloat(visibleLayoutFinal, "rotationY", 0f, 90f);
		if (isLast) {
			visToInvis.setStartDelay(RECEIVED_MESSAGE_ICON_TIMER_TIME);
		} else {
			visToInvis.setStartDelay(0);
		}
		visToInvis.setDuration(500);
		visToInvis.setInterpolator(linearator);

		final ObjectAnimator invisToVis = ObjectAnimator.ofFloat(invisibleLayoutFinal, "rotationY", -90f, 0f);
		invisToVis.setStartDelay(0);
		invisToVis.setDuration(500);
		invisToVis.setInterpolator(linearator);

		visToInvis.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator anim) {
				// The outgoing face is hidden once it stands edge-on at 90 degrees, and only then
				// does the incoming face start turning in, so one face shows at a time.
				visibleLayoutFinal.setVisibility(View.GONE);
				invisToVis.start();
				invisibleLayoutFinal.setVisibility(View.VISIBLE);
			}
		});

		invisToVis.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator anim) {
				// The first stage forces the active face visible again before starting the return
				// flip, so that flip always runs from the active face to the default one.
				if (isLast) {
					isAnimate = false;
				} else {
					rlQuickMenuDefault.setVisibility(View.GONE);
					rlQuickMenuActive.setVisibility(View.VISIBLE);

					flipit(true);
				}
			}
		});

		// Set before start so onAlert drops messages that arrive during the first frames.
		isAnimate = true;
		visToInvis.start();
	}


	/**
	 * Returns the shared instance, creating it on first use.
	 * 
	 * @param context
	 */
	public static StoveQuickButton getInstance(Context context) {
		// Later calls return the first instance whatever Context they pass.
		if (instance == null) {
			instance = new StoveQuickButton(context);
		}

		return instance;
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public StoveQuickButton(Context context) {
		mContext = context;

		init();
	}

	@SuppressLint("NewApi")
	private void drawLandExtendButton() {
		// Landscape panel; the coordinates below refer to the 1280 by 720 size passed here.
		slLand = new ScalableLayout(mContext, 1280f, 720f);
		// setMotionEventSplittingEnabled exists from API 11; with splitting off, a second finger
		// cannot press a second tile at the same time.
		if (Build.VERSION.SDK_INT > 10) {
			slLand.setMotionEventSplittingEnabled(false);
		}
		
		// Full-size clickable backdrop; tapping outside the tiles collapses the panel back to the
		// button and re-activates it.
		RelativeLayout rlBack = new RelativeLayout(mContext);
		rlBack.setClickable(true);
		rlBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isExpanded) {
					isExpanded = false;
					flQuickMenu.setVisibility(View.VISIBLE);
					rlExtendButton.setVisibility(View.GONE);
					mQuickMenuHandler.sendEmptyMessage(HANDLER_QUICKMENU_ACTIVATE);
				}
			}
		});
		
		slLand.addView(rlBack, 0f, 0f, 1280f, 720f);
		
		ivLandTalk = new ImageView(mContext);
		ivLandTalk.setBackgroundResource(S.getDrawableId(mContext, "selector_quick_extend"));
		// Tiles are 148 units square at x 417, 565 and 713, spanning 417 to 861 by 286 to 434;
		// each icon sits 30 units in and each label 100 units down.
		slLand.addView(ivLandTalk, 417f, 286f, 148f, 148f);
		
		TextView tvTalk = new TextView(mContext);
		tvTalk.setText(S.getString(mContext, "common_ui_label_quick_talk"));
		tvTalk.setTextColor(Color.WHITE);
		tvTalk.setGravity(Gravity.CENTER);
		slLand.addView(tvTalk, 417f, 386f, 148f, 30f);
		slLand.setScale_TextSize(tvTalk, 20f);
		
		ImageView ivTalkIcon = new ImageView(mContext);
		ivTalkIcon.setBackgroundResource(S.getDrawableId(mContext, "icon_talk"));
		slLand.addView(ivTalkIcon, 447f, 316f, 90f, 66f);
		
		ivLandStove = new ImageView(mContext);
		ivLandStove.setBackgroundResource(S.getDrawableId(mContext, "selector_quick_extend"));
		slLand.addView(ivLandStove, 565f, 286f, 148f, 148f);
		
		TextView tvStove = new TextView(mContext);
		tvStove.setText(S.getString(mContext, "common_ui_label_quick_stove"));
		tvStove.setTextColor(Color.WHITE);
		tvStove.setGravity(Gravity.CENTER);
		slLand.addView(tvStove, 565f, 386f, 148f, 30f);
		slLand.setScale_TextSize(tvStove, 20f);
		
		ImageView ivStoveIcon = new ImageView(mContext);
		ivStoveIcon.setBackgroundResource(S.getDrawableId(mContext, "icon_oven"));
		slLand.addView(ivStoveIcon, 595f, 316f, 90f, 66f);
		
		ivLandSetting = new ImageView(mContext);
		ivLandSetting.setBackgroundResource(S.getDrawableId(mContext, "selector_quick_extend"));
		slLand.addView(ivLandSetting, 713f, 286f, 148f, 148f);
		
		TextView tvSetting = new TextView(mContext);
		tvSetting.setText(S.getString(mContext, "common_ui_label_quick_setting"));
		tvSetting.setTextColor(Color.WHITE);
		tvSetting.setGravity(Gravity.CENTER);
		slLand.addView(tvSetting, 713f, 386f, 148f, 30f);
		slLand.setScale_TextSize(tvSetting, 20f);
		
		ImageView ivSettingIcon = new ImageView(mContext);
		ivSettingIcon.setBackgroundResource(S.getDrawableId(mContext, "icon_set"));
		slLand.addView(ivSettingIcon, 743f, 316f, 90f, 66f);
		
		ivLandTalk.setClickable(true);
		ivLandStove.setClickable(true);
		ivLandSetting.setClickable(true);
		
		ivLandTalk.setOnClickListener(onExtendClickListener);
		ivLandStove.setOnClickListener(onExtendClickListener);
		ivLandSetting.setOnClickListener(onExtendClickListener);
	}
	
	/**
	 * Snap margin in pixels: a button dragged within this distance of an edge jumps onto that edge
	 * in optimizePosition.
	 */
	private int DEFAULT_SIDE_PIXEL = 100;

	@SuppressLint("NewApi")
	private void drawPortExtendButton() {
		// Portrait panel on a 720 by 1280 layout, with the same tiles, backdrop and click handling
		// as the landscape one.
		slPort = new ScalableLayout(mContext, 720f, 1280f);
		if (Build.VERSION.SDK_INT > 10) {
			slPort.setMotionEventSplittingEnabled(false);
		}
		
		RelativeLayout rlBack = new RelativeLayout(mContext);
		rlBack.setClickable(true);
		rlBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isExpanded) {
					isExpanded = false;
					flQuickMenu.setVisibility(View.VISIBLE);
					rlExtendButton.setVisibility(View.GONE);
					mQuickMenuHandler.sendEmptyMessage(HANDLER_QUICKMENU_ACTIVATE);
				}
			}
		});
		
		slPort.addView(rlBack, 0f, 0f, 720f, 1280f);
		
		ivPortTalk = new ImageView(mContext);
		ivPortTalk.setBackgroundResource(S.getDrawableId(mContext, "selector_quick_extend"));
		// Tiles sit at x 142, 290 and 438 and y 536, with the same 148-unit size and icon and
		// label offsets as in landscape.
		slPort.addView(ivPortTalk, 142f, 536f, 148f, 148f);
		
		TextView tvTalk = new TextView(mContext);
		tvTalk.setText(S.getString(mContext, "common_ui_label_quick_talk"));
		tvTalk.setTextColor(Color.WHITE);
		tvTalk.setGravity(Gravity.CENTER);
		slPort.addView(tvTalk, 142f, 636f, 148f, 30f);
		slPort.setScale_TextSize(tvTalk, 20f);
		
		ImageView ivTalkIcon = new ImageView(mContext);
		ivTalkIcon.setBackgroundResource(S.getDrawableId(mContext, "icon_talk"));
		slPort.addView(ivTalkIcon, 172f, 566f, 90f, 66f);
		
		ivPortStove = new ImageView(mContext);
		ivPortStove.setBackgroundResource(S.getDrawableId(mContext, "selector_quick_extend"));
		slPort.addView(ivPortStove, 290f, 536f, 148f, 148f);
		
		TextView tvStove = new TextView(mContext);
		tvStove.setText(S.getString(mContext, "common_ui_label_quick_stove"));
		tvStove.setTextColor(Color.WHITE);
		tvStove.setGravity(Gravity.CENTER);
		slPort.addView(tvStove, 290f, 636f, 148f, 30f);
		slPort.setScale_TextSize(tvStove, 20f);
		
		ImageView ivStoveIcon = new ImageView(mContext);
		ivStoveIcon.setBackgroundResource(S.getDrawableId(mContext, "icon_oven"));
		slPort.addView(ivStoveIcon, 320f, 566f, 90f, 66f);
		
		ivPortSetting = new ImageView(mContext);
		ivPortSetting.setBackgroundResource(S.getDrawableId(mContext, "selector_quick_extend"));
		slPort.addView(ivPortSetting, 438f, 536f, 148f, 148f);
		
		TextView tvSetting = new TextView(mContext);
		tvSetting.setText(S.getString(mContext, "common_ui_label_quick_setting"));
		tvSetting.setTextColor(Color.WHITE);
		tvSetting.setGravity(Gravity.CENTER);
		slPort.addView(tvSetting, 438f, 636f, 148f, 30f);
		slPort.setScale_TextSize(tvSetting, 20f);
		
		ImageView ivSettingIcon = new ImageView(mContext);
		ivSettingIcon.setBackgroundResource(S.getDrawableId(mContext, "icon_set"));
		slPort.addView(ivSettingIcon, 468f, 566f, 90f, 66f);
		
		ivPortTalk.setClickable(true);
		ivPortStove.setClickable(true);
		ivPortSetting.setClickable(true);
		
		ivPortTalk.setOnClickListener(onExtendClickListener);
		ivPortStove.setOnClickListener(onExtendClickListener);
		ivPortSetting.setOnClickListener(onExtendClickListener);
	}
	
	/**
	 * Builds every view and both layout params once; the windows themselves are attached only by
	 * displayQuickMenu.
	 */
	private void init() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rlExtendButton = new ExtenQuickLayout(mContext);
		// A key event reported by the panel container collapses it the same way as a tap on the
		// backdrop.
		rlExtendButton.setDispatchKeyEventListener(new ExtenQuickLayout.DispatchKeyEventListener() {
			
			@Override
			public void displayQuickMenuEvent() {
				if (isExpanded) {
					isExpanded = false;
					flQuickMenu.setVisibility(View.VISIBLE);
					rlExtendButton.setVisibility(View.GONE);
					mQuickMenuHandler.sendEmptyMessage(HANDLER_QUICKMENU_ACTIVATE);
				}
			}
		});
		rlExtendButton.setGravity(Gravity.CENTER);
		
		// Inflated with a null parent because the view becomes the root of its own overlay window.
		flQuickMenu = (FrameLayout) inflater.inflate(S.getLayoutId(mContext, "view_quickmenu"), null);

		rlQuickMenuDefault = (RelativeLayout) flQuickMenu.findViewById(S.getIdsId(mContext, "quickmenu_default_area"));
		rlQuickMenuActive = (RelativeLayout) flQuickMenu.findViewById(S.getIdsId(mContext, "quickmenu_active_area"));
		
		ivReceiveIcon = (ImageView) rlQuickMenuActive.findViewById(S.getIdsId(mContext, "receive_icon"));

		rlBadgeArea = (RelativeLayout) flQuickMenu.findViewById(S.getIdsId(mContext, "quickmenu_badge_area"));
		tvBadge = (TextView) rlBadgeArea.findViewById(S.getIdsId(mContext, "quickmenu_badge"));
		
		// Both orientation panels are built up front, so an orientation change only swaps which
		// one is attached.
		drawPortExtendButton();
		drawLandExtendButton();
		rlExtendButton.setVisibility(View.GONE);
		
		// All dragging and tapping on the button go through touchListener.
		flQuickMenu.setOnTouchListener(touchListener);

		if (Build.VERSION.SDK_INT >= 23) {	// marsh
			// From Oreo (26) on, app overlays must use TYPE_APPLICATION_OVERLAY; a toast window is refused.
			int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_TOAST;
			// FLAG_NOT_FOCUSABLE keeps key input with the app beneath the 40 dp button; the
			// full-screen panel uses FLAG_NOT_TOUCH_MODAL. API 23 to 25 use a toast window type
			// and older releases use TYPE_PHONE.
			lpParams = new WindowManager.LayoutParams(PhoneUtils.getDpToPixel(mContext, 40), PhoneUtils.getDpToPixel(mContext, 40), type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			lpParamsExtend = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,PixelFormat.TRANSLUCENT);
		} else {
			lpParams = new WindowManager.LayoutParams(PhoneUtils.getDpToPixel(mContext, 40), PhoneUtils.getDpToPixel(mContext, 40), WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			lpParamsExtend = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE,WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,PixelFormat.TRANSLUCENT);
		}
		
		// With TOP|LEFT gravity, lpParams.x and y are pixel offsets from the top-left corner, the
		// values that drag and storage work with.
		lpParams.gravity = Gravity.TOP | Gravity.LEFT;
		
		// The panel window is full-screen, so its gravity only matters for centring content.
		lpParamsExtend.gravity = Gravity.CENTER;

		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

		// Messenger listen.
		if (StoveConfig.STOVE_FLAG_MESSENGER_USE) {
			// The messenger service starts with the member number, access token and online
			// settings as JSON, and messengerListener is registered to drive the badge and alerts.
			MessengerSDK.getInstance().startMessengerService(mContext, String.valueOf(Stove.getMemberNo()),
					Stove.getAccessToken(mContext), StoveGson.gson.toJson(OnlineSetting.getInstance().getSettingInfo()));
			MessengerSDK.getInstance().setOnMessengerListener(mContext, messengerListener);
		}

		// Loads any position saved for the orientation at construction time.
		setQuickMenuPosition();
	}
	
	private void setQuickMenuPosition() {
		StoveLogger.d(TAG, "setQuickMenuPosition");

		StoveLogger.d(TAG, "isLandscape : " + isLandscape());
		// Each orientation keeps its own stored position, written by the save paths with keys
		// position_x and position_y.
		String position = StoveShare.getQuickMenuPosition(mContext, isLandscape());
		// With nothing stored, or JSON that fails to parse, lpParams keeps its current x and y.
		if (!StoveUtils.isNull(position)) {
			try {
				JSONObject jsO = new JSONObject(position);
				int x = jsO.getInt("position_x");
				int y = jsO.getInt("position_y");
				
				lpParams.x = x;
				lpParams.y = y;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Clamps the dragged position using bounds from setMaxPosition. With a 1080 px wide screen and
	 * a 120 px button, MAX_X is 860; x = 900 becomes 960, flush with the right edge, x = 50
	 * becomes 0, and values between 100 and 860 stay as they are.
	 */
	private void optimizePosition() {
		if (lpParams.x > MAX_X) {
			lpParams.x = MAX_X + DEFAULT_SIDE_PIXEL;
		}
		
		if (lpParams.y > MAX_Y) {
			lpParams.y = MAX_Y + DEFAULT_SIDE_PIXEL;
		}
		
		if (lpParams.x < DEFAULT_SIDE_PIXEL) {
			lpParams.x = 0;
		}
		
		if (lpParams.y < DEFAULT_SIDE_PIXEL) {
			lpParams.y = 0;
		}
	}
	
	/**
	 * Needs flQuickMenu to be laid out, so touchListener calls it on the first touch after the
	 * window is shown rather than at construction.
	 */
	private void setMaxPosition() {
		DisplayMetrics metrics = new DisplayMetrics();
		
		mWindowManager.getDefaultDisplay().getMetrics(metrics);
		
		// Screen size minus button size minus the snap margin, so MAX_X + DEFAULT_SIDE_PIXEL is
		// exactly the position flush with the right or bottom edge.
		MAX_X = metrics.widthPixels - flQuickMenu.getWidth() - DEFAULT_SIDE_PIXEL;
		MAX_Y = metrics.heightPixels - flQuickMenu.getHeight() - DEFAULT_SIDE_PIXEL;
		
		// The detector is created here, so setMaxPosition must run before the touch listener feeds
		// it any event.
		mGestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				StoveLogger.e(TAG, "onSingleTapUp");

				// A tap while the flip for a received message is running opens that conversation;
				// any other tap expands the panel.
				if (isAnimate && recentMessage != null) {

					if (StoveConfig.STOVE_FLAG_MESSENGER_USE) {
						// Removal runs while the show flag is still true, because removeQuickMenu
						// does nothing once the flag is false.
						StoveQuickButton.this.removeQuickMenu();
						rlQuickMenuDefault.clearAnimation();
						rlQuickMenuActive.clearAnimation();

						// Clearing the flag stops displayQuickMenu from bringing the button back
						// until the messenger window reports close or back.
						StoveShare.setQuickMenuShowFlag(mContext, false);
						MessengerSDK.getInstance().openQuickMessengerRoomWindow(mContext, recentMessage,
								new ViewCloseListener() {
									@Override
									public void onClose(View view) {
										StoveShare.setQuickMenuShowFlag(mContext, true);
										StoveQuickButton.this.displayQuickMenu();

										if (StoveConfig.STOVE_FLAG_MESSENGER_USE) {
											MessengerSDK.getInstance().refreshUnreadCount(mContext);
										}
									}

									@Override
									public void onBack(View view) {
										StoveShare.setQuickMenuShowFlag(mContext, true);
									}
								});
					}
				} else {
					// Expanding swaps visibility between the two windows, which are already
					// attached, and does not touch lpParams.
					if (!isExpanded) {
						AnalysisWrapper.getInstance().send(
								mContext,
								AnalysisWrapper.FunnalCode.Main.code("09", "01"),
								AnalysisWrapper.ResultCode.Success);
						
						isExpanded = true;
						flQuickMenu.setVisibility(View.GONE);
						rlExtendButton.setVisibility(View.VISIBLE);
					}
				}
				return super.onSingleTapUp(e);
			}
		});
	}
	
	/**
	 * Saves the position under the current orientation and detaches both windows; it does nothing
	 * unless the show flag is set, both windows are attached and the messenger is not running.
	 */
	public void removeQuickMenu() {
		StoveLogger.d(TAG, "removeQuickMenu() isAdded : " + isAdded);

		if (StoveShare.getQuickMenuShowFlag(mContext)) {

			StoveLogger.d(TAG, "isWorkingWithMessenger : " + isWorkingWithMessenger);
			if (isAdded && !isWorkingWithMessenger) {
				isAdded = false;

				JSONObject jsO = new JSONObject();
				try {
					jsO.put("position_x", lpParams.x);
					jsO.put("position_y", lpParams.y);

					StoveLogger.d(TAG, "position X : " + lpParams.x);
					StoveLogger.d(TAG, "position Y : " + lpParams.y);
				} catch (JSONException e) {
					StoveLogger.e(TAG, e.toString());
				}

				// The save runs before removal so displayQuickMenu can restore the same spot in
				// this orientation.
				StoveShare.setQuickMenuPosition(mContext, jsO.toString(), isLandscape());
				mWindowManager.removeView(flQuickMenu);
				mWindowManager.removeView(rlExtendButton);
			}
		}
	}
	
	/**
	 * Attaches the button and panel windows under the same guards as removeQuickMenu, reversed,
	 * then brightens the button and sends an analytics event.
	 */
	public void displayQuickMenu() {
		StoveLogger.d(TAG, "displayQuickMenu() isAdded : " + isAdded);
		if (StoveShare.getQuickMenuShowFlag(mContext)) {
			StoveLogger.d(TAG, "isWorkingWithMessenger : " + isWorkingWithMessenger);

			if (!isAdded && !isWorkingWithMessenger) {
				isAdded = true;

				// The saved spot for the current orientation is reloaded, and MAX_X is reset so
				// the next touch recomputes bounds for the current screen.
				setQuickMenuPosition();
				MAX_X = -1;

				// Both panels are removed before one is added, so the container holds only the one
				// for the current orientation.
				if (isLandscape()) {
					rlExtendButton.removeView(slPort);
					rlExtendButton.removeView(slLand);
					rlExtendButton.addView(slLand);
				} else {
					rlExtendButton.removeView(slLand);
					rlExtendButton.removeView(slPort);
					rlExtendButton.addView(slPort);
				}
				
				// A panel left expanded when the windows were removed is collapsed, so the button
				// shows first.
				if (isExpanded) {
					isExpanded = false;
					flQuickMenu.setVisibility(View.VISIBLE);
					rlExtendButton.setVisibility(View.GONE);
					mQuickMenuHandler.sendEmptyMessage(HANDLER_QUICKMENU_ACTIVATE);
				}

				// The button window is added before the full-screen panel, which stays GONE until
				// a tap.
				mWindowManager.addView(flQuickMenu, lpParams);
				mWindowManager.addView(rlExtendButton, lpParamsExtend);
				mQuickMenuHandler.sendEmptyMessage(HANDLER_QUICKMENU_ACTIVATE);

				AnalysisWrapper.getInstance().send(
						mContext,
						AnalysisWrapper.FunnalCode.Main.code("09", "00"),
						AnalysisWrapper.ResultCode.Success);
			}
		}
	}

	/**
	 * Compares pixel width and height of the default display; a square screen counts as portrait.
	 */
	private boolean isLandscape() {
		DisplayMetrics metrics = new DisplayMetrics();

		mWindowManager.getDefaultDisplay().getMetrics(metrics);

		return metrics.widthPixels > metrics.heightPixels;
	}
	
	/**
	 * Meant to run after the orientation changed: the current lpParams still belong to the old
	 * orientation, so they are saved under !isLandscape() before the new orientation's stored spot
	 * is loaded.
	 */
	public void setChangedOrientationInfo() {
		if (isAdded) {
			JSONObject jsO = new JSONObject();
			try {
				jsO.put("position_x", lpParams.x);
				jsO.put("position_y", lpParams.y);

				StoveLogger.d(TAG, "position X : " + lpParams.x);
				StoveLogger.d(TAG, "position Y : " + lpParams.y);
			} catch (JSONException e) {
				StoveLogger.e(TAG, e.toString());
			}

			StoveShare.setQuickMenuPosition(mContext, jsO.toString(), !isLandscape());
			setQuickMenuPosition();

			MAX_X = -1;
			// Only an attached window can be relaid out; when detached, the new position is used
			// at the next displayQuickMenu.
			mWindowManager.updateViewLayout(flQuickMenu, lpParams);
		} else {
			setQuickMenuPosition();
			MAX_X = -1;
		}
	
		// The panel is swapped whether or not the windows are attached.
		if (isLandscape()) {
			rlExtendButton.removeView(slPort);
			rlExtendButton.removeView(slLand);
			rlExtendButton.addView(slLand);
		} else {
			rlExtendButton.removeView(slLand);
			rlExtendButton.removeView(slPort);
			rlExtendButton.addView(slPort);
		}
	}

	/**
	 * Stores the current position under the current orientation without touching the windows.
	 */
	public void saveCurrentQuickMenuPosition() {
		StoveLogger.d(TAG, "saveCurrentQuickMenuPosition");

		JSONObject jsO = new JSONObject();
		try {
			jsO.put("position_x", lpParams.x);
			jsO.put("position_y", lpParams.y);
		} catch (JSONException e) {
			StoveLogger.e(TAG, e.toString());
		}

		StoveShare.setQuickMenuPosition(mContext, jsO.toString(), isLandscape());
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Unregisters the messenger listener and clears the shared instance and the Context.
	 */
	public void destroy() {
		// free current instance.
		instance = null;
		if (StoveConfig.STOVE_FLAG_MESSENGER_USE) {
			MessengerSDK.getInstance().setOnMessengerListener(null, null);
		}
		mContext = null;
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// 
	// Listener objects
	//
	///////////////////////////////////////////////////////////////////////////////////
	private StoveSingleClickListener onExtendClickListener = new StoveSingleClickListener() {
		@Override
		public void onSingleClick(View v) {
			// Each action is matched by view identity, so portrait and landscape tiles share one
			// listener.
			if (v == ivPortTalk || v == ivLandTalk) {
				AnalysisWrapper.getInstance().send(
						mContext,
						AnalysisWrapper.FunnalCode.Main.code("09", "02"),
						AnalysisWrapper.ResultCode.Success);
				
				// As in the tap path, removal happens before the show flag is cleared, since
				// removeQuickMenu checks that flag.
				removeQuickMenu();
				
				StoveShare.setQuickMenuShowFlag(mContext, false);

				if (StoveConfig.STOVE_FLAG_MESSENGER_USE) {
					MessengerSDK.getInstance().openMessengerMainWindow(mContext, false, TabState.Friend,
							new ViewCloseListener() {
								@Override
								public void onClose(View view) {
									StoveShare.setQuickMenuShowFlag(mContext, true);
									StoveQuickButton.this.displayQuickMenu();

									if (StoveConfig.STOVE_FLAG_MESSENGER_USE) {
										MessengerSDK.getInstance().refreshUnreadCount(mContext);
									}
								}

								@Override
								public void onBack(View view) {
									StoveShare.setQuickMenuShowFlag(mContext, true);
								}
							});
				}
			} else if (v == ivPortStove || v == ivLandStove) {
				AnalysisWrapper.getInstance().send(
						mContext,
						AnalysisWrapper.FunnalCode.Main.code("09", "10"),
						AnalysisWrapper.ResultCode.Success);
				
				// The stove and setting tiles leave the windows in place and hand an action string
				// to StoveCore.
				StoveCore.displayPalmpleUI(mContext, "MyRing", "com.palmple.action.MYRING", "");
			} else if (v == ivPortSetting || v == ivLandSetting) {
				StoveCore.displayPalmpleUI(mContext, "Setting", "com.palmple.action.SETTING", "");
			}
		}
	};

	/**
	 * Touch listener
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			// Every touch brightens the button, so a touch on a dimmed button restores full alpha.
			mQuickMenuHandler.sendEmptyMessage(HANDLER_QUICKMENU_ACTIVATE);

			// The first touch after display computes the drag bounds and creates mGestureDetector,
			// which the next line needs.
			if (MAX_X == -1) {
				setMaxPosition();
			}

			// The detector sees every event before drag handling, so a press and release without a
			// drag reaches onSingleTapUp.
			mGestureDetector.onTouchEvent(event);

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					START_X = event.getRawX();
					START_Y = event.getRawY();

					PREV_X = lpParams.x;
					PREV_Y = lpParams.y;
					break;

				case MotionEvent.ACTION_MOVE:
					if (!isExpanded) {
						// The new position is the start position plus the finger's raw movement;
						// with PREV_X 200, a down at rawX 300 and a move to 350, lpParams.x
						// becomes 250 before clamping.
						int x = (int) (event.getRawX() - START_X);
						int y = (int) (event.getRawY() - START_Y);
						
						lpParams.x = PREV_X + x;
						lpParams.y = PREV_Y + y;
						
						optimizePosition();
	
						mWindowManager.updateViewLayout(flQuickMenu, lpParams);
					}
					break;
			}

			// Returning true consumes ACTION_DOWN, which is required for the window to receive the
			// MOVE and UP events that follow.
			return true;
		}
	};
	
	private MessengerListener messengerListener = new MessengerListener() {

		@Override
		public void updateUnreadCount(int count) {
			StoveLogger.e(TAG, "updateUnreadCount : " + count);

			// The count goes through the handler so the badge views change on its thread.
			Message msg = mQuickMenuHandler.obtainMessage();
			msg.what = HANDLER_QUICKMENU_CHANGE_BADGE_COUNT;
			msg.arg1 = count;

			mQuickMenuHandler.sendMessage(msg);
		}

		@Override
		public void onAlert(MessageAlert messageAlert) {
			// Gift alerts are dropped, message alerts animate the button, help messages are
			// forwarded, and other alert types are ignored.
			if (messageAlert.getAlertType() == MessageAlertType.gift) {
				// Gift alerts are not shown by the quick menu.
			} else if (messageAlert.getAlertType() == MessageAlertType.message) {
				StoveLogger.e(TAG, "onAlert() Received Message. profileUrl : " + messageAlert.getFromRosterModel().getProfileUrl());

				// Messages that arrive while a flip is running are dropped and do not replace
				// recentMessage.
				if (!isAnimate) {
					Message msg = mQuickMenuHandler.obtainMessage();
					msg.what = HANDLER_RECEIVED_MESSAGE;
					// An empty profile URL falls back to a bundled drawable id, which the handler
					// loads as an Integer instead of a String.
					if (StoveUtils.isNull(messageAlert.getFromRosterModel().getProfileUrl())) {
						msg.arg1 = RECEIVE_IMAGE_DEFAULT;
						msg.obj = S.getDrawableId(mContext, "home_pic_blank");
					} else {
						msg.arg1 = RECEIVE_IMAGE;
						msg.obj = messageAlert.getFromRosterModel().getProfileUrl();
					}

					// Set before the message is sent, so a tap during the flip already sees this
					// alert.
					recentMessage = messageAlert;
					mQuickMenuHandler.sendMessage(msg);
				}
			} else if (messageAlert.getAlertType() == MessageAlertType.helpMessage) {
				// Help messages are passed to StoveNotifier and do not change the button.
				StoveNotifier.notifyHelpMessage(messageAlert.getHelpResponse());
			}
		}
	};
}
