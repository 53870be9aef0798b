/*
 * Stores, updates and reads chat message rows through the app's content provider, always scoped to
 * the current account's member number. Received messages are upserted: an update keyed on account,
 * date, recipient and sender runs first, and only when it matches nothing is an insert built and
 * applied in one batch with a room thread operation from RoomManager. Sent messages are inserted
 * directly with their send state and unread user list, and later calls change send state, read
 * counts or a help message payload by msgId. Help messages are kept as HelpExtension XML in
 * msg_attach and turned back into models by convertXmlToHelpMessage. The synchronized static
 * methods share the class lock, so the inserts and updates made through them run one at a time.
 */
package com.fenvozo.messenger.manager;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.model.EmoticonItem;
import com.fenvozo.messenger.model.HelpMessageModel;
import com.fenvozo.messenger.model.MegaMessage;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.MessageType;
import com.fenvozo.messenger.state.RoomState;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.state.SendState;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.xmpp.extension.EmoticonExtension;
import com.fenvozo.messenger.xmpp.extension.FileExtension;
import com.fenvozo.messenger.xmpp.extension.HelpExtension;

import java.io.StringReader;
import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.Nick;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MessageManager{

	private static final String TAG = "MessageManager";

	/**
	 * Holds the single instance handed out by getInstance; sendHelpResponseMessage is the only
	 * member that needs an instance, since every other method is static.
	 */
	private static MessageManager messageManager;
	
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static MessageManager getInstance(){
		if(messageManager == null){
			messageManager = new MessageManager();
		}

		return messageManager;
	}

	/**
	 * Returns true when no existing row matched and an insert was attempted. isFirst is set before
	 * the batch runs, so true is also returned when applyBatch throws and the error is only
	 * logged.
	 */
	public static synchronized boolean insertReceivedSingleMessage(Context context, MegaMessage megaMessage){
		
		Logger.i(TAG, "insertReceivedSingleMessage()");
		boolean isFirst = false;
		Message message = megaMessage.getMessage();

		ContentResolver cr = context.getContentResolver();

		ContentValues cv = new ContentValues();
		// parseName keeps the part of the address before the '@', so "1234@host/res" becomes
		// "1234"; msg_to and msg_from hold these bare names.
		String to = StringUtils.parseName(message.getTo());
		String from = StringUtils.parseName(message.getFrom());
		cv.put("account", MessengerSDK.getInstance().getAccountModel(context).getMemberNo());
		cv.put("msg_to", to);
		cv.put("msg_from", from);
		cv.put("msg_date", megaMessage.getTimeStamp());

		// Matches a repeat delivery of the same message: same account, same timestamp, same
		// recipient and same sender. sqlValue quotes the text values, while msg_date is numeric
		// and left unquoted.
		String whereClause = "account=" + sqlValue(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())
		+ " AND msg_date=" + megaMessage.getTimeStamp()
		+ " AND msg_to=" + sqlValue(to)
		+ " AND msg_from=" + sqlValue(from);

		// A body made only of whitespace leaves the message column out of cv, so an update of an
		// existing row keeps that row's stored text.
		if(message.getBody() != null && message.getBody().trim().length() > 0)
			cv.put("message", message.getBody().trim());

		// The stored type is chosen by precedence: attachment first, then emoticon, then help
		// message, then the message's own type. Only the first attachment's key and type are
		// recorded.
		if(megaMessage.hasAttachFile()) {
			cv.put("msg_attach", megaMessage.getAttachFiles().get(0).getContentKey());
			cv.put("msg_message_type", megaMessage.getAttachFiles().get(0).getAttachType().getNumber());
		} else if(megaMessage.hasEmoticon()) {
			// Emoticons are stored as "categoryUid|uid", for example "12|345"; getMessage passes
			// this string back to EmoticonManager to rebuild the item.
			cv.put("msg_attach", megaMessage.getEmoticonItem().getCategoryUid()+"|"+megaMessage.getEmoticonItem().getUid());
			cv.put("msg_message_type", MessageType.Emoticon.getNumber());
		} else if(megaMessage.getHelpMessage() != null) {
			HelpExtension helpExtension = new HelpExtension(megaMessage.getHelpMessage(), megaMessage.getHelpMessage().getType());
			cv.put("msg_attach", helpExtension.toXML());
			// The game id is shown by name when GameListInfoManager knows it, and otherwise as the
			// raw id. For example, an unknown id "g1" gives the body "[g1]".
			String gameName = GameListInfoManager.getInstance().getGameIdToGameName(helpExtension.getHelpMessage().getGameId());
			if(gameName == null) gameName = helpExtension.getHelpMessage().getGameId();
			// This changes only the Message object, which later code reaches through megaMessage
			// (such as updateSingleRoomThread below). The message column in cv was filled above
			// and is not affected.
			message.setBody("["+gameName+"]");
		     
			cv.put("msg_message_type", MessageType.HelpMessage.getNumber());
		} else {
			cv.put("msg_message_type", megaMessage.getMessageType().getNumber());
		}
		// parseResource takes the part after the '/' of the sender's full address.
		cv.put("msg_resource", StringUtils.parseResource(megaMessage.getMessage().getFrom()));
		cv.put("sender_nick", megaMessage.getSenderName());
		cv.put("msg_send_state", SendState.Sended.getNumber());
		
		/**
		 * 현재 채팅방의 방아이디와 메시지 받은거 가져와서 비교한다.
		 */
		String currentChatroomId = RoomManager.getInstance().getCurrentConversationRoomId();
	
		// A row is marked unread (1) only for notification messages, and only when the user is not
		// in that sender's room with the room open. For example, with the current room "1234"
		// open, a message from "1234" gets 0 and one from "5678" gets 1. Messages that are not
		// notifications always get 0.
		if(megaMessage.isNotiMessage() && (currentChatroomId == null || !currentChatroomId.equals(StringUtils.parseName(message.getFrom())) || RoomManager.getInstance().getCurrentConversationState() != RoomState.Open)) {
			cv.put("msg_read_count", 1);
		} else {
			cv.put("msg_read_count", 0);
		}	

		cv.put("msg_send_state", SendState.Sended.getNumber());
		
		cv.put("msgId", message.getPacketID());
		cv.put("msg_thread_type", RoomType.Single.getNumber());

		ArrayList<ContentProviderOperation> batchInsertSingleMessage = new ArrayList<ContentProviderOperation>();

		// The update doubles as an existence check: a count above zero means the message was
		// already stored and has now been refreshed, so nothing is inserted and false is returned.
		int count = cr.update(ProviderManager.getInstance(context).getChatMessageUri(), cv, whereClause, null);

		if(count == 0) {
			isFirst = true;
			ContentProviderOperation.Builder chatMessageBuilder = ContentProviderOperation.newInsert(ProviderManager.getInstance(context).getChatMessageUri());
			chatMessageBuilder.withValues(cv);
			batchInsertSingleMessage.add(chatMessageBuilder.build());

			// The room thread is touched only for the listed content types. Any other type gets a
			// message row but leaves the room thread as it was.
			MessageType messageType = MessageType.get(cv.getAsInteger("msg_message_type"));

			switch(messageType) {
			case defaultMessage:
			case image:
			case voice:
			case Emoticon:
			case SearchMsg:
			case HelpMessage:
				batchInsertSingleMessage.add((RoomManager.getInstance().updateSingleRoomThread(context, megaMessage)));
				break;
			}
			
			// The message insert and the room thread operation go into one applyBatch call. A
			// failure is logged, and the caller is not told.
			try {
				if(!batchInsertSingleMessage.isEmpty()){
					context.getContentResolver().applyBatch(ProviderManager.providerAuthority, batchInsertSingleMessage);
				}
			} catch (Exception e) {
				Logger.e(TAG, "insertReceivedSingleMessage insert Error...");
			}	
		}

		return isFirst;
	}
	
	
	/**
	 * 싱글 메시지 발송시 저장
	 *
	 */
	public static synchronized void insertSendSingleMessage(Context context, MegaMessage megaMessage) {

		// Inserts without any duplicate check. msg_date is the messenger clock from
		// ConnectionManager, not the message's own timestamp.
		Logger.i(TAG, "insertSingleMessage() - "+megaMessage.getSendStatus());
		Message message = megaMessage.getMessage();

		ContentValues cv = new ContentValues();
		cv.put("account", MessengerSDK.getInstance().getAccountModel(context).getMemberNo());
		cv.put("msg_to", StringUtils.parseName(message.getTo()));			
		cv.put("msg_date", ConnectionManager.getInstance(context).getMessengerTime());
		cv.put("msg_from", StringUtils.parseName(message.getFrom()));
		if(!P.isNull(message.getBody())){
			cv.put("message", message.getBody().trim());
		}
		// The message's own type is kept for attachments and emoticons. Only help messages
		// override it, unlike the received path, which derives the type from the attachment.
		cv.put("msg_message_type", megaMessage.getMessageType().getNumber());
		if(megaMessage.hasAttachFile()){
			cv.put("msg_attach", megaMessage.getAttachFiles().get(0).getContentKey());
		} else if(megaMessage.getHelpMessage() != null) {
			cv.put("msg_attach", new HelpExtension(megaMessage.getHelpMessage(), megaMessage.getHelpMessage().getType()).toXML());
			cv.put("msg_message_type", MessageType.HelpMessage.getNumber());
		
		} else if(megaMessage.hasEmoticon()) {
			cv.put("msg_attach", megaMessage.getEmoticonItem().getCategoryUid()+"|"+megaMessage.getEmoticonItem().getUid());
		}if(!P.isNull(megaMessage.getSenderName()))
			cv.put("sender_nick", megaMessage.getSenderName());
		cv.put("msg_send_state", megaMessage.getSendStatus().getNumber());

		/**
		 * 현재 채팅방의 방아이디와 메시지 받은거 가져와서 비교한다.
		 */
		String currentChatroomId = RoomManager.getInstance().getCurrentConversationRoomId();
	
		// Inside the matching room the row gets read count 0 and no unread list. Otherwise only
		// unread_userlist is written, and msg_read_count keeps whatever default the provider
		// gives.
		if(currentChatroomId != null && RoomManager.getInstance().getCurrentConversationRoomId().equals(StringUtils.parseName(message.getFrom()))){
			cv.put("msg_read_count", 0);
		}else{
			// updateReceivedReadCount finds users in this list with the pattern '%id,%', so an id
			// is only matched when a comma follows it.
			cv.put("unread_userlist", megaMessage.getUnReadUser());
		}
		cv.put("msgId", message.getPacketID());
		cv.put("msg_thread_type", RoomType.Single.getNumber());


		ArrayList<ContentProviderOperation> batchOperation = new ArrayList<ContentProviderOperation>();

		ContentProviderOperation.Builder chatMessageBuilder = ContentProviderOperation.newInsert(ProviderManager.getInstance(context).getChatMessageUri());
		chatMessageBuilder.withValues(cv);
		batchOperation.add(chatMessageBuilder.build());

		// For sent messages the single room thread is always updated, whatever the message type.
		batchOperation.add(RoomManager.getInstance().updateSingleRoomThread(context, megaMessage));
		
		try {
			if(!batchOperation.isEmpty()){
				context.getContentResolver().applyBatch(ProviderManager.providerAuthority, batchOperation);
			}
		} catch (Exception e) {
			Logger.e(TAG, "insertSendSingleMessage Error");
		}	
	}
	
	/**
	 * 그룹 메시지 발송시 로컬디비에 저장
	 *
	 */
	public static synchronized void insertSendMultiMessage(Context context, MegaMessage megaMessage) {
		
		// Builds its row like insertSendSingleMessage, with these differences: the unread user
		// list is always stored, no read count is set, and the thread type and room update are for
		// multi rooms.
		Message message = megaMessage.getMessage();
		Logger.i(TAG, "insertSendMultiMessage() Type : "+message.getType());
		
		ContentValues cv = new ContentValues();
		cv.put("account", MessengerSDK.getInstance().getAccountModel(context).getMemberNo());
		cv.put("msg_to", StringUtils.parseName(message.getTo()));			
		cv.put("msg_date", ConnectionManager.getInstance(context).getMessengerTime());
		cv.put("msg_from", StringUtils.parseName(message.getFrom()));
		if(!P.isNull(message.getBody())){
			cv.put("message", message.getBody().trim());
		}
		cv.put("msg_message_type", megaMessage.getMessageType().getNumber());
		if(megaMessage.hasAttachFile()){
			cv.put("msg_attach", megaMessage.getAttachFiles().get(0).getContentKey());
		} else if(megaMessage.getHelpMessage() != null) {
			cv.put("msg_attach", new HelpExtension(megaMessage.getHelpMessage(), megaMessage.getHelpMessage().getType()).toXML());
			cv.put("msg_message_type", MessageType.HelpMessage.getNumber());
		} else if(megaMessage.hasEmoticon()) {
			cv.put("msg_attach", megaMessage.getEmoticonItem().getCategoryUid()+"|"+megaMessage.getEmoticonItem().getUid());
		}
		
		if(!P.isNull(megaMessage.getSenderName()))
			cv.put("sender_nick", megaMessage.getSenderName());
		
		cv.put("msg_send_state", megaMessage.getSendStatus().getNumber());	
		cv.put("unread_userlist", megaMessage.getUnReadUser());
		
		cv.put("msgId", message.getPacketID());
		cv.put("msg_thread_type", RoomType.Multi.getNumber());

		ArrayList<ContentProviderOperation> batchOperation = new ArrayList<ContentProviderOperation>();

		ContentProviderOperation.Builder chatMessageBuilder = ContentProviderOperation.newInsert(ProviderManager.getInstance(context).getChatMessageUri());
		chatMessageBuilder.withValues(cv);
		batchOperation.add(chatMessageBuilder.build());

		batchOperation.add(RoomManager.getInstance().updateMultiRoomThread(context, megaMessage));
		
		try {
			if(!batchOperation.isEmpty()){
				context.getContentResolver().applyBatch(ProviderManager.providerAuthority, batchOperation);
			}
		} catch (Exception e) {
			Logger.e(TAG, "insertSendMultiMessage insert Error...");
		}	
	}
	
	/**
	 * Insert Received CHAT MESSAGE
	 *
	 */
	public static synchronized boolean insertReceivedMultiMessage(Context context, MegaMessage megaMessage){
		
		Message message = megaMessage.getMessage();
		Logger.i(TAG, "insertReceivedMessage()");
		boolean isFirst=false;

		String whereClause = null;

		ContentResolver cr = context.getContentResolver();

		ContentValues cv = new ContentValues();
		cv.put("account", MessengerSDK.getInstance().getAccountModel(context).getMemberNo());

		// With no sender member number, only the address-based fields below are filled and
		// sender_member_no stays unset.
		if(megaMessage.getSenderMemberNo() != null) {
			String senderMemberNo = megaMessage.getSenderMemberNo();
			
			if(senderMemberNo.equals(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())){
				
				// skip a message of our own that is already stored
				boolean hasSenderMsg = false;
				try{
					// Looks up the account's own message by packet id. This assignment also sets
					// whereClause, but the date-based clause below replaces it whenever message is
					// non-null.
					String senderWhereClause = whereClause = "account=" + sqlValue(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())
		            + " AND msgId=" + sqlValue(message.getPacketID())
		            + " AND msg_from=" + sqlValue(senderMemberNo);
					
					Cursor c = cr.query(ProviderManager.getInstance(context).getChatMessageUri(), null, senderWhereClause, null, null);
					
					if(c != null){
						if(c.getCount() > 0){
							hasSenderMsg=true;
						}

						c.close();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// The own message is already present, so nothing is written and false is returned.
				if(hasSenderMsg){
					return false;
				}
			}
			
			cv.put("sender_member_no", megaMessage.getSenderMemberNo());
			
			// When the sender's number equals the name in the to-address, to and from are swapped
			// on the Message itself. The stored msg_to and msg_from, the where clause and the
			// read-count room comparison below then all use the swapped values.
			if(senderMemberNo.equals(StringUtils.parseName(message.getTo())) &&  message != null ){
				String senderId = message.getTo();
				String myId = message.getFrom();
				message.setTo(myId);
				message.setFrom(senderId);
			}
			
		} 

		if(message != null) {

			String to = StringUtils.parseName(message.getTo());
			String from = StringUtils.parseName(message.getFrom());
	
			whereClause = "account=" + sqlValue(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())
			+ " AND msg_date=" + megaMessage.getTimeStamp()
			+ " AND msg_to=" + sqlValue(to)
			+ " AND msg_from=" + sqlValue(from);
	
			cv.put("msg_to", to);
			cv.put("msg_from", from);
			cv.put("msgId", message.getPacketID());
	
			// msg_resource is written only when the sender address carries a resource part.
			// Otherwise the column is left out.
			String resource = StringUtils.parseResource(megaMessage.getMessage().getFrom());
			if(resource != null) {
				cv.put("msg_resource", resource);
			}
	
			if(message.getBody() != null) {
				cv.put("message", message.getBody().trim());
			}
	
			if(megaMessage.getSenderName() != null){
				cv.put("sender_nick", megaMessage.getSenderName());
			}
		}
		// msg_date is set outside the null check, so it is stored even if no address fields were
		// filled.
		cv.put("msg_date", megaMessage.getTimeStamp());

		String currentChatroomId = RoomManager.getInstance().getCurrentConversationRoomId();
		// Uses the same unread rule as insertReceivedSingleMessage: only notification messages
		// arriving outside the open room for that sender are counted as unread.
		if(megaMessage.isNotiMessage() && (currentChatroomId == null || !currentChatroomId.equals(StringUtils.parseName(message.getFrom())) || RoomManager.getInstance().getCurrentConversationState() != RoomState.Open)) {
			cv.put("msg_read_count", 1);
		} else {
			cv.put("msg_read_count", 0);
		}


		cv.put("msg_message_type", megaMessage.getMessageType().getNumber());
		if(megaMessage.hasAttachFile()) {
			cv.put("msg_attach", megaMessage.getAttachFiles().get(0).getContentKey());
			cv.put("msg_message_type", megaMessage.getAttachFiles().get(0).getAttachType().getNumber());
		} else if(megaMessage.hasEmoticon()) {
			cv.put("msg_attach", megaMessage.getEmoticonItem().getCategoryUid()+"|"+megaMessage.getEmoticonItem().getUid());
			cv.put("msg_message_type", MessageType.Emoticon.getNumber());
		} else if(megaMessage.getHelpMessage() != null) {
			cv.put("msg_attach", new HelpExtension(megaMessage.getHelpMessage(), megaMessage.getHelpMessage().getType()).toXML());
			cv.put("msg_message_type", MessageType.HelpMessage.getNumber());
		} else {
			cv.put("msg_message_type", megaMessage.getMessageType().getNumber());
		}
		cv.put("msg_send_state", SendState.Sended.getNumber());
		cv.put("msg_thread_type", RoomType.Multi.getNumber());

		// Join and leave events store the member list from RoomManager in msg_attach, replacing
		// any attachment value set above. They are inserted with no duplicate check and no room
		// thread update, and the method returns false for them.
		if(megaMessage.getMessageType() == MessageType.InMsg || megaMessage.getMessageType() == MessageType.OutMsg) {
			cv.put("msg_attach", RoomManager.getInstance().makeInOuntUserList(context, megaMessage.getProcessMembers()));
			cr.insert(ProviderManager.getInstance(context).getChatMessageUri(), cv);
		} else if (megaMessage.getMessageType() == MessageType.InviteMsg) {
			isFirst = true;
			cv.put("msg_attach", megaMessage.getInviteMsg());
			cr.insert(ProviderManager.getInstance(context).getChatMessageUri(), cv);
		} else { 
			ArrayList<ContentProviderOperation> batchOperation = new ArrayList<ContentProviderOperation>();

			// Every other type uses the same update-then-insert upsert as single messages, keyed
			// on account, timestamp, recipient and sender.
			int count = cr.update(ProviderManager.getInstance(context).getChatMessageUri(), cv, whereClause, null);

			if(count == 0) {
				Logger.e(TAG, "not exist message");
				isFirst = true;
				ContentProviderOperation.Builder chatMessageBuilder = ContentProviderOperation.newInsert(ProviderManager.getInstance(context).getChatMessageUri());
				chatMessageBuilder.withValues(cv);
				batchOperation.add(chatMessageBuilder.build());

				MessageType messageType = MessageType.get(cv.getAsInteger("msg_message_type"));

				// As in the single path, only these content types refresh the multi room thread.
				switch(messageType) {
				case defaultMessage:
				case image:
				case voice:
				case Emoticon:
				case SearchMsg:
				case HelpMessage:
					batchOperation.add(RoomManager.getInstance().updateMultiRoomThread(context, megaMessage));
					break;
				}

				try {
					if(!batchOperation.isEmpty()){
						cr.applyBatch(ProviderManager.providerAuthority, batchOperation);
					}
				} catch (Exception e) {
					Logger.e(TAG, "insertReceivedMultiMessage update Error...");
				}	
			} else {
				Logger.e(TAG, "exist message");
			}
		}

		return isFirst;
	}	
	
	/**
	 * Records that readUserId has read one message, or with isAll every message up to it, in the
	 * conversation with fromNo. The change is sent to the provider's read-decrement URI with
	 * readUserId as the value.
	 */
	public static synchronized void updateReceivedReadCount(Context context, String fromNo, String packetId, String readUserId, long date, boolean isAll){	

		Logger.i(TAG, "updateReceivedReadCount()");

		// A full address is cut down to its name only when it contains the chat host. For example,
		// "5678@host/res" becomes "5678", while "5678" stays as it is.
		String readUser = -1 < readUserId.indexOf(Define.CHAT_SERVER_HOST) ? StringUtils.parseName(readUserId) : readUserId;
		ContentResolver cr = context.getContentResolver();
		ContentValues cv = new ContentValues();
		
		String selection = null;
		cv.put("readUserId", readUser); 

		// With isAll, the stored date of packetId replaces the caller's date when that row exists;
		// otherwise the date argument is used. Every row to fromNo at or before that date whose
		// unread list contains the reader is then selected. For example, a stored date of 1000
		// selects all such rows with msg_date up to 1000.
		if(isAll) {
			Cursor readCursor = cr.query(ProviderManager.getInstance(context).getChatMessageUri(), null, "account="+sqlValue(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())+" AND "+
										"msg_to="+sqlValue(fromNo)+" AND msgId="+sqlValue(packetId), null, null);
			if(readCursor != null) {
				if(readCursor.getCount() > 0) {
					readCursor.moveToFirst();
					date = readCursor.getLong(readCursor.getColumnIndexOrThrow("msg_date"));
				}

				readCursor.close();
			}

			selection = "account="+sqlValue(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())+" AND "
																							+ "msg_to="+sqlValue(fromNo)+" AND "
																							+ "msg_date<="+date+" AND "
																							+ "unread_userlist like "+sqlValue("%"+readUser+",%");	
		} else { 
			 // Without isAll, only the row with this packet id is selected, and only while the
			 // reader is still in its unread list.
			 selection = "account="+sqlValue(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())+" AND "
			 																				+ "msg_to="+sqlValue(fromNo)+" AND "
			 																				+ "msgId="+sqlValue(packetId)+" AND unread_userlist like "+sqlValue("%"+readUser+",%");		
		}

		cr.update(ProviderManager.getInstance(context).getChatMessageReadDecrementUri(), cv, selection, null); 
	}
	
	/**
	 * Clears the unread mark on every message from with and sends a single receipt for the newest
	 * one. Nothing happens when no unread rows exist.
	 */
	public static synchronized void updateAllMesageReadCount(Context context, String with){
		Logger.i(TAG, "updateAllMesageReadCount()");

		ContentResolver cr = context.getContentResolver();
		String selection = "account="+sqlValue(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())+" AND "+
				"msg_from=" + sqlValue(with) + " AND msg_read_count=1";

		// The sort order carries "LIMIT 1" so the cursor holds only the newest unread row, which
		// gives the date and id for the receipt.
		Cursor messageCursor = cr.query(ProviderManager.getInstance(context).getChatMessageUri(), null, selection, null, "msg_date DESC LIMIT 1");
		long messageDate = 0;
		String messageId = null;
		String sender = null;
		RoomType roomType = null;

		if(messageCursor != null) {
			if(messageCursor.getCount() > 0) {
				messageCursor.moveToFirst();

				messageDate = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("msg_date"));
				messageId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("msgId"));
				roomType = RoomType.get(messageCursor.getInt(messageCursor.getColumnIndexOrThrow("msg_thread_type")));

				// In multi rooms msg_from is the room and sender_member_no identifies the person,
				// so the receipt goes to that member. In single rooms msg_from is the person.
				if(roomType == RoomType.Multi) {
					sender = messageCursor.getString(messageCursor.getColumnIndexOrThrow("sender_member_no"));
				} else {
					sender = messageCursor.getString(messageCursor.getColumnIndexOrThrow("msg_from"));
				}

				ContentValues cv = new ContentValues();

				/**
				 * 수정 TODO
				 * 해당유저만 수정해도 문제 없음...?
				 */
				cv.put("msg_read_count", 0);
				// Reuses the same selection, so every unread row from with is cleared, not only
				// the newest one.
				cr.update(ProviderManager.getInstance(context).getChatMessageUri(), cv, selection, null);  //중요

				// A single receipt with the flag set to true stands for all messages up to
				// messageDate. This matches the isAll path of updateReceivedReadCount.
				ConnectionManager.getInstance(context).sendReceipt(with, roomType, messageId, sender, messageDate, true);
			}
			messageCursor.close();
		}
	}


	/**
	 * remove message 
	 * @param context
	 * @param from 보낸사람 id
	 * @param to 내 아이디 //받은사람
	 * @param messageId
	 */
	public static synchronized void removeMessage(Context context, String from, String to, String messageId) {
		// Deletes a row only when account, sender, recipient and packet id all match. Nothing is
		// deleted if any of them differs.
		ContentResolver cr = context.getContentResolver();
		String selection = "account="+sqlValue(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())+" AND "
						+ "msg_from=" + sqlValue(from) + " AND msg_to="+sqlValue(to)+
						" AND msgId=" + sqlValue(messageId);
		cr.delete(ProviderManager.getInstance(context).getChatMessageUri(), selection, null);
	}

	/**
	 * Rebuilds a sendable Smack Message from a stored row, or returns null when no row has this
	 * packet id. When several rows match, the first is used.
	 */
	public static synchronized Message getMessage(Context context, String messageId) {
		Message message = null;
		ContentResolver cr = context.getContentResolver();
		
		Cursor messageCursor = cr.query(ProviderManager.getInstance(context).getChatMessageUri(), null, "account="+sqlValue(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())+" AND msgId="+sqlValue(messageId), null, null);

		if(messageCursor != null) {
			if(messageCursor.getCount() > 0) {
				messageCursor.moveToFirst();
				message = new Message();
				RoomType roomType = RoomType.get(messageCursor.getInt(messageCursor.getColumnIndexOrThrow("msg_thread_type")));
				
				if(roomType == RoomType.Single) {
					message.setType(Message.Type.chat);
				} else {
					message.setType(Message.Type.groupchat);
				}

				message.setPacketID(messageCursor.getString(messageCursor.getColumnIndexOrThrow("msgId")));
				// Stored names are bare, so the chat host is appended again to form full
				// addresses, for example "1234" becomes "1234@" plus Define.CHAT_SERVER_HOST.
				message.setTo(messageCursor.getString(messageCursor.getColumnIndexOrThrow("msg_to"))+"@"+Define.CHAT_SERVER_HOST);
				message.setFrom(messageCursor.getString(messageCursor.getColumnIndexOrThrow("msg_from"))+"@"+Define.CHAT_SERVER_HOST);
				// The nickname always comes from the current account, not from the stored
				// sender_nick.
				message.addExtension(new Nick(MessengerSDK.getInstance().getAccountModel(context).getCharacterName()));

				MessageType attachType = MessageType.get(messageCursor.getInt(messageCursor.getColumnIndexOrThrow("msg_message_type")));
				String mAttach = messageCursor.getString(messageCursor.getColumnIndexOrThrow("msg_attach"));

				// Only defaultMessage gets a body. Media, emoticon and help types carry their
				// content as an extension only, and any other type is rebuilt with neither.
				switch(attachType) {
				case defaultMessage:
					message.setBody(messageCursor.getString(messageCursor.getColumnIndexOrThrow("message")));
					break;
				case image:
					message.addExtension(new FileExtension("image", mAttach));
					break;
				case voice:
					message.addExtension(new FileExtension("voice", mAttach));
					break;
				case Emoticon:
					EmoticonItem emoticonItem = EmoticonManager.getInstance(context).getEmoticonItem(context, mAttach);
					message.addExtension(new EmoticonExtension(emoticonItem));
					break;
				case HelpMessage:
					// Help messages use the normal type, matching how parseJsonToHelpMessage and
					// sendHelpResponseMessage build them. The model is parsed back from the XML
					// stored in msg_attach.
					message.setType(Message.Type.normal);
					HelpMessageModel helpMessageModel = convertXmlToHelpMessage(mAttach);
					message.addExtension(new HelpExtension(helpMessageModel, helpMessageModel.getType()));
					break;
				}
			}

			messageCursor.close();
		}

		return message;
	}
	
	/**
	 * 메시지 payload 변경
	 * @param context
	 * @param messageId
	 * @param fromUserId
	 * @param helpMessage
	 */
	public static synchronized void updateAcceptHelpMessage(Context context, String messageId, String fromUserId, HelpMessageModel helpMessage){
		
		// Replaces the stored help payload of one message from fromUserId with freshly serialized
		// XML. The other columns are left unchanged.
		Logger.i(TAG, "updateAcceptHelpMessage()");
		ContentResolver cr = context.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("msg_attach", new HelpExtension(helpMessage, helpMessage.getType()).toXML());
		
		String selection = "account="+sqlValue(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())+" AND "
								+ "msg_from = "+sqlValue(fromUserId)+" AND msgId="+sqlValue(messageId);
	
		cr.update(ProviderManager.getInstance(context).getChatMessageUri(), cv, selection, null);  //중요
	}

	/**
	 * UPDATE SEND MESSAGE STATUS 
	 * @param context
	 * @param messageId
	 * @param sendStatus
	 */
	public static ContentProviderOperation updateSendMessageStatusBuilder(Context context, String messageId, SendState sendStatus, String userList) {

		// Returns an update operation for a caller's batch, or null when the account has no member
		// number and the state is not Fail. Callers must check for null before adding the result
		// to a batch.
		ContentProviderOperation.Builder builder = null;
		ContentValues cv = new ContentValues();
		cv.put("msg_send_state", sendStatus.getNumber());
		// Every status change also resets msg_date to the current messenger time.
		cv.put("msg_date", ConnectionManager.getInstance(context).getMessengerTime());
		if(userList != null) {
			cv.put("unread_userlist", userList);
		} 

		if(MessengerSDK.getInstance().hasAccountMemberNo(context)) {
			builder = ContentProviderOperation.newUpdate(ProviderManager.getInstance(context).getChatMessageUri());
			builder.withValues(cv);
			// Uses selection arguments instead of sqlValue; the provider binds them as parameters.
			builder.withSelection("account=? AND msgId=?", 
					new String[]{MessengerSDK.getInstance().getAccountModel(context).getMemberNo(), messageId});
		} else {
			if(sendStatus == SendState.Fail) {
				builder = ContentProviderOperation.newUpdate(ProviderManager.getInstance(context).getChatMessageUri());
				builder.withValues(cv);
				// Without an account member number only a failure is recorded, and it matches
				// msgId across every account.
				builder.withSelection("msgId= ?", new String[]{messageId});
			}
		}

		return (builder == null)?null:builder.build();
	}
	
	/**
	 * UPDATE SEND MESSAGE STATUS 
	 * @param context
	 * @param messageId
	 * @param sendStatus
	 */
	public static synchronized void updateSendMessageStatus(Context context, String messageId, SendState sendStatus, String userList) {

		// Does the same work as updateSendMessageStatusBuilder but applies it at once, using
		// quoted literals in place of selection arguments.
		ContentResolver cr = context.getContentResolver();

		ContentValues cv = new ContentValues();
		cv.put("msg_send_state", sendStatus.getNumber());
		cv.put("msg_date", ConnectionManager.getInstance(context).getMessengerTime());
		if(userList != null) {
			cv.put("unread_userlist", userList);
		} 

		if(MessengerSDK.getInstance().hasAccountMemberNo(context)) {
			cr.update(ProviderManager.getInstance(context).getChatMessageUri(), cv, "account="+sqlValue(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())+" AND "+
					"msgId="+sqlValue(messageId), null);
		} else {
			if(sendStatus == SendState.Fail) {
				cr.update(ProviderManager.getInstance(context).getChatMessageUri(), cv, "msgId="+sqlValue(messageId), null);
			}
		}
	}

	/**
	 * GET READ COUNT
	 * @param context
	 * @param from
	 * @return
	 */
	public static synchronized int getRoomUnreadCount(Context context, String from) {
		// Counts the unread rows (read count above zero) from one sender by taking the size of the
		// cursor.
		int resultCount = 0;

		ContentResolver cr = context.getContentResolver();
		String selection = "account="+sqlValue(MessengerSDK.getInstance().getAccountModel(context).getMemberNo())+" AND "
						+ "msg_from = " + sqlValue(from)+" AND msg_read_count> 0";

		Cursor countCorsor = cr.query(ProviderManager.getInstance(context).getChatMessageUri(), null, selection, null, null);
		if(countCorsor != null) {
			resultCount = countCorsor.getCount();

			countCorsor.close();
		}

		return resultCount;
	}

	/**
	 * GET ALL MESSAGE UNREAD COUNT
	 * @param context
	 * @return
	 */
	public static int getAllMessageUnreadCount(Context context) {
		// Counts unread rows across all conversations, leaving out rows sent from the account
		// itself. Returns 0 when the provider has no chat message URI.
		int resultCount = 0;

		ContentResolver cr = context.getContentResolver();
		String selection = "account=? AND msg_from != ? AND msg_read_count> 0";
		String account = MessengerSDK.getInstance().getAccountModel(context).getMemberNo();
		String[] selectinArgs = {account, account};
		Uri uri = ProviderManager.getInstance(context).getChatMessageUri();
		if(uri == null) {
			return resultCount;
		}else {
			Cursor countCorsor = cr.query(uri, null, selection, selectinArgs, null);
			if(countCorsor != null) {
				resultCount = countCorsor.getCount();
				countCorsor.close(); 
			}
		}
		return resultCount;
	}

	/**
	 * Parses help-message XML, as written by HelpExtension.toXML, with HelpExtension's own
	 * provider. It returns null on any failure, including a null input, because the StringReader
	 * constructor then throws and the catch below handles it.
	 */
	public static HelpMessageModel convertXmlToHelpMessage(String xmlString) {
		
		try {
			XmlPullParserFactory mXmlPullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser mXmlPullParser = mXmlPullParserFactory.newPullParser();
			mXmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			mXmlPullParser.setInput(new StringReader(xmlString));
			HelpExtension.Provider mProvider = new HelpExtension.Provider();
			HelpExtension ext = (HelpExtension) mProvider.parseExtension(mXmlPullParser); 
			return ext.getHelpMessage();
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static MegaMessage parseJsonToHelpMessage(Context context, String msg) {
		String _to = null;
		String _type = null;
		String _body = null;
		String _imageUrl = null;
		String _link = null;
		String _receiverNickId = null;
		String _senderNickId = null;
		String _title = null;
		String _description = null;
		long _timeout = 0;
		String _key = null;
		
		try {
			JSONObject jsonObj = new JSONObject(msg);
			
			// optString gives "" for a missing key, so an absent type is rejected here along with
			// any value other than none, action or message.
			_type = jsonObj.optString("type");
			if(!_type.equals("none") && !_type.equals("action") && !"message".equals(_type)) {
				return null;
			}
			
			if( jsonObj.has("type")){
				
			}else{
				Logger.e(TAG, "type is no vaild");
			    return null;
			}
			
			// Required keys depend on type. All types need receiver_member_no; none and action
			// need title and description; message needs body; action also needs key, both nickname
			// numbers and time_limit.
			if(jsonObj.has("receiver_member_no")){
				
			}else{
				Logger.e(TAG, "receiver_member_no is no vaild");
			    return null;
			}
			
			if ( "none".equals(_type) || "action".equals(_type) ) {
				if(jsonObj.has("title")){
					
				}else{
					Logger.e(TAG, "title is no vaild");
				    return null;
				}
				
				if(jsonObj.has("description")){
					
				}else{
					Logger.e(TAG, "description is no vaild");
				    return null;
				}
			} else if ( "message".equals(_type) ) {
				if(jsonObj.has("body")){
					
				}else{
					Logger.e(TAG, "body is no vaild");
				    return null;
				}
			}
			 
			if(_type.equals("action")){
				if(jsonObj.has("key")){
					
				}else{
					Logger.e(TAG, "key is no vaild");
				    return null;
				}
				
				if(jsonObj.has("sender_nickname_no")){
					
				}else{
					Logger.e(TAG, "sender_nickname_no is no vaild");
				    return null;
				}
				
				if(jsonObj.has("receiver_nickname_no")){
					
				}else{
					Logger.e(TAG, "receiver_nickname_no is no vaild");
				    return null;
				}
				
				if(jsonObj.has("time_limit")){
					
				}else{
					Logger.e(TAG, "time_limit is no vaild");
				    return null;
				}
			}
			
			 
			// The receiver number is read as a long and suffixed with the chat host, so 1234 gives
			// "1234@" plus Define.CHAT_SERVER_HOST. A non-numeric value reads as 0.
			_to = String.format("%s@%s", String.valueOf(jsonObj.optLong("receiver_member_no")), Define.CHAT_SERVER_HOST);
			
			_key = jsonObj.optString("key");
			_title = jsonObj.optString("title");
			_description = jsonObj.optString("description");
			// Missing optional keys read as "" or 0, so a none-type message carries "0" for both
			// nickname numbers and a time limit of 0.
			_senderNickId = String.valueOf(jsonObj.optLong("sender_nickname_no"));
			_imageUrl = jsonObj.optString("img_url");
			_link = jsonObj.optString("link");
			_timeout = jsonObj.optLong("time_limit");
			_receiverNickId = String.valueOf(jsonObj.optLong("receiver_nickname_no"));
		
			_body = jsonObj.optString("body");
			
			Message message = null;
			MegaMessage megaMessage = new MegaMessage();
			
			// A message type becomes a plain chat body. Every other accepted type becomes a
			// normal-type packet with a HelpExtension whose game id comes from the current
			// account.
			if("message".equals(_type)) { 
				megaMessage.setMessageType(MessageType.defaultMessage);
				message = new Message(_to);
				message.setBody(_body);
				message.setFrom(MessengerSDK.getInstance().getAccountModel(context).getMemberNoAddress());
				message.addExtension(new Nick(MessengerSDK.getInstance().getAccountModel(context).getCharacterName()));
			} else { 
				megaMessage.setMessageType(MessageType.HelpMessage);
				HelpMessageModel helpMessage = new HelpMessageModel();
				helpMessage.setType(_type);
				helpMessage.setReceiverMemberNo(String.valueOf(jsonObj.optLong("receiver_member_no")));
				helpMessage.setSenderNicknameNO(_senderNickId);
				helpMessage.setReceiverNicknameNO(_receiverNickId);
				helpMessage.setDesc(_description);
				helpMessage.setTitle(_title);
				helpMessage.setGameId(MessengerSDK.getInstance().getAccountModel(context).getGameId());
				helpMessage.setImageUrl(_imageUrl);
				helpMessage.setTransactionKey(_key);
				helpMessage.setTimeLimit(_timeout);
				helpMessage.setLink(_link);
				message = new Message(helpMessage.getReceiverMemberNo()+"@"+Define.CHAT_SERVER_HOST);
				message.setFrom(MessengerSDK.getInstance().getAccountModel(context).getMemberNoAddress());
				message.addExtension(new Nick(MessengerSDK.getInstance().getAccountModel(context).getCharacterName()));
				message.setType(Message.Type.normal);
				message.addExtension(new HelpExtension(helpMessage, helpMessage.getType()));
				megaMessage.setHelpMessage(helpMessage);
			} 
			
			megaMessage.setMessage(message);
			megaMessage.setTimeStamp(ConnectionManager.getInstance(context).getMessengerTime());
			
			// The send state is fixed when the message is built: Sended if currently logged in,
			// Sending otherwise.
			if(ConnectionManager.getInstance(context).isLogin()) {
				megaMessage.setSendStatus(SendState.Sended);
			} else {
				megaMessage.setSendStatus(SendState.Sending);
			}
			
			return megaMessage;
			
		} catch (JSONException e1) {
			Logger.e(TAG, "JsonException");
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends a normal-type packet carrying the help model as a "response" HelpExtension to
	 * targetUserId at the chat host. No row is stored locally.
	 */
	public void sendHelpResponseMessage(Context context, String targetUserId, HelpMessageModel helpMessage) {
		
		Message message = new Message();
		message.setType(Message.Type.normal);
		message.setTo(targetUserId+"@"+Define.CHAT_SERVER_HOST);
		message.addExtension(new Nick(MessengerSDK.getInstance().getAccountModel(context).getCharacterName()));
		message.addExtension(new HelpExtension(helpMessage, "response"));
		ConnectionManager.getInstance(context).sendPacket(message, true);
	}

	// Quotes a value as an SQL string literal for use in a selection; null becomes 'null'
	private static String sqlValue(String value) {
		// sqlEscapeString wraps the text in single quotes and doubles any quote inside, so O'Neil
		// becomes 'O''Neil'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
}
