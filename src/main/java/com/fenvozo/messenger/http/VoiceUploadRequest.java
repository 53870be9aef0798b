/*
 * Sends a voice message in two steps on one worker thread started by the constructor. upload posts
 * the file from MEGA_VOICE_PATH to the voice server with the account's access token and returns
 * the server's content key. sendVoiceMessage builds an XMPP message carrying that key, stores it
 * through MessageManager, then hands it to ConnectionManager. Any exception from either step ends
 * the thread and is only logged.
 */
package com.fenvozo.messenger.http;

import android.content.Context;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.manager.MessageManager;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.model.AttachModel;
import com.fenvozo.messenger.model.MegaMessage;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.MessageType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.state.SendState;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.xmpp.extension.FileExtension;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.Nick;
import org.json.JSONObject;

/**
 * Uploads a recorded voice file (multipart/form-data, part "file") on a worker thread. The answer's
 * content_key is then sent to the room as a "voice" file message and stored like a sent text.
 * A failed upload sends nothing.
 */
public class VoiceUploadRequest implements Runnable {
    private static final String TAG = "VoiceUploadRequest";
    private static final String BOUNDARY = "----MessengerVoiceBoundary";

    private Context mContext;
    private String mFileName;
    private String mRoomId;
    private String mUnReadString;
    private RoomType mRoomType;

    /**
     * Constructing the object starts the work, so no further call is needed; the fields are set
     * before start, so the thread sees them.
     */
    public VoiceUploadRequest(Context context, String fileName, String roomId, String unReadString, RoomType roomType) {
        mContext = context;
        mFileName = fileName;
        mRoomId = roomId;
        mUnReadString = unReadString;
        mRoomType = roomType;
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
            sendVoiceMessage(upload());
        } catch (Exception e) {
            Logger.e(TAG, "voice upload failed : " + e);
        }
    }

    private String upload() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(Define.FILE_VOICE_UPLOAD_SERVER).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        // The raw token is the whole Authorization value, with no scheme prefix.
        conn.setRequestProperty("Authorization", MessengerSDK.getInstance().getAccountModel(mContext).getAccessToken());
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

        OutputStream out = conn.getOutputStream();
        // A single multipart part named "file": header lines, then the file bytes, then the
        // closing boundary. The boundary string must not occur in the audio bytes.
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + mFileName
                + "\"\r\nContent-Type: audio/mp4\r\n\r\n").getBytes("UTF-8"));
        InputStream in = new FileInputStream(Define.MEGA_VOICE_PATH + "/" + mFileName);
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until read returns -1 at end of file.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        out.close();

        // The "\\A" delimiter makes the whole body one token. An empty body throws from next(),
        // and an HTTP error status throws from getInputStream; run logs both.
        JSONObject response = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        conn.disconnect();
        // A missing return_code counts as -1, so only an explicit 0 yields a content key.
        if (response.optInt("return_code", -1) != 0) {
            throw new Exception(response.optString("return_message"));
        }
        return response.getString("content_key");
    }

    private void sendVoiceMessage(String contentKey) {
        AccountModel accountModel = MessengerSDK.getInstance().getAccountModel(mContext);
        // Multi rooms use groupchat and every other RoomType a one-to-one chat, both addressed to
        // roomId@CHAT_SERVER_HOST.
        Message message = new Message(mRoomId + "@" + Define.CHAT_SERVER_HOST, mRoomType == RoomType.Multi ? Message.Type.groupchat : Message.Type.chat);
        message.setFrom(accountModel.getMemberNoAddress());
        message.addExtension(new Nick(accountModel.getCharacterName()));
        message.addExtension(new FileExtension("voice", contentKey));

        MegaMessage megaMessage = new MegaMessage();
        megaMessage.setMessage(message);
        megaMessage.setMessageType(MessageType.voice);
        megaMessage.addAttachFile(new AttachModel(MessageType.voice, contentKey));
        megaMessage.setTimeStamp(ConnectionManager.getInstance(mContext).getMessengerTime());
        megaMessage.setUnReadUser(mUnReadString);
        // When not logged in, the stored state is Sending rather than Sended.
        megaMessage.setSendStatus(ConnectionManager.getInstance(mContext).isLogin() ? SendState.Sended : SendState.Sending);

        // The stored copy is written before the packet is handed to sendPacket.
        if (mRoomType == RoomType.Multi) {
            MessageManager.insertSendMultiMessage(mContext, megaMessage);
        } else {
            MessageManager.insertSendSingleMessage(mContext, megaMessage);
        }
        ConnectionManager.getInstance(mContext).sendPacket(message, true);
    }
}
