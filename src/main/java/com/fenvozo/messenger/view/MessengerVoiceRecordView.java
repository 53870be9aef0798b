/*
 * A voice-recording panel driven by press-and-drag gestures. onInterceptTouchEvent watches touches
 * without consuming them: a press inside the record button starts recording, dragging above the
 * button's top edge switches to a discard state and back, and lifting the finger sends or cancels
 * depending on which side of that edge it is. Every state change is posted as a message to one
 * Handler, which updates the widgets, drives VoiceRecordManager, runs a half-second timer for the
 * progress wheel and clock, and notifies the listeners. Show and hide run animations whose
 * listeners reset the widgets and report closing, and two flags block touches while an animation
 * or a send/cancel is in progress.
 */
package com.fenvozo.messenger.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvozo.messenger.listener.ViewCloseListener;
import com.fenvozo.messenger.manager.VoiceRecordManager;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.util.PhoneUtils;
import com.fenvozo.messenger.view.custom.ProgressWheel;

@SuppressLint("NewApi")
public class MessengerVoiceRecordView extends RelativeLayout {
    private static final String TAG = "MessengerVoiceRecordView";
    /**
     * Message codes for voiceRecordHandler. Touch handling, recorder callbacks and animation ends
     * all post one of these instead of changing views directly, so every UI change runs in
     * handleMessage on the looper of the thread that built the view.
     */
    private static final int MSG_WHAT_VOICE_RECORD_START = 101;
    private static final int MSG_WHAT_VOICE_RECORD_STOP_AND_SEND = 102;
    private static final int MSG_WHAT_VOICE_RECORD_CANCEL = 103;
    private static final int MSG_WHAT_VOICE_RECORD_PROGRESS_INCREMENT = 104;
    private static final int MSG_WHAT_VOICE_RECORD_POSTION_OUT = 105;
    private static final int MSG_WHAT_VOICE_RECORD_POSTION_IN = 106;
    private static final int MSG_WHAT_FLIP = 107;

    private RelativeLayout rlClose;
    private RelativeLayout rlVoiceRecordStartBtn;
    private ProgressWheel recordProgressWheel;
    private TextView tvTime;
    private TextView tvRecordBtnText;
    private TextView tvMsgAlert;
    private ImageView ivTrash;
    private ImageView ivRecordState;
    /**
     * Both params carry the same rules. The static icon uses recordStateLayoutParam and the frame
     * animation uses recordStateAniLayoutParam, and they are swapped onto ivRecordState as the
     * state changes.
     */
    private RelativeLayout.LayoutParams recordStateLayoutParam;
    private RelativeLayout.LayoutParams recordStateAniLayoutParam;
    private RelativeLayout rlCircleParent;

    /**
     * Hit area of the record button in this view's coordinates. It stays null until the first
     * intercepted touch, and it is reset to null on a configuration change so it is rebuilt from
     * the new layout.
     */
    private Rect recordBtnRect;

    /**
     * When true, alert text goes to voiceSendListener.msgAlert instead of tvMsgAlert.
     */
    private boolean isWidgetMode;
    /**
     * True from a press inside the button until the finger lifts; only then do MOVE and UP events
     * change state.
     */
    private boolean isRecording = false;
    /**
     * True while the finger is at or below the button's top edge. It decides whether a progress
     * tick shows the clock or hides it.
     */
    private boolean progressIn = false;
    /**
     * progressValue grows by progressIncrementValue on every tick, and progressTime counts elapsed
     * milliseconds in 500 ms steps.
     */
    private float progressValue = 0;
    private long progressTime = 0;
    private float progressIncrementValue = 1;

    private Animation visibleAni;
    private Animation hiddenAni;
    private Animation flipInAni;
    private Animation flipOutAni;

    /**
     * Top edge of the record button. Touch Y values smaller than this, meaning higher on screen,
     * count as outside the send zone.
     */
    private int recordBtnY;

    /**
     * isAniRunning is set when a show or hide animation starts and cleared by its end listener.
     * isProcessing is set on send or cancel and cleared by show(). Either flag makes
     * onInterceptTouchEvent ignore touches.
     */
    private boolean isAniRunning = false;
    private boolean isProcessing = false;

