/*
 * Parses the update message into UpdateInfo in the constructor. The title, content and version
 * then show in the inflated fragment_update layout. Both buttons share onClick, which checks only
 * for btUpdate, so any other click counts as Cancel.
 */
package com.fenvozo.stovesdk.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.fragment.StoveCoreFragment;
import com.fenvozo.stovesdkcore.models.UpdateInfo;
import com.fenvozo.stovesdkcore.utils.S;
import com.fenvozo.stovesdkcore.utils.StoveGson;

/**
 * A new game version. Update opens the market and ends the login with 39009, on which the game
 * closes; update code 1 (optional) also offers Cancel, which lets the login go on.
 */
public class UpdateFragment extends StoveCoreFragment implements View.OnClickListener {
    private String requestId;
    private UpdateInfo updateInfo;
    private View btUpdate;

    public UpdateFragment(String requestId, String message) {
        this.requestId = requestId;
        // The JSON is parsed once, at construction, and onCreateView reads the result. A null
        // message gives a null updateInfo.
        updateInfo = StoveGson.gson.fromJson(message, UpdateInfo.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(S.getLayoutId(getActivity(), "fragment_update"), container, false);
        ((TextView) v.findViewById(S.getIdsId(getActivity(), "tv_update_title"))).setText(updateInfo.getTitle());
        ((TextView) v.findViewById(S.getIdsId(getActivity(), "tv_update_content"))).setText(updateInfo.getContent());
        ((TextView) v.findViewById(S.getIdsId(getActivity(), "tv_update_version"))).setText(updateInfo.getVersion());
        btUpdate = v.findViewById(S.getIdsId(getActivity(), "bt_update_update"));
        btUpdate.setOnClickListener(this);
        View btCancel = v.findViewById(S.getIdsId(getActivity(), "bt_update_cancel"));
        btCancel.setOnClickListener(this);
        // Cancel shows only for update code 1. Any other code hides it, leaving Update as the only
        // way on.
        btCancel.setVisibility(updateInfo.getUpdate_code() == 1 ? View.VISIBLE : View.GONE);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v == btUpdate) {
            // The market URL opens in a new task, and the login is ended right away without
            // waiting for the user to come back.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.getMarket_url())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            notifyLogin(getActivity(), requestId, 39009, "Update required", null);
        } else {
            // The cancel flag is stored before the login goes on.
            Stove.setUpdateCancel(true);
            continueLogin(getActivity(), requestId);
        }
    }
}
