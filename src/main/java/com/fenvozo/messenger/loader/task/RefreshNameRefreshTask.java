/*
 * Fills in missing roster names. Each round reads from the provider the member numbers of the
 * current account whose display_name is null or empty, asks the server about each with a
 * single-member roster search, and stores every result through RosterManager. It returns true once
 * a round finds no such member, and false after retry rounds that each still found some; a retry
 * of 0 returns false without a query.
 */
package com.fenvozo.messenger.loader.task;

import android.content.Context;
import android.database.Cursor;

import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.loader.MessengerLoadTask;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.xmpp.iq.MegaSearchSingleRosterPacket;

import org.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;

// Looks up on the server the roster members stored without a name, in up to `retry` rounds.
public class RefreshNameRefreshTask extends MessengerLoadTask<Boolean> {
    private final int retry;

    public RefreshNameRefreshTask(Context context, int retry) {
        super(context, false);
        this.retry = retry;
    }

    @Override
    public Boolean onTask() {
        for (int round = 0; round < retry; round++) {
            ArrayList<String> memberNos = new ArrayList<>();
            Cursor c = mContext.getContentResolver().query(ProviderManager.getInstance(mContext).getChatRosterUri(), new String[]{"member_no"},
                    "account=? AND (display_name IS NULL OR display_name='')", new String[]{MessengerSDK.getInstance().getAccountModel(mContext).getMemberNo()}, null);
            if (c != null) {
                while (c.moveToNext()) memberNos.add(c.getString(0));
                c.close();
            }
            // Ends the loop as soon as a round finds none; a first round that finds none returns
            // true without any server call.
            if (memberNos.isEmpty()) return true;
            for (String memberNo : memberNos) {
                IQ reply = RosterManager.request(mContext, new MegaSearchSingleRosterPacket(memberNo));
                // An error reply, or a reply of another type, leaves that member for the next
                // round.
                if (reply instanceof MegaSearchSingleRosterPacket && reply.getType() == IQ.Type.RESULT) {
                    RosterModel model = ((MegaSearchSingleRosterPacket) reply).getRosterModel();
                    if (model != null) RosterManager.getInstance().storeMember(mContext, model);
                }
            }
        }
        return false;
    }
}
