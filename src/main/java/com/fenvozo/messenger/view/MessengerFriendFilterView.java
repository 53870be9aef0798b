/*
 * Shows one checkbox per relation, checked when its id is in the saved filter. On OK it stores the
 * checked ids as one comma-joined preference string and then calls onFriendFilterSelected; Back
 * stores nothing and calls onFriendFilterCancel. Either button first detaches the popup from its
 * container and hides that container. getSelectedFilters is static, so callers can read the same
 * string without building the view.
 */
package com.fenvozo.messenger.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.util.P;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The friend tab's filter popup (in rl_over_view): the relations (Facebook, contacts, messenger)
// whose friends the filter keeps. The choice is kept in shared preferences.
public class MessengerFriendFilterView extends RelativeLayout implements View.OnClickListener {
    /**
     * Parallel to BOXES: index i pairs a stored relation id with the checkbox id name of its row.
     * This order also fixes the order of ids written on OK.
     */
    private static final String[] RESOURCES = {"fb", "contact", Define.RELATION_MESSENGER_ID};
    private static final String[] BOXES = {"cb_facebook", "cb_address", "cb_stove"};

    public interface OnFriendFilterListener {
        void onFriendFilterSelected();

        void onFriendFilterCancel();
    }

    private OnFriendFilterListener listener;
    private CheckBox[] boxes = new CheckBox[RESOURCES.length];
    private View btOk;

    public MessengerFriendFilterView(Context context, OnFriendFilterListener listener) {
        super(context);
        this.listener = listener;
        LayoutInflater.from(context).inflate(P.getLayoutId(context, "mview_main_game_filter"), this);
        List<String> selected = Arrays.asList(getSelectedFilters(context));
        for (int i = 0; i < RESOURCES.length; i++) {
            boxes[i] = (CheckBox) findViewById(P.getIdsId(context, BOXES[i]));
            // Stored ids with no entry in RESOURCES are ignored, and a box whose id is absent
            // starts unchecked.
            boxes[i].setChecked(selected.contains(RESOURCES[i]));
        }
        btOk = findViewById(P.getIdsId(context, "bt_ok"));
        btOk.setOnClickListener(this);
        findViewById(P.getIdsId(context, "bt_back")).setOnClickListener(this);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("messenger_friend_filter", Context.MODE_PRIVATE);
    }

    // Resource ids of the selected relations; all of them until a choice is made.
    public static String[] getSelectedFilters(Context context) {
        String filters = prefs(context).getString("filters", TextUtils.join(",", RESOURCES));
        // An empty stored string means every box was cleared. It is mapped to an empty array
        // because splitting an empty string on commas would give one empty id.
        return filters.length() == 0 ? new String[0] : filters.split(",");
    }

    @Override
    public void onClick(View v) {
        // The parent must be read before removeView, which leaves getParent null. The popup
        // therefore has to sit inside a ViewGroup when a button is clicked.
        ViewGroup overView = (ViewGroup) getParent();
        overView.removeView(this);
        overView.setVisibility(GONE);
        if (v == btOk) {
            List<String> selected = new ArrayList<String>();
            for (int i = 0; i < RESOURCES.length; i++) {
                if (boxes[i].isChecked()) selected.add(RESOURCES[i]);
            }
            // With only the first two boxes checked this stores "fb,contact". apply updates the
            // in-memory preferences at once, so the listener called next already reads the new
            // choice.
            prefs(getContext()).edit().putString("filters", TextUtils.join(",", selected)).apply();
            listener.onFriendFilterSelected();
        } else {
            listener.onFriendFilterCancel();
        }
    }
}
