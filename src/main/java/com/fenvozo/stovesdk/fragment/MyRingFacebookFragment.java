/*
 * Builds a friend page in code: a title bar, a row for me, an empty-state label and a scrolling
 * list, which is then filled from the messenger. listFriends first asks for the friend count, then
 * fetches that many friends as one page. showFriends keeps only friends whose relation names my
 * member number and this page's resourceId; the contact subclass changes the keys and runs its
 * matching before listing. requestMember is a shared helper that posts JSON to a member API path
 * in the background. Tapping a friend row opens that friend's page, using the RosterModel stored
 * in the row's tag.
 */
package com.fenvozo.stovesdk.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.fragment.StoveCoreFragment;
import com.fenvozo.stovesdkcore.loader.LoadManager;
import com.fenvozo.stovesdkcore.loader.LoadTask;
import com.fenvozo.stovesdkcore.network.StoveUrlRequest;
import com.fenvozo.stovesdkcore.utils.S;
import com.fenvozo.stovesdkcore.utils.StoveProgress;
import com.fenvozo.stovesdkcore.utils.StoveUtils;
import com.fenvozo.stovesdkcore.view.ScalableLayout;
import com.fenvozo.stovesdkcore.view.StoveQuickButton;
import com.fenvozo.stovesdkcore.view.StoveSingleClickListener;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * My friends whom the messenger holds as picked through Facebook ("fb"), under a row for me; a row
 * opens that friend's home. MyRingContactFragment shows the contact friends the same way.
 */
public class MyRingFacebookFragment extends StoveCoreFragment {
    /**
     * Passed on to the friend page opened from a row.
     */
    protected String middleCode;
    /**
     * pageTitle and noFriends are string resource keys resolved through S, not display text.
     * Subclasses replace them in their constructors, before onCreateView reads them.
     */
    protected String pageTitle = "facebookfriends_ui_label_pagetitle";
    protected String noFriends = "facebookfriends_ui_label_nofriends";
    /**
     * Compared with each relation's resource id in showFriends to choose which friends appear.
     */
    protected String resourceId = "fb";
    /**
     * When null, my row falls back to the blank picture.
     */
    protected Drawable myPicture;
    protected String myLabel;

    private LinearLayout llFriends;
    private TextView tvNoFriends;
    private View vBack, vClose;

