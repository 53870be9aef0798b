/*
 * Turns pushed and live chat messages into app alerts or read receipts. pushNotification reads the
 * intent extra "M", URL-decodes it, and on a new thread parses the first message element with
 * Smack's parser before handing the packet to ConnectionManager.processPacket. notification checks
 * whether the sender's room is the open current conversation. If it is not, route picks an alert
 * listener from MessengerService's active state, and showWidget resolves a RosterModel before
 * showMessageAlert builds a MessageAlert on another thread. If it is, a receipt is sent and
 * RoomManager is told through notiUnwatchedMessage.
 */
package com.fenvozo.messenger.manager;

import android.content.Context;
import android.content.Intent;

import com.fenvozo.messenger.listener.MessengerListener;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.model.MegaMessage;
import com.fenvozo.messenger.model.MessageAlert;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.service.MessengerService;
import com.fenvozo.messenger.state.ActiveState;
import com.fenvozo.messenger.state.MessageAlertType;
import com.fenvozo.messenger.state.RoomState;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.util.PhoneUtils;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MessageNotificationManager {

	private final static String					TAG	= "MessageNotificationManager";
	private static MessageNotificationManager	messageNotificationManager;

	/**
	 * Lazily creates the shared instance on first call and returns that same object afterwards.
	 */
	public static MessageNotificationManager getInstance()
	{
		if (messageNotificationManager == null)
			messageNotificationManager = new MessageNotificationManager();

		return messageNotificationManager;
	}

	public synchronized void pushNotification(final Context context, final Intent intent)
	{
		Logger.i(TAG, "pushNotification");

		// make sure the connection manager exists before the packet is handed over
		ConnectionManager.getInstance(context);

		// The parsing runs on a new thread, so this method returns before the packet is processed
		// and any failure is only printed.
		Thread thread = new Thread(new Runnable() {
			public void run()
			{
				// With no account or no member number the payload is dropped after a log line.
				if (MessengerSDK.getInstance().getAccountModel(context) == null || P.isNull(MessengerSDK.getInstance().
					getAccountModel(context).getMemberNo()))
				{
					Logger.e(TAG, "pushNotification - account info is Null");
				}
				else
				{
					Logger.i(TAG, "pushNotification - account info is Not Null");

					String message = intent.getStringExtra("M");

					if (message != null)
					{
						// decodeURL yields null on empty input or a decoding error; then building
						// the StringReader throws, and the generic catch below swallows it.
						message = decodeURL(message);

						try
						{
							final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
							final XmlPullParser parser = factory.newPullParser();

							// Namespace processing makes getName return the local name, so a
							// message element that carries an xmlns still matches "message".
							parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
							parser.setInput(new StringReader(message));

							int eventType = parser.getEventType();
							// Events are walked until the first message start tag that parses to a
							// packet; the return below stops there, so later elements in the same
							// payload are ignored.
							while (eventType != XmlPullParser.END_DOCUMENT)
							{
								if (eventType == XmlPullParser.START_TAG)
								{
									final String name = parser.getName();
									if (name.equals("message"))
									{
										Packet packet = PacketParserUtils
													.parseMessage(parser);

										if (packet != null)
										{
											final ConnectionManager connection = ConnectionManager.getInstance(context.getApplicationContext());
											connection.processPacket(packet);
											return;
										}
									}
								}

								eventType = parser.next();
							}
						}
						catch (XmlPullParserException e1)
						{
							e1.printStackTrace();

						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		});

		thread.start();
	}

	public void notification(final Context context, MegaMessage megaMessage)
	{
		Logger.i(TAG, "notification()");

		// The room id is the local part of the sender JID, e.g. "1234@host/res" gives "1234".
		String fromMemberNo = StringUtils.parseName(megaMessage.getMessage().getFrom());

		// needNotification is false only when this sender is the current conversation and that
		// room is Open.
		if (needNotification(context, fromMemberNo))
		{
			// 앱의 상태에 따른 알림 처리
			route(context, megaMessage);
		}
		else
		{
			// A non-null sender member number marks a group message, so the receipt is sent as
			// Multi with that member as uuid; otherwise it is Single with the JID's local part.
			RoomType roomType = RoomType.Single;

			String uuid = megaMessage.getSenderMemberNo();

			if (uuid == null)
			{
				uuid = StringUtils.parseName(megaMessage.getMessage().getFrom());
			}
			else
			{
				roomType = RoomType.Multi;
			}

			// 현재 대화방에서 메세지 수신
			ConnectionManager
				.getInstance(context)
				.sendReceipt(
					StringUtils.parseName(megaMessage.getMessage().getFrom()),
					roomType,
					megaMessage.getMessage().getPacketID(),
					uuid,
					megaMessage.getTimeStamp(), false);

			if (RoomManager.getInstance().getCurrentConversationRoomId() != null)
			{
				if (RoomManager.getInstance().getCurrentConversationRoomId().equals(fromMemberNo))
				{
					// 현재 대화중인 방에서 메세지 수신시
					if (RoomManager.getInstance().getCurrentConversationState() == RoomState.Open)
					{

						// 현재 대화중인 방에서 메세지 수신시
						RoomManager.getInstance().notiUnwatchedMessage(megaMessage);
					}
				}
			}
		}
	}

	/**
	 * 설정된 상태에 따라 알림 처리
	 * 
	 * @param context
	 * @param megaMessage
	 * @param messengerListener
	 */
	private void showWidget(Context context, MegaMessage megaMessage, MessengerListener messengerListener)
	{
		Logger.i(TAG, "showWidget()");

		// A null listener means no alert is shown at all.
		if (messengerListener == null)
		{
			return;
		}

		// 멤버 IDX 없으면 jid에서 분리
		String fromMemberNo = StringUtils.parseName(megaMessage.getMessage().getFrom());

		RosterModel fromRosterModel;
		String senderMember = fromMemberNo;

		// For group chat the JID's local part is the room, so the actual sender comes from
		// getSenderMemberNo.
		if (megaMessage.getMessage().getType() == Message.Type.groupchat)
		{
			senderMember = megaMessage.getSenderMemberNo();

			fromRosterModel = RosterManager.getInstance().getRosterModel(senderMember);
		}
		else
		{
			fromRosterModel = RosterManager.getInstance().getRosterModel(fromMemberNo);
		}

		// 보낸 사람(member idx)으로 roaster model 조회
		if (fromRosterModel != null)
		{
			/** 상태별 알림 처리 */
			showMessageAlert(context, megaMessage, fromRosterModel, messengerListener);
		}
		else
		{
			// When logged in the member is looked up remotely; without a login, or when the lookup
			// fails, a RosterModel holding only the uuid and sender name is used instead.
			if (ConnectionManager.getInstance(context).isLogin())
			{
				// 맴버 조회 api 호출
				RosterManager.getInstance().searchMember(context, senderMember, new WorkResultListener<RosterModel>() {

					@Override
					public void onResult(RosterModel result)
					{
						showMessageAlert(context, megaMessage, result, messengerListener);
					}

					@Override
					public void onFail(int errorCode, String msg)
					{
						String senderMember;

						if (megaMessage.getMessage().getType() == Message.Type.groupchat)
						{
							senderMember = megaMessage.getSenderMemberNo();
						}
						else
						{
							senderMember = StringUtils.parseName(megaMessage.getMessage().getFrom());
						}

						// roster model은 uuid와 닉네임만 있음
						String uuid = senderMember;
						String nickName = megaMessage.getSenderName();
						RosterModel rosterModel = new RosterModel(uuid, nickName);
						showMessageAlert(context, megaMessage, rosterModel, messengerListener);
					}
				}, false, null);
			}
			else
			{
				// 메시지 등록 시점에 uuid, 닉네임 칼럼이 있어야한다
				String uuid;
				if (megaMessage.getMessage().getType() == Message.Type.groupchat)
				{
					uuid = megaMessage.getSenderMemberNo();
				}
				else
				{
					uuid = StringUtils.parseName(megaMessage.getMessage().getFrom());
				}

				String nickName = megaMessage.getSenderName();
				RosterModel rosterModel = new RosterModel(uuid, nickName);

				showMessageAlert(context, megaMessage, rosterModel, messengerListener);
			}
		}
	}

	private void showMessageAlert(final Context context, final MegaMessage megaMessage, final RosterModel fromRosterModel, final MessengerListener alertListener)
	{
		Logger.i(TAG, "showMessageAlert()");

		// Listener callbacks run on this new thread, not on the caller's.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run()
			{
				MessageAlert messageAlert = new MessageAlert();
				messageAlert.setAlertType(MessageAlertType.message);
				// FullJID는 memberNo@domain 형식
				messageAlert.setRoomId(StringUtils.parseName(megaMessage.getMessage().getFrom()));

				// Message types other than normal, chat and groupchat leave the room type unset.
				switch (megaMessage.getMessage().getType()) {
					case normal:
					case chat:
						messageAlert.setRoomType(RoomType.Single);
						break;
					case groupchat:
						messageAlert.setRoomType(RoomType.Multi);
						break;
				}

				messageAlert.setFromRosterModel(fromRosterModel);

				// The same unread total is placed in the alert and passed to updateUnreadCount, so
				// both see one value.
				int currentUnreadAllCount = MessageManager.getAllMessageUnreadCount(context);
				messageAlert.setCurrentUnreadAllCount(currentUnreadAllCount);

				alertListener.onAlert(messageAlert);
				alertListener.updateUnreadCount(currentUnreadAllCount);
			}
		});

		thread.start();
	}

	/** 알람해야하는 상황이면 true, 아니면 false 리턴 **/
	private boolean needNotification(Context context, String roomId)
	{
		Logger.i(TAG, "needNotification()");
		// Example: current room "1234" in state Open with roomId "1234" gives false; any other id,
		// no current room or any other state gives true.
		return RoomManager.getInstance().getCurrentConversationRoomId() == null ||
				!RoomManager.getInstance().getCurrentConversationRoomId().equals(roomId) ||
				RoomManager.getInstance().getCurrentConversationState() != RoomState.Open;
	}

	/**
	 * 앱의 현재 상태에 따라 알림 처리
	 */
	private void route(Context context, MegaMessage megaMessage)
	{
		Logger.i(TAG, "route() " + MessengerService.getActiveState());
		// Close has no break, so after starting the service it falls through to the Pause and
		// External handling.
		switch (MessengerService.getActiveState()) {
			case Close:
				// 서비스 자동 실행
				Intent service = new Intent(context, MessengerService.class);
				service.putExtra("extra_active_status", ActiveState.Close.getNumber());
				context.startService(service);
			case Pause:
			case External:
				// broadcast or 알림(상태바)

				if (PhoneUtils.isStoveGameRunning(context))
				{
					showWidget(context, megaMessage, MessengerSDK.getInstance().getInternalAlertListener());
				}
				else
				{
					if (MessengerSDK.getInstance().isWidgetEnabled())
					{
						showWidget(context, megaMessage, MessengerSDK.getInstance().getExternalAlertListener());
					}
				}

				break;
			case Active:
				/** messengerListener 설정된 Activity에서 처리 */
				showWidget(context, megaMessage, MessengerSDK.getInstance().getInternalAlertListener());
				break;
		}
	}

	/**
	 * Returns null when P.isNull reports the input empty or when decoding throws.
	 */
	private String decodeURL(String url)
	{
		String result = null;

		if (!P.isNull(url))
		{
			try
			{
				result = URLDecoder.decode(url, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return result;
	}
}
