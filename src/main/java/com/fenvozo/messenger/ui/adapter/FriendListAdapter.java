/*
 * Cursor-backed list whose selection is a set of member numbers that callers change through
 * getSelectHashSet; bindView only mirrors that set into each row's check box, so code that changes
 * the set must call notifyDataSetChanged to redraw rows and report the new count. Every layout,
 * view and drawable id is looked up by name through P each time a row is created or bound.
 */
package com.fenvozo.messenger.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvozo.messenger.listener.CountChangeListener;
import com.fenvozo.messenger.state.PresenceSatus;
import com.fenvozo.messenger.util.P;

import java.util.HashSet;

// Rows of the friend tab: online icon, name, status message, and in edit mode a check box for the
// members selected. On each data change the count listener hears the row count, or in edit mode
// the selected count.
public class FriendListAdapter extends CursorAdapter {
    /**
     * Selected member_no values; getSelectHashSet hands out this same instance, so outside changes
     * show on the next bind.
     */
    private HashSet<String> selectHashSet = new HashSet<String>();
    /**
     * Decides both the check box visibility in each row and which number the count listener
     * receives.
     */
    private boolean editMode;
    private CountChangeListener countChangeListener;

    public FriendListAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    public void setSelectCountChangeListener(CountChangeListener countChangeListener) {
        this.countChangeListener = countChangeListener;
    }

    // Entering or leaving edit mode clears the selection.
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Clearing before notifyDataSetChanged makes the listener hear 0 on entering edit mode
        // instead of a leftover selection count.
        selectHashSet.clear();
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public HashSet<String> getSelectHashSet() {
        return selectHashSet;
    }

    @Override
    public void notifyDataSetChanged() {
        // The super call runs first so the reported count matches the current cursor; e.g. 12 rows
        // with 3 selected report 12 outside edit mode and 3 inside it.
        super.notifyDataSetChanged();
        if (countChangeListener != null) {
            countChangeListener.count(editMode ? selectHashSet.size() : getCount());
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(P.getLayoutId(context, "list_friend_cell"), parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // member_no is both the selection key and the label used when display_name is null or
        // empty.
        String memberNo = cursor.getString(cursor.getColumnIndex("member_no"));
        String name = cursor.getString(cursor.getColumnIndex("display_name"));
        // Status 1 (Online) picks live_icon_03; any other value, Offline 0 included, shows
        // live_icon_04.
        boolean online = cursor.getInt(cursor.getColumnIndex("status")) == PresenceSatus.Online.getNumber();
        ((TextView) view.findViewById(P.getIdsId(context, "tv_nickname"))).setText(P.isNull(name) ? memberNo : name);
        ((TextView) view.findViewById(P.getIdsId(context, "tv_status_msg"))).setText(cursor.getString(cursor.getColumnIndex("status_message")));
        ((ImageView) view.findViewById(P.getIdsId(context, "v_status"))).setImageResource(P.getDrawableId(context, online ? "live_icon_03" : "live_icon_04"));
        CheckBox cbPick = (CheckBox) view.findViewById(P.getIdsId(context, "cb_pick"));
        cbPick.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Set on every bind because list rows are recycled, so a reused view cannot keep another
        // member's check state.
        cbPick.setChecked(selectHashSet.contains(memberNo));
    }
}
