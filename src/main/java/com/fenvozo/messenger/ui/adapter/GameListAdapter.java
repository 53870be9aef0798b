/*
 * Cursor adapter over rows with a resource_id column that maps each id to a display name through
 * GameListInfoManager at bind time. Auto-requery is off, so content changes reach the list only
 * when its owner swaps in a new cursor or notifies it.
 */
package com.fenvozo.messenger.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvozo.messenger.manager.GameListInfoManager;
import com.fenvozo.messenger.util.P;

// The games a member plays (resource-info rows): the game's name, or its id when the game list
// does not know it.
public class GameListAdapter extends CursorAdapter {

    public GameListAdapter(Context context, Cursor c) {
        super(context, c, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(P.getLayoutId(context, "list_friend_game_cell"), parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String gameId = cursor.getString(cursor.getColumnIndex("resource_id"));
        // A null name means the manager does not know this id, so the raw id is shown instead.
        String gameName = GameListInfoManager.getInstance().getGameIdToGameName(gameId);
        ((TextView) view.findViewById(P.getIdsId(context, "tv_game_name"))).setText(gameName == null ? gameId : gameName);
    }
}