    private VoiceSendListener voiceSendListener;
    private ViewCloseListener viewCloseListener;

    public MessengerVoiceRecordView(Context context) {
        super(context);
        init();
    }

    public MessengerVoiceRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessengerVoiceRecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates the layout, styles the progress wheel, prepares the icon params and sizes the wheel
     * from the device's short side. For example, a short side of 1080 px gives a frameHeight of
     * 961.2 and a square wheel of (int)(961.2 / 2.5) = 384 px.
     */
    private void init() {
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Lets children draw beyond their own bounds instead of being clipped.
        this.setClipChildren(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout, ids, strings and animations are looked up by name through P at runtime.
        layoutInflater.inflate(P.getLayoutId(getContext(), "mview_voice_record"), this);

        rlVoiceRecordStartBtn = (RelativeLayout) findViewById(P.getIdsId(getContext(), "rl_btn_voice_record"));
        recordProgressWheel = (ProgressWheel) findViewById(P.getIdsId(getContext(), "pw_record"));
        recordProgressWheel.setBarLength(PhoneUtils.getDpToPixel(getContext(), 60));
        recordProgressWheel.setBarWidth(PhoneUtils.getDpToPixel(getContext(), 5));
        recordProgressWheel.setCircleColor(Color.parseColor("#88000000"));
        recordProgressWheel.setRimColor(Color.parseColor("#33ffffff"));
        recordProgressWheel.setRimWidth(PhoneUtils.getDpToPixel(getContext(), 5));

        tvTime = (TextView) findViewById(P.getIdsId(getContext(), "tv_rec_time"));
        tvRecordBtnText = (TextView) findViewById(P.getIdsId(getContext(), "tv_record_btn"));
        tvMsgAlert = (TextView) findViewById(P.getIdsId(getContext(), "tv_msg_alert"));
        ivTrash = (ImageView) findViewById(P.getIdsId(getContext(), "iv_trash"));
        ivRecordState = (ImageView) findViewById(P.getIdsId(getContext(), "iv_record_state"));

        rlClose = (RelativeLayout) findViewById(P.getIdsId(getContext(), "rl_voice_close"));
        // The close button stays hidden unless setWidgetMode(true) shows it; clicking it calls
        // hide().
        rlClose.setVisibility(View.GONE);
        rlClose.setOnClickListener(onClickListener);

        rlCircleParent = (RelativeLayout) findViewById(P.getIdsId(getContext(), "circle"));

        // Centers the icon horizontally and aligns its bottom with tv_rec_time's bottom, raised by
        // 20 dp.
        recordStateLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        recordStateLayoutParam.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
        recordStateLayoutParam.addRule(ALIGN_BOTTOM, P.getIdsId(getContext(), "tv_rec_time"));
        recordStateLayoutParam.bottomMargin = PhoneUtils.getDpToPixel(getContext(), 20);

        recordStateAniLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        recordStateAniLayoutParam.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
        recordStateAniLayoutParam.addRule(ALIGN_BOTTOM, P.getIdsId(getContext(), "tv_rec_time"));
        recordStateAniLayoutParam.bottomMargin = PhoneUtils.getDpToPixel(getContext(), 20);

        int shortSize = PhoneUtils.getDeviceShortSize(getContext());

        float frameHeight = shortSize / 100.0f * 89.0f;

        int width = (int) (frameHeight / 2.5);
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) recordProgressWheel.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width;

        recordProgressWheel.setLayoutParams(layoutParams);

        // Loads the default show and hide animations, which setWidgetMode(true) replaces.
        initAnimation();
    }

