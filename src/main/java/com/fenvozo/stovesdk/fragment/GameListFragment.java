/*
 * Inflates fragment_game_list and fills its body with one drawRow line per game, naming each game
 * through GameListInfoManager and falling back to the raw game id when no name is known. The
 * settings and switch-to-regular uses differ only in the sub text. The file also holds the static
 * drawTitleBar and drawRow builders that AccountFragment and AuthPhoneFragment use for their own
 * layouts. Creating the view sends a Success funnel event built from middleCode and funnelStep.
 */
package com.fenvozo.stovesdk.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvozo.messenger.manager.GameListInfoManager;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.stovesdkcore.fragment.StoveCoreFragment;
import com.fenvozo.stovesdkcore.utils.AnalysisWrapper;
import com.fenvozo.stovesdkcore.utils.S;
import com.fenvozo.stovesdkcore.view.ScalableLayout;
import com.fenvozo.stovesdkcore.view.StoveSingleClickListener;

import java.util.List;

/**
 * The games a member plays, one row each with the character played in it. isSwitchRegular: the
 * guest's games shown from the register screen, with the switch-to-regular note below.
 */
public class GameListFragment extends StoveCoreFragment {
    /**
     * Chooses the sub text: switchregulargame_ui_label_info1 when true,
     * settinggame_ui_label_subtitle otherwise.
     */
    private boolean isSwitchRegular;
    private String title;
    /**
     * A null or empty list leaves the body without rows.
     */
    private List<RosterModel.GameInfo> gameList;
    private String middleCode;
    private String funnelStep;
    /**
     * Touch areas created here and handed to drawTitleBar, which lays them over the icons.
     */
    private View vBack, vClose;

    public GameListFragment(boolean isSwitchRegular, String title, List<RosterModel.GameInfo> gameList, String middleCode, String funnelStep) {
        this.isSwitchRegular = isSwitchRegular;
        this.title = title;
        this.gameList = gameList;
        this.middleCode = middleCode;
        this.funnelStep = funnelStep;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = getActivity();
        View v = inflater.inflate(S.getLayoutId(c, "fragment_game_list"), container, false);
        setHomeLayoutSize((RelativeLayout) v.findViewById(S.getIdsId(c, "gamelist_background")));

        vBack = new View(c);
        vClose = new View(c);
        vBack.setOnClickListener(onClickListener);
        vClose.setOnClickListener(onClickListener);
        ((RelativeLayout) v.findViewById(S.getIdsId(c, "gamelist_frame_top"))).addView(drawTitleBar(c, title, vBack, vClose));

        LinearLayout llBody = (LinearLayout) v.findViewById(S.getIdsId(c, "gamelist_frame_body"));
        if (gameList != null) {
            for (RosterModel.GameInfo game : gameList) {
                // A null name means the manager has no name for this id, so the id itself is
                // shown.
                String name = GameListInfoManager.getInstance().getGameIdToGameName(game.getGameId());
                // Each row sits in a view_game_list_row container, inflated against llBody without
                // attaching and then added explicitly.
                LinearLayout row = (LinearLayout) inflater.inflate(S.getLayoutId(c, "view_game_list_row"), llBody, false);
                row.addView(drawRow(c, name == null ? game.getGameId() : name, game.getChrNick()));
                llBody.addView(row);
            }
        }
        ((TextView) v.findViewById(S.getIdsId(c, "gamelist_sub_text"))).setText(
                S.getString(c, isSwitchRegular ? "switchregulargame_ui_label_info1" : "settinggame_ui_label_subtitle"));

        // Sent on every onCreateView call, not once per fragment.
        AnalysisWrapper.getInstance().send(c, AnalysisWrapper.FunnalCode.Main.code(middleCode, funnelStep), AnalysisWrapper.ResultCode.Success);
        return v;
    }

    /**
     * The 660x82 title bar of the setting screens: back and close icons (with vBack and vClose as
     * their touch areas), the title and the orange line.
     */
    static ScalableLayout drawTitleBar(Context c, String title, View vBack, View vClose) {
        // Layout in 82 design units: 30x30 icons at y 22, touch areas 110x75 that are larger than
        // the icons, the title between x 100 and 560, and the orange line at y 80 to 82.
        ScalableLayout sl = new ScalableLayout(c, 660, 82);
        ImageView ivBack = new ImageView(c);
        ivBack.setBackgroundResource(S.getDrawableId(c, "navi_back_def"));
        sl.addView(ivBack, 25, 22, 30, 30);
        // The touch views are clickable and added after their icons, so they sit on top and
        // receive the taps.
        vBack.setClickable(true);
        sl.addView(vBack, 0, 0, 110, 75);

        ImageView ivClose = new ImageView(c);
        ivClose.setBackgroundResource(S.getDrawableId(c, "navi_close_def"));
        sl.addView(ivClose, 605, 22, 30, 30);
        vClose.setClickable(true);
        sl.addView(vClose, 550, 0, 110, 75);

        TextView tvTitle = new TextView(c);
        tvTitle.setText(title);
        tvTitle.setSingleLine(true);
        // Long titles are cut with an ellipsis on one line rather than wrapping.
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        tvTitle.setTextColor(Color.parseColor("#2e2e2e"));
        tvTitle.setGravity(Gravity.CENTER);
        sl.addView(tvTitle, 100, 0, 460, 75);
        sl.setScale_TextSize(tvTitle, 32);

        View vLine = new View(c);
        vLine.setBackgroundColor(Color.parseColor("#ec6e19"));
        sl.addView(vLine, 0, 80, 660, 2);
        return sl;
    }

    /**
     * A 660x90 row: the label on the left, the value (may be null) on the right, a divider below.
     */
    static ScalableLayout drawRow(Context c, String label, String value) {
        // Label spans x 50 to 410 and the right-aligned value x 410 to 610, leaving 50 units of
        // margin on each side; the 1-unit divider sits at y 89.
        ScalableLayout sl = new ScalableLayout(c, 660, 90);
        TextView tvLabel = new TextView(c);
        tvLabel.setText(label);
        tvLabel.setTextColor(Color.parseColor("#2e2e2e"));
        tvLabel.setGravity(Gravity.CENTER_VERTICAL);
        sl.addView(tvLabel, 50, 0, 360, 90);
        sl.setScale_TextSize(tvLabel, 27);

        TextView tvValue = new TextView(c);
        // A null value leaves the right-hand text empty, as in AccountFragment's certification
        // row.
        tvValue.setText(value);
        tvValue.setTextColor(Color.parseColor("#999999"));
        tvValue.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        sl.addView(tvValue, 410, 0, 200, 90);
        sl.setScale_TextSize(tvValue, 22);

        View vLine = new View(c);
        vLine.setBackgroundColor(Color.parseColor("#e8e8e8"));
        sl.addView(vLine, 0, 89, 660, 1);
        return sl;
    }

    private StoveSingleClickListener onClickListener = new StoveSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v == vBack) {
                // Back goes through the activity's back handling; close calls the inherited
                // finish().
                getActivity().onBackPressed();
            } else if (v == vClose) {
                finish();
            }
        }
    };
}
