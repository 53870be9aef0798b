/*
 * Lists the members blocked by the signed-in account, read once from the messenger's roster
 * provider when the view is built, and lets each one be unblocked. Tapping Unblock asks the
 * messenger to remove that member. On success the row disappears and the empty label is checked
 * again; on failure the messenger's message is shown as a toast.
 */
package com.fenvozo.stovesdk.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.fragment.StoveCoreFragment;
import com.fenvozo.stovesdkcore.utils.S;
import com.fenvozo.stovesdkcore.utils.StoveToast;
import com.fenvozo.stovesdkcore.view.ScalableLayout;
import com.fenvozo.stovesdkcore.view.StoveSingleClickListener;

/**
 * The members the account blocked in the messenger (roster rows with subscription "none"), each
 * with an unblock button.
 */
public class SettingBlockFragment extends StoveCoreFragment {
    private View vBack, vClose;
    private LinearLayout llBlock;
    private TextView tvEmpty;

    public SettingBlockFragment(String middleCode) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = getActivity();
        View v = inflater.inflate(S.getLayoutId(c, "fragment_message_block"), container, false);
        setHomeLayoutSize((RelativeLayout) v.findViewById(S.getIdsId(c, "setting_message_block_background")));
        // llBlock holds the title bar and the empty label as its first two children, then one row
        // per blocked member.
        llBlock = (LinearLayout) v.findViewById(S.getIdsId(c, "setting_message_block_blockview"));

        vBack = new View(c);
        vClose = new View(c);
        vBack.setOnClickListener(onClickListener);
        vClose.setOnClickListener(onClickListener);
        llBlock.addView(GameListFragment.drawTitleBar(c, S.getString(c, "settingblockmessage_ui_label_select"), vBack, vClose));

        tvEmpty = new TextView(c);
        tvEmpty.setText(S.getString(c, "settingblockmessage_ui_label_progress_nomatch"));
        tvEmpty.setTextColor(Color.parseColor("#999999"));
        tvEmpty.setGravity(Gravity.CENTER);
        tvEmpty.setPadding(0, 40, 0, 40);
        llBlock.addView(tvEmpty);

        // Rows whose account is my member number and whose subscription is "none" are the blocked
        // entries.
        Cursor cursor = c.getContentResolver().query(ProviderManager.getInstance(c).getChatRosterUri(), null,
                "account=? AND subscription=?", new String[]{String.valueOf(Stove.getMemberNo()), "none"}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String memberNo = cursor.getString(cursor.getColumnIndexOrThrow("member_no"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                // A member without a display name is listed by member number.
                llBlock.addView(drawBlockRow(c, memberNo, name == null ? memberNo : name));
            }
            // The cursor is closed after the loop, before the view is returned.
            cursor.close();
        }
        // More than two children means at least one row follows the title bar and the empty label.
        // With exactly two, the empty label stays visible.
        tvEmpty.setVisibility(llBlock.getChildCount() > 2 ? View.GONE : View.VISIBLE);
        return v;
    }

    private ScalableLayout drawBlockRow(final Context c, final String memberNo, String name) {
        // The shared row is drawn with the name and no extra view; the Unblock button is added on
        // top of it below.
        final ScalableLayout row = GameListFragment.drawRow(c, name, null);
        Button btUnblock = new Button(c);
        btUnblock.setBackgroundResource(S.getDrawableId(c, "selector_common_button"));
        btUnblock.setText(S.getStringId(c, "settingblockmessage_ui_button_unselect"));
        btUnblock.setTextColor(Color.WHITE);
        btUnblock.setOnClickListener(new StoveSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                MessengerSDK.getInstance().removeFriend(c, memberNo, new WorkResultListener<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        // The row is removed only after the messenger confirms, so a failed call
                        // leaves it in place.
                        llBlock.removeView(row);
                        tvEmpty.setVisibility(llBlock.getChildCount() > 2 ? View.GONE : View.VISIBLE);
                    }

                    @Override
                    public void onFail(int code, String message) {
                        // The messenger's own failure message is shown unchanged.
                        StoveToast.showToast(c, message);
                    }
                });
            }
        });
        // Placed at x 430 with width 180 and height 60 in the row's design units.
        row.addView(btUnblock, 430, 15, 180, 60);
        row.setScale_TextSize(btUnblock, 24);
        return row;
    }

    private StoveSingleClickListener onClickListener = new StoveSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v == vBack) {
                // Back goes through the activity's back handling rather than popping the fragment
                // stack directly.
                getActivity().onBackPressed();
            } else if (v == vClose) {
                finish();
            }
        }
    };
}