    /**
     * In widget mode, swaps in the side-slide animations and shrinks the wheel, clock, button and
     * trash icon. For a 1080 px short side: 1080 / 100 * 60 = 648, then 648 / 2.3 gives a 281 px
     * wheel. Passing false only records the flag, and the layout and animations from init stay in
     * place.
     */
    public void setWidgetMode(boolean isWigetMode) {
        this.isWidgetMode = isWigetMode;
        if (isWigetMode) {
            visibleAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "slide_left_in_full"));
            hiddenAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "slide_left_out_full"));
            visibleAni.setAnimationListener(showAnimationListener);
            hiddenAni.setAnimationListener(hideAnimationListener);

            int shortSize = PhoneUtils.getDeviceShortSize(getContext());

            float frameHeight = shortSize / 100.0f * 60.0f;

            int width = (int) (frameHeight / 2.3);
            RelativeLayout.LayoutParams layoutParams = (LayoutParams) recordProgressWheel.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = width;
            recordProgressWheel.setLayoutParams(layoutParams);

            tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, PhoneUtils.getDpToPixel(getContext(), 10));

            RelativeLayout.LayoutParams recordBtnLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, PhoneUtils.getDpToPixel(getContext(), 32));
            int margin = PhoneUtils.getDpToPixel(getContext(), 10);
            recordBtnLayoutParams.setMargins(margin, margin, margin, margin);
            recordBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rlVoiceRecordStartBtn.setLayoutParams(recordBtnLayoutParams);

            RelativeLayout.LayoutParams trashLayoutParams = new LayoutParams(PhoneUtils.getDpToPixel(getContext(), 40), PhoneUtils.getDpToPixel(getContext(), 40));
            trashLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            ivTrash.setLayoutParams(trashLayoutParams);

            rlClose.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While a show or hide animation is running, the call is dropped. isProcessing is cleared here
     * so gestures are accepted again once the show animation ends, and showAnimationListener
     * resets the widgets when the animation starts.
     */
    public void show() {
        if (visibleAni != null) {
            if (!isAniRunning) {
                isAniRunning = true;
                isProcessing = false;
                clearAnimation();
                startAnimation(visibleAni);
            }
        } else {
            setVisibility(View.VISIBLE);
            isProcessing = false;
        }
    }

    /**
     * With an animation, the visibility change and the onClose call happen in
     * hideAnimationListener after it ends. A call made while another animation runs is dropped.
     */
    public void hide() {
        if (hiddenAni != null) {
            if (!isAniRunning) {
                isAniRunning = true;
                clearAnimation();
                startAnimation(hiddenAni);
            }
        } else {
            setVisibility(View.INVISIBLE);
            if (viewCloseListener != null)
                viewCloseListener.onClose(this);
        }
    }

    /**
     * After hide() the view is INVISIBLE rather than GONE, and that still counts as not shown.
     */
    public boolean isShow() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Cancel starts flipInAni on the circle. Its end posts MSG_WHAT_FLIP, which resets the widgets
     * behind the flip and then plays flipOutAni, whose end clears the circle's animation.
     */
    private void initAnimation() {
        flipInAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "flip_in"));
        flipInAni.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The reset runs as a handler message, like every other state change.
                voiceRecordHandler.sendEmptyMessage(MSG_WHAT_FLIP);
            }
        });
        flipOutAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "flip_out"));
        flipOutAni.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rlCircleParent.clearAnimation();
            }
        });
        // These become the show and hide animations unless widget mode replaces them.
        visibleAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "layout_up_animation"));
        hiddenAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "layout_down_animation"));
        visibleAni.setAnimationListener(showAnimationListener);
        hiddenAni.setAnimationListener(hideAnimationListener);
    }

    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == rlClose) {
                hide();
            }
        }
    };

    /**
     * Returning false from the callback lets the Handler's own handleMessage run afterwards too.
     */
    private Handler voiceRecordHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_VOICE_RECORD_START:
                    // The press started inside the button, so the finger begins in the send zone.
                    progressIn = true;

                    ivRecordState.setVisibility(View.VISIBLE);
                    // The recording icon is an AnimationDrawable background, and it has to be
                    // started explicitly after it is set.
                    ivRecordState.setBackgroundResource(P.getAnimId(getContext(), "anim_recording"));
                    ivRecordState.setLayoutParams(recordStateAniLayoutParam);
                    AnimationDrawable frameAnimation = (AnimationDrawable) ivRecordState.getBackground();
                    frameAnimation.start();

                    rlVoiceRecordStartBtn.setBackgroundColor(Color.parseColor("#97D300"));

                    recordProgressWheel.spin();
                    recordProgressWheel.setText(P.getString(getContext(), "quickvoice_ui_button_loading"));

                    // The recorder reports through recordInfoListener, which can post a cancel.
                    VoiceRecordManager.getInstance().startVoiceRecord(getContext(), recordInfoListener);

                    // Both counters start from zero on each recording, so the clock shows 0:00 and
                    // the wheel starts empty.
                    progressTime = 0;
                    progressValue = 0;

                    if (!isWidgetMode) {
                        tvMsgAlert.setVisibility(View.VISIBLE);
                        tvMsgAlert.setText(P.getString(getContext(), "quickvoice_ui_label_cancel"));
                    } else {
                        if (voiceSendListener != null)
                            voiceSendListener.msgAlert(P.getString(getContext(), "quickvoice_ui_label_cancel"), View.VISIBLE);
                    }

                    recordProgressWheel.stopSpinning();

                    tvTime.setVisibility(View.VISIBLE);
                    tvTime.setText("0:00");
                    tvRecordBtnText.setText(P.getString(getContext(), "quickvoice_ui_button_recoding"));
                    tvRecordBtnText.setTextColor(Color.WHITE);

                    // The first tick comes 500 ms later. Each tick reschedules itself, so the loop
                    // runs until STOP_AND_SEND or CANCEL removes the pending tick.
                    voiceRecordHandler.sendEmptyMessageDelayed(MSG_WHAT_VOICE_RECORD_PROGRESS_INCREMENT, 500);
                    break;
                case MSG_WHAT_VOICE_RECORD_STOP_AND_SEND:
                    // Pending ticks are removed first so nothing updates the clock during the hide
                    // animation. Then the recorder stops, and only after that is the listener told
                    // to send.
                    voiceRecordHandler.removeMessages(MSG_WHAT_VOICE_RECORD_PROGRESS_INCREMENT);
                    hide();
                    VoiceRecordManager.getInstance().stopVoiceRecord();
                    if (voiceSendListener != null)
                        voiceSendListener.sendVoice();
                    break;
                case MSG_WHAT_VOICE_RECORD_CANCEL:
                    // The panel stays open. The flip covers the reset, which happens in
                    // MSG_WHAT_FLIP once flipInAni ends, while the timer and recorder stop right
                    // away.
                    rlCircleParent.startAnimation(flipInAni);

                    voiceRecordHandler.removeMessages(MSG_WHAT_VOICE_RECORD_PROGRESS_INCREMENT);
                    VoiceRecordManager.getInstance().stopVoiceRecord();
                    break;
                // Puts the widgets in the same idle state that showAnimationListener sets when the
                // panel appears.
                case MSG_WHAT_FLIP:
                    ivRecordState.setVisibility(View.VISIBLE);
                    ivRecordState.setBackgroundResource(P.getDrawableId(getContext(), "navi_def"));
                    ivRecordState.setLayoutParams(recordStateLayoutParam);
                    rlVoiceRecordStartBtn.setBackgroundColor(Color.parseColor("#4B5662"));

                    tvTime.setVisibility(View.VISIBLE);
                    tvTime.setText("0:00");
                    ivTrash.setVisibility(View.GONE);

                    recordProgressWheel.stopSpinning();

                    if (!isWidgetMode) {
                        tvMsgAlert.setVisibility(View.GONE);
                    } else {
                        if (voiceSendListener != null)
                            voiceSendListener.msgAlert(null, View.GONE);
                    }
                    tvRecordBtnText.setText(P.getString(getContext(), "quickvoice_ui_button_start"));
                    tvRecordBtnText.setTextColor(Color.WHITE);

                    rlCircleParent.startAnimation(flipOutAni);
                    break;
                // The finger moved above the button: the clock and recording icon give way to the
                // trash icon, the colors switch, and the button text or listener alert changes.
                // This runs on every MOVE above the edge, so every step sets a fixed value.
                case MSG_WHAT_VOICE_RECORD_POSTION_OUT:
                    progressIn = false;

                    tvTime.setVisibility(View.GONE);

                    ivRecordState.setVisibility(View.GONE);
                    ivTrash.setVisibility(View.VISIBLE);

                    recordProgressWheel.setBarColor(Color.parseColor("#96A2A2"));
                    rlVoiceRecordStartBtn.setBackgroundColor(Color.parseColor("#ED2725"));

                    if (!isWidgetMode) {
                        tvMsgAlert.setVisibility(View.GONE);
                        tvRecordBtnText.setText(P.getString(getContext(), "quickvoice_ui_button_send"));
                    } else {
                        if (voiceSendListener != null)
                            voiceSendListener.msgAlert(P.getString(getContext(), "quickvoice_ui_button_send"), View.VISIBLE);
                    }
                    break;
                // The finger returned to the send zone: the recording widgets come back and the
                // clock is redrawn at once from progressTime. For example, 75500 ms gives min = 1
                // and ss = 15500 / 1000 = 15, shown as "1:15".
                case MSG_WHAT_VOICE_RECORD_POSTION_IN:
                    progressIn = true;

                    tvTime.setVisibility(View.VISIBLE);
                    ivRecordState.setVisibility(View.VISIBLE);
                    ivTrash.setVisibility(View.GONE);

                    recordProgressWheel.setBarColor(Color.parseColor("#0094FF"));
                    rlVoiceRecordStartBtn.setBackgroundColor(Color.parseColor("#97D300"));

                    int min = (int) (progressTime / (60 * 1000));
                    int ss = (int) (progressTime % (60 * 1000) / 1000);
                    tvTime.setText(String.format("%d:%02d", min, ss));

                    if (!isWidgetMode) {
                        tvMsgAlert.setVisibility(View.VISIBLE);
                        tvRecordBtnText.setText(P.getString(getContext(), "quickvoice_ui_button_recoding"));
                    } else {
                        if (voiceSendListener != null)
                            voiceSendListener.msgAlert(P.getString(getContext(), "quickvoice_ui_label_cancel"), View.VISIBLE);
                    }
                    break;
                case MSG_WHAT_VOICE_RECORD_PROGRESS_INCREMENT:
                    // Each tick adds 1 to the wheel and 500 ms to the clock. After 10 s that is 20
                    // ticks, so the progress is 20 and the clock reads "0:10". The clock is hidden
                    // while the finger is out of the send zone, but the count keeps going.
                    progressValue += progressIncrementValue;
                    progressTime += 500;

                    if (progressIn) {
                        int minutes = (int) (progressTime / (60 * 1000));
                        int seconds = (int) (progressTime % (60 * 1000) / 1000);
                        tvTime.setVisibility(View.VISIBLE);
                        tvTime.setText(String.format("%d:%02d", minutes, seconds));
                    } else {
                        tvTime.setVisibility(View.GONE);
                    }
                    recordProgressWheel.setProgress((int) progressValue);

                    voiceRecordHandler.sendEmptyMessageDelayed(MSG_WHAT_VOICE_RECORD_PROGRESS_INCREMENT, 500);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * The event is logged, and any info code other than 806 posts a cancel. isRecording is left as
     * it is, so a later UP still runs its send or cancel branch.
     */
    private MediaRecorder.OnInfoListener recordInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            Logger.e(TAG, "Record onInfo : " + what + " / extra : " + extra);
            if (what != 806) {
                voiceRecordHandler.sendEmptyMessage(MSG_WHAT_VOICE_RECORD_CANCEL);
            }
        }
    };

    private Animation.AnimationListener showAnimationListener = new Animation.AnimationListener() {

        // The widgets are reset to idle and the view is made visible as soon as the animation
        // starts, so the animation is actually seen.
        @Override
        public void onAnimationStart(Animation animation) {
            ivRecordState.setVisibility(View.VISIBLE);
            ivRecordState.setBackgroundResource(P.getDrawableId(getContext(), "navi_def"));
            ivRecordState.setLayoutParams(recordStateLayoutParam);
            rlVoiceRecordStartBtn.setBackgroundColor(Color.parseColor("#4B5662"));

            recordProgressWheel.stopSpinning();
            ivTrash.setVisibility(View.GONE);
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText("0:00");
            if (!isWidgetMode) {
                tvMsgAlert.setVisibility(View.GONE);
            } else if (voiceSendListener != null) {
                voiceSendListener.msgAlert(null, View.GONE);
            }
            tvRecordBtnText.setText(P.getString(getContext(), "quickvoice_ui_button_start"));
            tvRecordBtnText.setTextColor(Color.WHITE);
            setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Touch handling resumes once the show animation finishes.
            isAniRunning = false;
        }
    };

    private Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The animation is cleared after the view turns INVISIBLE so the end transform doesn't
            // carry over into the next show. Then the close listener is told.
            isAniRunning = false;
            setVisibility(View.INVISIBLE);
            clearAnimation();

            if (viewCloseListener != null)
                viewCloseListener.onClose(MessengerVoiceRecordView.this);
        }
    };

    @Override
    public void dispatchConfigurationChanged(Configuration newConfig) {
        super.dispatchConfigurationChanged(newConfig);
        // Rotation moves the button, so its cached bounds are dropped and rebuilt on the next
        // touch.
        recordBtnRect = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isProcessing || isAniRunning) {
            return false;
        }

        // Update record button bounds for device orientation changes
        if (recordBtnRect == null || recordBtnRect.width() == 0) {
            recordBtnY = rlVoiceRecordStartBtn.getTop();
            recordBtnRect = new Rect(rlVoiceRecordStartBtn.getLeft(), rlVoiceRecordStartBtn.getTop(), rlVoiceRecordStartBtn.getRight(), rlVoiceRecordStartBtn.getBottom());
        }

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (isRecording) {
                // Only Y is compared with the button's top edge. With recordBtnY = 900, a lift at
                // y = 850 cancels and a lift at y = 950 sends, whatever the X position.
                if (recordBtnY > ev.getY()) {
                    voiceRecordHandler.sendEmptyMessage(MSG_WHAT_VOICE_RECORD_CANCEL);
                } else {
                    // Touches are blocked from now until the next show(), so a new press can't
                    // start while the send runs.
                    isProcessing = true;
                    voiceRecordHandler.sendEmptyMessage(MSG_WHAT_VOICE_RECORD_STOP_AND_SEND);
                }
            }
            // Cleared on every UP, even one that started outside the button.
            isRecording = false;
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Only DOWN checks the full rectangle; a press elsewhere leaves isRecording false and
            // the later MOVE and UP events are ignored.
            if (recordBtnRect.contains((int) ev.getX(), (int) ev.getY())) {
                isRecording = true;
                voiceRecordHandler.sendEmptyMessage(MSG_WHAT_VOICE_RECORD_START);
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {

            if (isRecording) {

                if (recordBtnY > ev.getY()) {
                    // These are posted on every MOVE event, not only when the finger crosses the
                    // edge.
                    voiceRecordHandler.sendEmptyMessage(MSG_WHAT_VOICE_RECORD_POSTION_OUT);
                } else {
                    voiceRecordHandler.sendEmptyMessage(MSG_WHAT_VOICE_RECORD_POSTION_IN);
                }
            }

        }
        return false;
    }

    /**
     * External cancel: it hides at once without an animation and reports the close. isProcessing
     * stays set until the next show(), and the posted CANCEL still stops the recorder and runs the
     * flip reset on the hidden view.
     */
    public void voiceCancel() {
        isProcessing = true;
        isRecording = false;

        tvMsgAlert.setVisibility(View.GONE);
        // The listener alert is cleared in either mode.
        if (voiceSendListener != null) {
            voiceSendListener.msgAlert(null, View.GONE);
        }
        voiceRecordHandler.sendEmptyMessage(MSG_WHAT_VOICE_RECORD_CANCEL);

        setVisibility(View.INVISIBLE);
        if (viewCloseListener != null)
            viewCloseListener.onClose(MessengerVoiceRecordView.this);
    }

    /**
     * sendVoice is called after the recorder stops on release in the send zone. msgAlert receives
     * the text to show in widget mode, with null text and View.GONE meaning the alert should be
     * cleared.
     */
    public interface VoiceSendListener {
        void sendVoice();

        void msgAlert(String text, int visible);
    }

    public void setVoiceSendListener(VoiceSendListener voiceSentListener) {
        this.voiceSendListener = voiceSentListener;
    }

    public void setViewCloseListener(ViewCloseListener viewCloseListener) {
        this.viewCloseListener = viewCloseListener;
    }
}
