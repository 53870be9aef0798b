/*
 * Shows the signed-in user's friend list as a tab. The tab has a header with the user's own
 * profile and a filter radio group, and below it a list fed by a content-provider cursor. init
 * inflates the layout and wires the buttons. loadData must run after init to build the header, the
 * adapter and the QueryHandler. After that, each filter change calls queryFriend, whose
 * asynchronous result reaches QueryHandler, which swaps the adapter's cursor and writes the row
 * count into the title. An edit mode lets the user select friends to remove or block; the
 * adapter's selection set drives the title count, the bottom action bar animations and the remove
 * and block calls.
 */
package com.fenvozo.messenger.view;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.AlertListener;
import com.fenvozo.messenger.listener.CountChangeListener;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.TabState;
import com.fenvozo.messenger.ui.adapter.FriendListAdapter;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.util.PhoneUtils;

import java.util.ArrayList;

/**
 * Acts as its own list item click listener and as the filter popup's callback, so confirming or
 * cancelling the popup comes back to this view.
 */
public class MessengerFriendTabView extends MegaTabView implements AdapterView.OnItemClickListener,
        MessengerFriendFilterView.OnFriendFilterListener {
    private static final String TAG = "MessengerFriendListView";
    /**
     * Static, so it is shared by every instance; init passes it to the log call and then resets it
     * to false, so later instances pass false unless something sets it again.
     */
    private static boolean sShowLogger = false;

    /**
     * All three constructors call init, so the layout is inflated and wired whichever one the
     * inflater or calling code uses.
     */
    public MessengerFriendTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MessengerFriendTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessengerFriendTabView(Context context) {
        super(context);
        init();
    }

    private LayoutInflater layoutInflater;
    private ListView mFriendListView;
    private Button btNaviLeft;

    private Button btEditBtn;
    private Button btCloseBtn;
    private Button btnMsgBlock;
    private Button btnFriendRemove;
    private View vOff;
    private LinearLayout llBottomEditLayout;
    private FriendListAdapter mFriendListAdapter;

    private TextView tvTitleNumber;
    private TextView tvTitle;
    /**
     * The collapsible part of the header, holding the profile and filter rows, which hideHeader
     * and showHeader animate; it stays null until loadData builds the header, which is why
     * showView checks it.
     */
    private LinearLayout mFreindListHeaderParent;
    private LinearLayout mFriendListHeaderView = null;
    private LinearLayout mMyHomeView = null;

    private TextView tvMyPlatformName = null;
    private TextView mTvStatusMessage = null;
    private ImageView ivMyFace = null;
    private RadioGroup mRgFilter = null;
    private RadioButton mRbAll = null;
    private RadioButton mRbOnline = null;
    private RadioButton mRbFilter = null;

    // Animation
    private Animation transSlideUpAni;
    private Animation transSlideDownAni;

    /**
     * Created in loadData, so queryFriend must not run before loadData.
     */
    private QueryHandler mQueryHandler;

    // 애니메이션 구분용.
    private boolean isAnimating;

    /**
     * Spacer footer 50 dp tall, added to the list only when edit mode starts in landscape. It
     * matches the bottom margin that layoutChange gives the list in portrait. closeEditMode and
     * hideView remove it.
     */
    private RelativeLayout footer;

    /**
     * Passed to startQuery and matched in onQueryComplete; results carrying any other token are
     * ignored.
     */
    public static final int TOKEN_FRIEND = 0;

    /**
     * Id of the radio button whose filter last ran a query. onFriendFilterCancel checks it again
     * to restore the selection the popup replaced. It is 0 until loadData checks rb_all.
     */
    private int mLastSelectedFilter;

    /**
     * Holds the most recent confirmation dialog; each remove or block click replaces it with a new
     * one.
     */
    private MessengerAlert messengerAlert;

    /**
     * Needs the inflated layout before any findViewById, so the inflate call comes first; it also
     * builds the footer and animations and applies orientation margins.
     */
    private void init() {
        isAnimating = false;
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Lets child views draw outside their own bounds instead of being clipped by this view.
        setClipChildren(false);

        // The hardware layer is requested only on API 14 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        layoutInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflates straight into this view as parent, so every findViewById below finds its view
        // inside this tab.
        layoutInflater.inflate(P.getLayoutId(getContext(), "mview_main_friend"), this);

        btNaviLeft = (Button) findViewById(P.getIdsId(getContext(), "bt_navi_left"));
        btNaviLeft.setOnClickListener(onClickListener);

        btEditBtn = (Button) findViewById(P.getIdsId(getContext(), "bt_title_right_edit"));
        btEditBtn.setOnClickListener(onClickListener);

        btCloseBtn = (Button) findViewById(P.getIdsId(getContext(), "bt_title_right_close"));
        btCloseBtn.setOnClickListener(onClickListener);

        vOff = findViewById(P.getIdsId(getContext(), "v_offline"));
        llBottomEditLayout = (LinearLayout) findViewById(P.getIdsId(getContext(),
                "ic_bottom_edit"));
        btnMsgBlock = (Button) findViewById(P.getIdsId(getContext(), "btn_msg_block"));
        btnMsgBlock.setOnClickListener(onClickListener);
        btnFriendRemove = (Button) findViewById(P.getIdsId(getContext(), "btn_friend_remove"));
        btnFriendRemove.setOnClickListener(onClickListener);

        tvTitle = (TextView) findViewById(P.getIdsId(getContext(), "tv_title"));
        tvTitleNumber = (TextView) findViewById(P.getIdsId(getContext(), "tv_title_number"));
        // Inflated with no parent, so the footer is not part of the hierarchy until addFooterView
        // attaches it.
        footer = (RelativeLayout) layoutInflater.inflate(P.getLayoutId(getContext(), "empty_footer"), null);
        // Consumes clicks on the footer so they don't reach the list.
        footer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
        // Uses AbsListView layout params because the footer lives inside a ListView.
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, PhoneUtils.getDpToPixel(getContext(), 50)));
        mFriendListView = (ListView) findViewById(P.getIdsId(getContext(), "lv_friend_list"));
        mFriendListView.setOnItemClickListener(this);
        // Applies the margins for the orientation at construction time;
        // dispatchConfigurationChanged applies them again on each later change.
        layoutChange(getResources().getConfiguration().orientation);

        initAnimation();

        AccountModel model = MessengerSDK.getInstance().getAccountModel(getContext());
        // The account model is dereferenced without a null check, so an account must exist
        // whenever this view is constructed.
        LoggerService.getInstance(getContext()).putLog(model.getMemberNo(), model.getMarketGameId(), "150903", "000", sShowLogger);
        sShowLogger = false;

    }


    /**
     * A single listener shared by the title buttons, the edit bar buttons and the header's
     * own-profile row; it tells the source apart by comparing the clicked view with each field.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == btCloseBtn) {
                // Closing works only when the root view is a MessengerMainView, and otherwise does
                // nothing; this path passes false, while the own-profile row passes true.
                if (getRootView() instanceof MessengerMainView) {
                    ((MessengerMainView) getRootView()).destroyAni(false);
                }
            } else if (v == btEditBtn) {
                // Ignored while a header animation runs (isAnimating), so edit mode cannot be
                // entered while the header is still collapsing or expanding.
                if (!isAnimating) {
                    btCloseBtn.setVisibility(View.GONE);

                    Configuration config = getResources().getConfiguration();
                    // The footer is added only in landscape, where layoutChange gives the list no
                    // bottom margin.
                    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mFriendListView.addFooterView(footer);
                    }

                    mFriendListAdapter.setEditMode(true);
                    // In edit mode the title number counts selected friends rather than all
                    // friends, so it starts at 0 and editSelectCountChangeListener updates it.
                    tvTitleNumber.setText("0");
                    tvTitle.setText(P.getStringId(MessengerFriendTabView.this.getContext(), "friendsmanaging_ui_label_pagetitle"));
                    btEditBtn.setVisibility(View.GONE);
                    btNaviLeft.setVisibility(View.VISIBLE);
                    // Collapses the header; hideHeader sets isAnimating while it runs, which
                    // blocks both edit toggles.
                    hideHeader();
                }
            } else if (v == btNaviLeft) {
                if (!isAnimating) {
                    closeEditMode();
                }
            } else if (v == btnFriendRemove) {
                // removeFriends runs only after the user confirms; a negative answer just closes
                // the dialog.
                messengerAlert = new MessengerAlert(getContext());
                messengerAlert.setDesc(P.getString(getContext(), "friendsmanaging_alert_notice_delete"));
                messengerAlert.setAlertListener(new AlertListener() {
                    @Override
                    public void onPositive() {
                        removeFriends();
                    }

                    @Override
                    public void onNegative() {
                    }
                });
                messengerAlert.show();
            } else if (v == btnMsgBlock) {
                // Same confirmation flow as removal, leading to blockFriends.
                messengerAlert = new MessengerAlert(getContext());
                messengerAlert.setDesc(P.getString(getContext(), "friendsmanaging_alert_notice_blockmessage"));
                messengerAlert.setAlertListener(new AlertListener() {
                    @Override
                    public void onPositive() {
                        blockFriends();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
                messengerAlert.show();
            } else if (v == mMyHomeView) {
                // Broadcasts an intent carrying the friend tab's number, then asks the root view
                // to close with true.
                Intent myRingIntent = new Intent("com.palmple.action.MYRING");
                myRingIntent.putExtra("palmple_tab", TabState.Friend.getNumber());
                getContext().sendBroadcast(myRingIntent);

                if (getRootView() instanceof MessengerMainView) {
                    ((MessengerMainView) getRootView()).destroyAni(true);
                }
            }
        }
    };

    @Override
    public void dispatchConfigurationChanged(Configuration newConfig) {
        super.dispatchConfigurationChanged(newConfig);
        layoutChange(newConfig.orientation);
    }

    /**
     * In portrait the list keeps 50 dp free at its bottom; in landscape the margin is 0, and in
     * edit mode the footer supplies that space instead.
     */
    private void layoutChange(int orientation) {
        RelativeLayout.LayoutParams listLayoutParams = (RelativeLayout.LayoutParams) mFriendListView.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            listLayoutParams.setMargins(0, 0, 0, PhoneUtils.getDpToPixel(getContext(), 50));
        } else {
            listLayoutParams.setMargins(0, 0, 0, 0);
        }
        mFriendListView.setLayoutParams(listLayoutParams);
    }

    @Override
    public void loadData() {
        super.loadData();

        initFriendHeader();

        // The adapter starts with no cursor, so the list is empty until the first query result
        // arrives.
        mFriendListAdapter = new FriendListAdapter(getContext().getApplicationContext(), null, true);
        mFriendListAdapter.setSelectCountChangeListener(editSelectCountChangeListener);
        mFriendListView.setAdapter(mFriendListAdapter);

        // The handler keeps the adapter and the title count view it will update. The following
        // setChecked on rb_all triggers the radio group listener, which records the choice and
        // runs the first query.
        mQueryHandler = new QueryHandler(getContext().getContentResolver(), mFriendListAdapter, tvTitleNumber);

        // 맨 처음 로딩시 모드 설정.
        mRbAll.setChecked(true);
    }

    /**
     * Builds the where clause from the checked radio button and starts an asynchronous query. The
     * game id and member number, the latter twice, are passed as selection arguments for every
     * filter.
     */
    private void queryFriend() {
        String selection = "";

        int filter = mRgFilter.getCheckedRadioButtonId();
        if (filter == P.getIdsId(getContext(), "rb_all")) {
            // With "all", the selection is empty, so this method adds no row restriction.
            selection = "";
        } else if (filter == P.getIdsId(getContext(), "rb_online")) {
            // With "online", only rows whose status column equals 1 are kept.
            selection = "status=1";
        } else if (filter == P.getIdsId(getContext(), "rb_filter")) {
            // Each selected resource id is quoted by sqlEscapeString and the ids are joined by
            // commas; for example, ids a and b give 'a','b'. The subquery then keeps members who
            // have one of those resources with relationTimestamp above 0.
            String[] filters = MessengerFriendFilterView.getSelectedFilters(getContext());
            StringBuilder sbIn = new StringBuilder();
            for (String resource : filters) {
                if (sbIn.length() > 0) sbIn.append(",");
                sbIn.append(DatabaseUtils.sqlEscapeString(resource));
            }

            selection = "memberno IN ( SELECT DISTINCT memberno FROM messenger_roster_resource_info WHERE resource_id IN ("
                    + sbIn.toString() + ") AND relationTimestamp > 0)";
        }

        String memberNo = MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo();
        String gameId = MessengerSDK.getInstance().getAccountModel(getContext()).getGameId();
        String selectionArgs[] = {gameId, memberNo, memberNo};

        // Returns at once; the cursor arrives later in QueryHandler.onQueryComplete, with no
        // cookie and no sort order given.
        mQueryHandler.startQuery(TOKEN_FRIEND, null, ProviderManager.getInstance(getContext()).getChatRosterResourceAlignUri(),
                null, selection, selectionArgs, null);
    }

    /**
     * Loads the two bottom-bar animations. Slide-up makes the bar visible when it starts, and
     * slide-down hides it when it ends, so the bar's visibility tells which state it is in.
     */
    private void initAnimation() {
        transSlideUpAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "layout_up_animation"));
        transSlideUpAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                llBottomEditLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        transSlideDownAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "layout_down_animation"));
        transSlideDownAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Sets INVISIBLE rather than GONE, because the count listener tests for INVISIBLE
                // before it slides the bar up again.
                llBottomEditLayout.setVisibility(View.INVISIBLE);
                llBottomEditLayout.clearAnimation();
            }
        });
    }

    /**
     * The bar animates only when the count crosses zero: 0 to 1 slides it up, falling back to 0
     * slides it down, and 1 to 2 starts neither animation. Outside edit mode the number is shown
     * with no bar animation.
     */
    private CountChangeListener editSelectCountChangeListener = new CountChangeListener() {
        @Override
        public void count(int count) {
            if (mFriendListAdapter.isEditMode()) {
                tvTitleNumber.setText(String.valueOf(count));
                if (count > 0 && llBottomEditLayout.getVisibility() == View.INVISIBLE) {
                    llBottomEditLayout.startAnimation(transSlideUpAni);
                } else if (count == 0 && llBottomEditLayout.getVisibility() == View.VISIBLE) {
                    llBottomEditLayout.startAnimation(transSlideDownAni);
                }
            } else {
                tvTitleNumber.setText(String.valueOf(count));
            }
        }
    };

    private void initFriendHeader() {
        mFriendListHeaderView = (LinearLayout) layoutInflater.inflate(P.getLayoutId(getContext(), "header_friend_list"), null);
        // Added as not selectable, so clicks on the header never reach onItemClick, and positions
        // seen there refer to cursor rows.
        mFriendListView.addHeaderView(mFriendListHeaderView, null, false);

        mMyHomeView = (LinearLayout) mFriendListHeaderView.findViewById(P.getIdsId(getContext(), "ll_my_home"));
        mMyHomeView.setOnClickListener(onClickListener);

        mFreindListHeaderParent = (LinearLayout) mFriendListHeaderView.findViewById(P.getIdsId(getContext(), "ll_friend_header"));

        tvMyPlatformName = (TextView) mFriendListHeaderView.findViewById(P.getIdsId(getContext(), "tv_platform"));
        mTvStatusMessage = (TextView) mFriendListHeaderView.findViewById(P.getIdsId(getContext(), "tv_status_msg"));
        ivMyFace = (ImageView) mFriendListHeaderView.findViewById(P.getIdsId(getContext(), "iv_friend_cell_face"));

        mRgFilter = (RadioGroup) mFriendListHeaderView.findViewById(P.getIdsId(getContext(), "rg_filter"));
        mRbAll = (RadioButton) mFriendListHeaderView.findViewById(P.getIdsId(getContext(), "rb_all"));
        mRbOnline = (RadioButton) mFriendListHeaderView.findViewById(P.getIdsId(getContext(), "rb_online"));
        mRbFilter = (RadioButton) mFriendListHeaderView.findViewById(P.getIdsId(getContext(), "rb_filter"));


        // "All" and "online" record the choice and query at once. "Filter" does nothing here,
        // because its query waits for the popup: onFriendFilterSelected runs it, and
        // onFriendFilterCancel puts back the previous choice.
        mRgFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == P.getIdsId(getContext(), "rb_all")) {
                    mLastSelectedFilter = checkedId;
                    queryFriend();
                } else if (checkedId == P.getIdsId(getContext(), "rb_online")) {
                    mLastSelectedFilter = checkedId;
                    queryFriend();
                } else if (checkedId == P.getIdsId(getContext(), "rb_filter")) {
                    // no operation
                }
            }
        });
        // Casts the root view to MessengerMainView without checking its type and opens the filter
        // popup there.
        mRbFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MessengerMainView) getRootView()).openPopupFilter();
            }
        });

        // Fills the header first from the locally cached roster and account; the server lookup
        // below then overwrites those values when it answers.
        final AccountModel myAccountModel = MessengerSDK.getInstance().getAccountModel(getContext());
        if (myAccountModel != null) {
            final String myMemberNo = MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo();
            if (myMemberNo != null) {
                // ## 프로필, 상태메세지, 대표닉네임 설정
                RosterModel myRoster = RosterManager.getInstance().getRosterModel(myMemberNo);

                if (myRoster != null) {
                    // Replaces the name only when the cached roster entry has one; otherwise the
                    // layout's text stays.
                    if (!P.isNull(myRoster.getDisplayName())) {
                        tvMyPlatformName.setText(myRoster.getDisplayName());
                    }
                }
                String statusMessage = myAccountModel.getStatusMessage();
                // An empty or null status message falls back to the default status string
                // resource.
                if(!TextUtils.isEmpty(statusMessage)) {
                    mTvStatusMessage.setText(statusMessage);
                }else {
                    mTvStatusMessage.setText(P.getStringId(getContext(),"home_ui_label_myconditiondefault"));
                }


                // On success it also stores the server's profile URL, name and member number in
                // the SDK before refreshing the header views.
                RosterManager.getInstance().searchMember(getContext().getApplicationContext(), myMemberNo, new WorkResultListener<RosterModel>() {
                    @Override
                    public void onResult(RosterModel rosterModel) {
                        // 서버 값 한번 받아옴.
                        if (rosterModel != null) {
                            MessengerSDK.getInstance().setMyProfileInfo(rosterModel.getProfileUrl(), rosterModel.getDisplayName(), rosterModel.getMemberNo());

                            // The image is loaded only when the profile URL key is set, although
                            // the URL itself is what Glide loads; it is resized to 200 by 200 with
                            // a 500 ms cross-fade.
                            if (!P.isNull(rosterModel.getProfileUrlKey())) {
                                Glide.with(getContext().getApplicationContext())
                                        .load(rosterModel.getProfileUrl())
                                        .override(200, 200).crossFade(500)
                                        .into(ivMyFace);
                            }

                            if (!P.isNull(rosterModel.getDisplayName())) {
                                tvMyPlatformName.setText(rosterModel.getDisplayName());
                            }

                            String statusMessage = rosterModel.getStatusMsg();
                            if(!TextUtils.isEmpty(statusMessage)) {
                                mTvStatusMessage.setText(statusMessage);
                            }else {
                                mTvStatusMessage.setText(P.getStringId(getContext(),"home_ui_label_myconditiondefault"));
                            }
                        }
                    }

                    @Override
                    public void onFail(int errorCode, String errorMsg) {
                        // Reads the account again and stops if the account or its member number
                        // has gone since the request started.
                        if (MessengerSDK.getInstance().getAccountModel(getContext()) == null || MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo() == null) {
                            return;
                        }

                        RosterModel myRoster = RosterManager.getInstance().getRosterModel(MessengerSDK.getInstance().getAccountModel(getContext()).getMemberNo());

                        // Falls back to the cached roster. The name comes from the roster or, if
                        // it has none, from the account's platform name, and the status comes from
                        // the account.
                        if (myRoster != null) {

                            if (!P.isNull(myRoster.getProfileUrlKey())) {
                                Glide.with(getContext().getApplicationContext())
                                        .load(myRoster.getProfileUrl())
                                        .override(200, 200).crossFade(500)
                                        .into(ivMyFace);
                            }
                            if (!P.isNull(myRoster.getDisplayName())) {
                                tvMyPlatformName.setText(myRoster.getDisplayName());
                            } else if (!P.isNull(MessengerSDK.getInstance().getAccountModel(getContext()).getPlatformName())) {
                                tvMyPlatformName.setText(MessengerSDK.getInstance().getAccountModel(getContext()).getPlatformName());
                            }
                            String statusMessage = MessengerSDK.getInstance().getAccountModel(getContext()).getStatusMessage();
                            if(!TextUtils.isEmpty(statusMessage)) {
                                mTvStatusMessage.setText(statusMessage);
                            }else {
                                mTvStatusMessage.setText(P.getStringId(getContext(),"home_ui_label_myconditiondefault"));
                            }
                        }
                    }
                }, false, null);
            }
        }
    }

    /**
     * Closes the adapter's current cursor; it does nothing before loadData or before the first
     * query has delivered a cursor.
     */
    public void destroyCursor() {
        if (mFriendListAdapter != null && mFriendListAdapter.getCursor() != null) {
            mFriendListAdapter.getCursor().close();
        }
    }

    /**
     * Undoes what the edit button set up. The title number goes back to the adapter's row count,
     * and the bar slides down only if it is showing.
     */
    private void closeEditMode() {
        mFriendListAdapter.setEditMode(false);
        mFriendListView.removeFooterView(footer);
        tvTitleNumber.setText(String.valueOf(mFriendListAdapter.getCount()));
        tvTitle.setText(P.getStringId(getContext(), "friends_ui_label_pagetitle"));
        btNaviLeft.setVisibility(View.GONE);
        btEditBtn.setVisibility(View.VISIBLE);
        btCloseBtn.setVisibility(View.VISIBLE);
        // Expands the header back to the headerHeight that hideHeader saved.
        showHeader();
        if (llBottomEditLayout.getVisibility() == View.VISIBLE) {
            llBottomEditLayout.startAnimation(transSlideDownAni);
        }
    }

    /**
     * Resets edit mode at once, without animation, so the tab opens in browse mode next time. It
     * skips the whole reset if loadData has not run yet. The landscape edit footer is removed as
     * in closeEditMode, so entering edit mode again adds it once.
     */
    @Override
    public void hideView() {
        super.hideView();

        if (mFriendListAdapter != null) {
            mFriendListAdapter.setEditMode(false);
            mFriendListView.removeFooterView(footer);
            tvTitleNumber.setText(String.valueOf(mFriendListAdapter.getCount()));
            tvTitle.setText(P.getStringId(getContext(), "friends_ui_label_pagetitle"));
            btNaviLeft.setVisibility(View.GONE);
            btEditBtn.setVisibility(View.VISIBLE);
            btCloseBtn.setVisibility(View.VISIBLE);
            // Sets the same end state that transSlideDownAni's listener leaves, without animating,
            // so the count listener can slide the bar up again later.
            llBottomEditLayout.setVisibility(View.INVISIBLE);
            llBottomEditLayout.clearAnimation();
        }
    }

    @Override
    public void showView() {
        // Shows the offline overlay whenever the connection manager reports no login, and hides it
        // otherwise.
        super.showView();
        if (ConnectionManager.getInstance(getContext()).isLogin()) {
            Logger.e(TAG, "alive");
            vOff.setVisibility(View.GONE);
        } else {
            Logger.e(TAG, "kill");
            vOff.setVisibility(View.VISIBLE);
        }
        // Restores the header at a fixed 70 dp and makes it visible, undoing a collapse left
        // behind when the tab was hidden while in edit mode.
        if (mFreindListHeaderParent != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mFreindListHeaderParent.getLayoutParams();
            layoutParams.height = PhoneUtils.getDpToPixel(getContext(), 70);
            mFreindListHeaderParent.setLayoutParams(layoutParams);
            mFreindListHeaderParent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when no friend is selected. The selection set is copied into a list for the
     * request, and edit mode stays on after it ends.
     */
    private void removeFriends() {
        Logger.e(TAG, "removeFriends()");

        if (mFriendListAdapter.getSelectHashSet().size() != 0) {

            RosterManager.getInstance().removeFriend(getContext(), new ArrayList<String>(mFriendListAdapter.getSelectHashSet()), new WorkResultListener<Boolean>() {
                @Override
                public void onResult(Boolean object) {
                    // On success, empties the selection and sets the title to 0, sliding the bar
                    // down if it is showing.
                    Logger.e(TAG, "remove Success()");
                    Toast.makeText(getContext(), P.getStringId(getContext(), "friendsmanaging_alert_notice_toastdelete"), Toast.LENGTH_SHORT).show();
                    if (llBottomEditLayout.getVisibility() == View.VISIBLE) {
                        llBottomEditLayout.startAnimation(transSlideDownAni);
                    }
                    mFriendListAdapter.getSelectHashSet().clear();
                    tvTitleNumber.setText(String.valueOf(0));
                }

                @Override
                public void onFail(int errorCode, String errorMsg) {
                    Logger.e(TAG, "remove fail() " + errorCode + " / " + errorMsg);
                    // Exceptions thrown while showing the error alert are only printed, so a
                    // failed alert does not escape the callback.
                    try {
                        P.showErrorAlert(getContext(), errorCode, errorMsg, getRootView());
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, true, this);
        }
    }

    /**
     * Follows the same flow as removeFriends, except that the selected friends are blocked instead
     * of removed.
     */
    private void blockFriends() {

        Logger.e(TAG, "blockFriends()");

        if (mFriendListAdapter.getSelectHashSet().size() != 0) {
            RosterManager.getInstance().blockFriend(getContext(), new ArrayList<String>(mFriendListAdapter.getSelectHashSet()), new WorkResultListener<Boolean>() {
                @Override
                public void onResult(Boolean object) {
                    Logger.e(TAG, "block Success()");
                    Toast.makeText(getContext(), P.getStringId(getContext(), "friendsmanaging_alert_notice_toastblock"), Toast.LENGTH_SHORT).show();
                    if (llBottomEditLayout.getVisibility() == View.VISIBLE) {
                        llBottomEditLayout.startAnimation(transSlideDownAni);
                    }
                    mFriendListAdapter.getSelectHashSet().clear();
                    tvTitleNumber.setText(String.valueOf(0));
                }

                @Override
                public void onFail(int errorCode, String errorMsg) {
                    try {
                        P.showErrorAlert(getContext(), errorCode, errorMsg, getRootView());
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    Logger.e(TAG, "block fail() " + errorCode + " / " + errorMsg);
                }
            }, true, this);
        }
    }

    /**
     * Height of the collapsible header as measured by hideHeader; showHeader grows the header back
     * to it, so it is 0 if showHeader runs before any hideHeader.
     */
    private int headerHeight;

    private void hideHeader() {
        // Measured before the animation starts shrinking the header, so it is the full height.
        headerHeight = mFreindListHeaderParent.getMeasuredHeight();
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mFreindListHeaderParent.getLayoutParams();
        // The fade runs from 0 to 400 ms and the height change from 300 to 700 ms, so the whole
        // set lasts 700 ms; AnimationSet(true) makes both share the accelerate-decelerate
        // interpolator.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(400);
        Animation heightChangeAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Shrinks linearly in interpolated time; for example, with headerHeight 140 px and
                // interpolated time 0.5, the height becomes 70 px.
                layoutParams.height = (int) (headerHeight * (1 - interpolatedTime));
                mFreindListHeaderParent.setLayoutParams(layoutParams);
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the framework that this animation changes the view's bounds and not only
                // how it is drawn.
                return true;
            }
        };
        heightChangeAnimation.setDuration(400);
        heightChangeAnimation.setStartOffset(300);
        AnimationSet scaleAnimationSet = new AnimationSet(true);
        scaleAnimationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleAnimationSet.addAnimation(alphaAnimation);
        scaleAnimationSet.addAnimation(heightChangeAnimation);

        scaleAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // GONE at the end so the header takes no space; clearing isAnimating lets the edit
                // buttons work again.
                mFreindListHeaderParent.setVisibility(View.GONE);
                isAnimating = false;
            }
        });
        mFreindListHeaderParent.startAnimation(scaleAnimationSet);
    }

    /**
     * Mirrors hideHeader. The header becomes visible as the set starts, fades in over 400 ms, and
     * grows from 300 to 700 ms; for example, with headerHeight 140 px at interpolated time 0.25,
     * the height is 35 px.
     */
    private void showHeader() {
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mFreindListHeaderParent.getLayoutParams();
        Animation hightScaleUpChangeAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                layoutParams.height = (int) (headerHeight * interpolatedTime);
                mFreindListHeaderParent.setLayoutParams(layoutParams);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        hightScaleUpChangeAnimation.setDuration(400);
        hightScaleUpChangeAnimation.setStartOffset(300);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(400);
        AnimationSet scaleAnimationSet = new AnimationSet(true);
        scaleAnimationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleAnimationSet.addAnimation(alphaAnimation);
        scaleAnimationSet.addAnimation(hightScaleUpChangeAnimation);

        scaleAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                mFreindListHeaderParent.setVisibility(View.VISIBLE);
                isAnimating = true;
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
            }
        });
        mFreindListHeaderParent.startAnimation(scaleAnimationSet);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        // getItemAtPosition accounts for the header row, so the position maps to the cursor row
        // for that friend.
        Cursor c = (Cursor) adapterView.getItemAtPosition(position);
        String memberNo = c.getString(c.getColumnIndex("member_no"));

        // In edit mode a click toggles the friend's membership in the selection set and redraws
        // the list; outside edit mode it opens that friend's profile popup, if the root view is a
        // MessengerMainView.
        if (mFriendListAdapter.isEditMode()) {
            if (mFriendListAdapter.getSelectHashSet().contains(memberNo)) {
                mFriendListAdapter.getSelectHashSet().remove(memberNo);
            } else {
                mFriendListAdapter.getSelectHashSet().add(memberNo);
            }

            mFriendListAdapter.notifyDataSetChanged();
        } else {
            if (v.getRootView() instanceof MessengerMainView) {
                ((MessengerMainView) v.getRootView()).openPopupProfile(memberNo);
            }
        }
    }

    @Override
    public void onFriendFilterSelected() {
        // The filter button is already checked when the popup confirms, so the query uses the
        // saved filter; the button is then recorded as the last choice.
        queryFriend();
        mLastSelectedFilter = P.getIdsId(getContext(), "rb_filter");
    }

    @Override
    public void onFriendFilterCancel() {
        // Checking "all" or "online" again fires the group listener, which queries again; if the
        // previous choice was "filter", the listener does nothing and the old results stay.
        mRgFilter.check(mLastSelectedFilter);
    }

    /**
     * Static nested class, so it holds only the adapter and count view passed to it, not the tab
     * view.
     */
    public static final class QueryHandler extends AsyncQueryHandler {
        private CursorAdapter mAdapter;
        private TextView mTvCount;

        public QueryHandler(ContentResolver cr, CursorAdapter adapter, TextView tvCount) {
            super(cr);
            mAdapter = adapter;
            mTvCount = tvCount;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case TOKEN_FRIEND:
                    // A null cursor leaves both the list and the count as they were. changeCursor
                    // closes the adapter's previous cursor, so only the newest one stays open.
                    if (cursor != null) {
                        mTvCount.setText(String.valueOf(cursor.getCount()));
                        mAdapter.changeCursor(cursor);
                    }
                    break;
            }
        }
    }
}
