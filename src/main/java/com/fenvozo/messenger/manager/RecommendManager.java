/*
 * Stores the server's recommended members for the current account in the recommend table. Sending
 * and storing are split: reqRecommendFriendList only sends the request IQ, and addRecommendList
 * writes rows later when the reply is handed over. addRecommendList does not delete earlier rows,
 * so resetDatabase is the way to empty the account's list.
 */
package com.fenvozo.messenger.manager;

import android.content.ContentValues;
import android.content.Context;

import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.xmpp.iq.MegaRecommendPacket;

import org.jivesoftware.smack.packet.IQ;

import java.util.List;

// Members the server recommends to the account, kept in the recommend table.
public class RecommendManager {
    private static RecommendManager recommendManager;

    public static synchronized RecommendManager getInstance() {
        if (recommendManager == null) {
            recommendManager = new RecommendManager();
        }
        return recommendManager;
    }

    public void resetDatabase(Context context) {
        // Deletes only the current account's rows, and needs a logged-in account because its
        // member number is read.
        context.getContentResolver().delete(ProviderManager.getInstance(context).getRecommendUri(),
                ProviderManager.RECOMMEND_ACCOUNT + "=?", new String[]{MessengerSDK.getInstance().getAccountModel(context).getMemberNo()});
    }

    // The answer reaches ConnectionManager.processPacket, which hands it to addRecommendList.
    public void reqRecommendFriendList(Context context) {
        ConnectionManager.getInstance(context).sendPacket(new MegaRecommendPacket(), false);
    }

    public void addRecommendList(Context context, MegaRecommendPacket packet) {
        // Errors and any other IQ type are dropped without touching the table.
        if (packet.getType() != IQ.Type.RESULT) return;
        List<RosterModel> models = packet.getRosterModels();
        // An empty list makes a zero-length array, so bulkInsert gets no rows.
        ContentValues[] rows = new ContentValues[models.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put(ProviderManager.RECOMMEND_ACCOUNT, MessengerSDK.getInstance().getAccountModel(context).getMemberNo());
            rows[i].put(ProviderManager.RECOMMEND_MEMBER_NO, models.get(i).getMemberNo());
            rows[i].put(ProviderManager.RECOMMEND_DISPLAY_NAME, models.get(i).getDisplayName());
            // Stores the profile key form, as the roster table does.
            rows[i].put(ProviderManager.RECOMMEND_PROFILE_URL, models.get(i).getProfileUrlKey());
            rows[i].put(ProviderManager.RECOMMEND_STATUS_MESSAGE, models.get(i).getStatusMsg());
        }
        context.getContentResolver().bulkInsert(ProviderManager.getInstance(context).getRecommendUri(), rows);
    }
}
