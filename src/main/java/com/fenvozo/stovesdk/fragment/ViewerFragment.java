/*
 * Collects up to four non-empty large profile picture URLs in the constructor, from first to
 * fourth, and shows them full screen on black. show sets index and loads that URL with Glide, or
 * the blank drawable when there are no URLs. A tap on the picture moves to the next one and wraps
 * around. The close button in the top-right corner pops the back stack.
 */
package com.fenvozo.stovesdk.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.fenvozo.stovesdkcore.fragment.StoveCoreFragment;
import com.fenvozo.stovesdkcore.models.UserDetail;
import com.fenvozo.stovesdkcore.utils.S;
import com.fenvozo.stovesdkcore.utils.StoveUtils;
import com.fenvozo.stovesdkcore.view.StoveQuickButton;
import com.fenvozo.stovesdkcore.view.StoveSingleClickListener;

import java.util.ArrayList;

/**
 * The big profile pictures over the screen below, one at a time: a tap shows the next, close goes
 * back. Without pictures (null) the blank picture shows.
 */
public class ViewerFragment extends StoveCoreFragment {
    /**
     * Created at declaration, so it is empty rather than null when no pictures are given.
     */
    private ArrayList<String> urls = new ArrayList<String>();
    private int index;
    private ImageView ivPicture;
    private View vClose;

    public ViewerFragment(UserDetail pictures, String middleCode) {
        if (pictures != null) {
            for (String url : new String[]{pictures.getProfile_img_url_first_b(), pictures.getProfile_img_url_second_b(),
                    pictures.getProfile_img_url_third_b(), pictures.getProfile_img_url_fourth_b()}) {
                // Null or empty URLs are skipped, so index counts only pictures that can load.
                // With only the first and third set, the list holds 2 URLs.
                if (!StoveUtils.isNull(url)) {
                    urls.add(url);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = getActivity();
        FrameLayout root = new FrameLayout(c);
        root.setBackgroundColor(Color.BLACK);
        // A clickable root takes the touches itself, so taps on the black area don't reach the
        // screen below.
        root.setClickable(true);
        ivPicture = new ImageView(c);
        ivPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(ivPicture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        vClose = new ImageView(c);
        vClose.setBackgroundResource(S.getDrawableId(c, "navi_close_def"));
        // The close button is 40 dp in pixels with half that as margin. At density 3.0 this gives
        // 120 pixels and 60-pixel margins.
        int size = (int) (40 * c.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
        lp.setMargins(size / 2, size / 2, size / 2, size / 2);
        root.addView(vClose, lp);
        ivPicture.setOnClickListener(onClickListener);
        vClose.setOnClickListener(onClickListener);
        show(0);
        return root;
    }

    private void show(int i) {
        index = i;
        if (urls.isEmpty()) {
            ivPicture.setImageResource(S.getDrawableId(getActivity(), "home_pic_blank"));
        } else {
            Glide.with(StoveQuickButton.getInstance(getActivity()).getContext()).load(urls.get(index)).into(ivPicture);
        }
    }

    private StoveSingleClickListener onClickListener = new StoveSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v == vClose) {
                // Pops the back stack to return to the screen below the viewer.
                getFragmentManager().popBackStack();
            } else if (!urls.isEmpty()) {
                // The next picture wraps around. With 3 pictures, index 2 gives (2 + 1) % 3 = 0.
                // With no pictures, taps on the blank picture do nothing.
                show((index + 1) % urls.size());
            }
        }
    };
}