    public MyRingFacebookFragment(String middleCode) {
        this.middleCode = middleCode;
        this.myLabel = Stove.getFacebookName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = getActivity();
        FrameLayout root = new FrameLayout(c);
        RelativeLayout rlBackground = new RelativeLayout(c);
        rlBackground.setBackgroundColor(Color.WHITE);
        root.addView(rlBackground);
        setHomeLayoutSize(rlBackground);

        LinearLayout llPage = new LinearLayout(c);
        llPage.setOrientation(LinearLayout.VERTICAL);
        rlBackground.addView(llPage, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Invisible placeholders handed to drawTitleBar with the listener already set.
        // onClickListener tells back from close by comparing the clicked view with these two
        // objects.
        vBack = new View(c);
        vClose = new View(c);
        vBack.setOnClickListener(onClickListener);
        vClose.setOnClickListener(onClickListener);
        llPage.addView(GameListFragment.drawTitleBar(c, S.getString(c, pageTitle), vBack, vClose));

        ImageView ivMe = new ImageView(c);
        if (myPicture == null) {
            ivMe.setImageResource(S.getDrawableId(c, "home_pic_blank"));
        } else {
            ivMe.setImageDrawable(myPicture);
        }
        llPage.addView(drawRow(c, ivMe, myLabel));

        tvNoFriends = new TextView(c);
        tvNoFriends.setText(S.getString(c, noFriends));
        tvNoFriends.setTextColor(Color.parseColor("#999999"));
        tvNoFriends.setGravity(Gravity.CENTER);
        tvNoFriends.setPadding(0, 40, 0, 40);
        // Hidden until showFriends knows whether any row was added.
        tvNoFriends.setVisibility(View.GONE);
        llPage.addView(tvNoFriends);

        ScrollView svFriends = new ScrollView(c);
        llFriends = new LinearLayout(c);
        llFriends.setOrientation(LinearLayout.VERTICAL);
        svFriends.addView(llFriends);
        llPage.addView(svFriends);

        // Runs only after every view exists, because listing writes into llFriends and
        // tvNoFriends.
        loadFriends();
        return root;
    }

    /**
     * A 660x110 row: the picture, the name and a divider.
     */
    static ScalableLayout drawRow(Context c, ImageView ivPicture, String name) {
        // Child positions are in a 660 by 110 design space that ScalableLayout scales. The 80-unit
        // picture at y 15 leaves 15 above and below, the name runs from x 150 to 620, and the
        // divider fills the last unit at y 109.
        ScalableLayout sl = new ScalableLayout(c, 660, 110);
        ivPicture.setScaleType(ImageView.ScaleType.FIT_XY);
        sl.addView(ivPicture, 40, 15, 80, 80);
        TextView tvName = new TextView(c);
        tvName.setText(name);
        tvName.setSingleLine(true);
        tvName.setEllipsize(TextUtils.TruncateAt.END);
        tvName.setTextColor(Color.parseColor("#65635f"));
        tvName.setGravity(Gravity.CENTER_VERTICAL);
        sl.addView(tvName, 150, 0, 470, 110);
        sl.setScale_TextSize(tvName, 28);
        View vLine = new View(c);
        vLine.setBackgroundColor(Color.parseColor("#e8e8e8"));
        sl.addView(vLine, 0, 109, 660, 1);
        return sl;
    }

    /**
     * Hook for subclasses that do work before listing; here the list is drawn at once.
     */
    protected void loadFriends() {
        listFriends();
    }

    /**
     * All my friends in one page, of whom those I picked through resourceId are shown.
     */
    protected void listFriends() {
        final Context c = getActivity();
        final String myNo = String.valueOf(Stove.getMemberNo());
        // The bar is removed in showFriends, which each success and failure callback below
        // reaches.
        StoveProgress.createProgressBar(c, false);
        MessengerSDK.getInstance().searchFriendCount(c, myNo, new WorkResultListener<Integer>() {
            @Override
            public void onResult(Integer count) {
                // Uses the count as the page size of page 1, so the whole roster comes back in one
                // call. A count of 0 still asks for a page of 1.
                MessengerSDK.getInstance().searchFriendList(c, myNo, Math.max(count, 1), 1, new WorkResultListener<List<RosterModel>>() {
                    @Override
                    public void onResult(List<RosterModel> friends) {
                        showFriends(friends, myNo);
                    }

                    @Override
                    public void onFail(int code, String message) {
                        // A failure draws the empty state rather than leaving the progress bar up.
                        showFriends(null, myNo);
                    }
                });
            }

            @Override
            public void onFail(int code, String message) {
                showFriends(null, myNo);
            }
        });
    }

    private void showFriends(List<RosterModel> friends, String myNo) {
        // Removed before the activity check so the bar does not outlive the page.
        StoveProgress.destroyProgressBar();
        Context c = getActivity();
        // The answer can arrive after the fragment has left its activity; then there is nothing to
        // draw into.
        if (c == null) {
            return;
        }
        for (int i = 0; friends != null && i < friends.size(); i++) {
            for (RosterModel.Relation relation : friends.get(i).getRelationList()) {
                // Member numbers are compared as strings, which is why myNo was built with
                // String.valueOf.
                if (relation.getMemberNo().equals(myNo) && resourceId.equals(relation.getResourceId())) {
                    RosterModel friend = friends.get(i);
                    ImageView ivPicture = new ImageView(c);
                    if (StoveUtils.isNull(friend.getProfileUrl())) {
                        ivPicture.setImageResource(S.getDrawableId(c, "home_pic_blank"));
                    } else {
                        // Remote pictures load asynchronously through Glide into the row's
                        // ImageView.
                        Glide.with(StoveQuickButton.getInstance(c).getContext()).load(friend.getProfileUrl()).into(ivPicture);
                    }
                    ScalableLayout row = drawRow(c, ivPicture, friend.getDisplayName());
                    // The tag carries the friend to onClickListener, which opens that friend's
                    // page.
                    row.setTag(friend);
                    row.setOnClickListener(onClickListener);
                    llFriends.addView(row);
                }
            }
        }
        // The empty label shows when no relation matched, including when friends is null after a
        // failure.
        tvNoFriends.setVisibility(llFriends.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * POSTs entity to the platform's member API path (beside set_facebook_id) with the access token.
     */
    static <T> void requestMember(final Context c, String path, final JsonObject entity, final Class<T> resultClass, LoadTask.OnLoadListener<T> l) {
        // The member API URL is reused by replacing the text set_facebook_id, so path
        // "set_profile" posts to the same address with set_profile in its place.
        final String url = StoveURL.STOVE_SERVER_API_MEMBER_SET_FACEBOOK_ID.replace("set_facebook_id", path);
        LoadManager.startLoad(new LoadTask<T>(l) {
            @Override
            public T onTask() {
                try {
                    // onTask runs the blocking POST and returns the object parsed as resultClass
                    // to the listener.
                    return new StoveUrlRequest().requestPost(c, url, entity, resultClass, true);
                } catch (Exception e) {
                    // Any exception goes to the listener's fail path with code 39001, and the null
                    // return carries no result.
                    loadFail(39001, "Network Error.");
                    return null;
                }
            }
        });
    }

    private StoveSingleClickListener onClickListener = new StoveSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v == vBack) {
                // Back pops one entry off the fragment back stack, while close ends the whole
                // screen through finish.
                getFragmentManager().popBackStack();
            } else if (v == vClose) {
                finish();
            } else {
                // Any other clicked view is a friend row, so its tag is the RosterModel set in
                // showFriends. The friend page replaces this one in the palmple_container view
                // under this class's name.
                replaceFragment(S.getIdsId(getActivity(), "palmple_container"), new MyRingFriendFragment((RosterModel) v.getTag(), true, middleCode), MyRingFacebookFragment.class.getName());
            }
        }
    };
}
