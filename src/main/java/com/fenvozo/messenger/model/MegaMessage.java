package com.fenvozo.messenger.model;

import com.fenvozo.messenger.state.MessageType;
import com.fenvozo.messenger.state.SendState;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.Nick;

import java.util.ArrayList;
import java.util.List;

// A chat message with what the messenger read from its extensions.
public class MegaMessage {
    private Message message;
    private MessageType messageType = MessageType.defaultMessage;
    private long timeStamp;
    private String senderMemberNo;
    private List<AttachModel> attachFiles = new ArrayList<AttachModel>();
    private EmoticonItem emoticonItem;
    private HelpMessageModel helpMessage;
    private List<RosterModel> processMembers;
    private SendState sendStatus;
    private String unReadUser;
    private String inviteMsg;

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    // Null for a one-to-one message; the member who wrote a group message.
    public String getSenderMemberNo() {
        return senderMemberNo;
    }

    public void setSenderMemberNo(String senderMemberNo) {
        this.senderMemberNo = senderMemberNo;
    }

    public void addAttachFile(AttachModel attachModel) {
        attachFiles.add(attachModel);
    }

    public List<AttachModel> getAttachFiles() {
        return attachFiles;
    }

    public boolean hasAttachFile() {
        return !attachFiles.isEmpty();
    }

    public EmoticonItem getEmoticonItem() {
        return emoticonItem;
    }

    public void setEmoticonItem(EmoticonItem emoticonItem) {
        this.emoticonItem = emoticonItem;
    }

    public boolean hasEmoticon() {
        return emoticonItem != null;
    }

    public HelpMessageModel getHelpMessage() {
        return helpMessage;
    }

    public void setHelpMessage(HelpMessageModel helpMessage) {
        this.helpMessage = helpMessage;
    }

    // Members who joined or left a group room (InMsg / OutMsg).
    public List<RosterModel> getProcessMembers() {
        return processMembers;
    }

    public void setProcessMembers(List<RosterModel> processMembers) {
        this.processMembers = processMembers;
    }

    public SendState getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(SendState sendStatus) {
        this.sendStatus = sendStatus;
    }

    // Members who have not read the message yet, each followed by a comma: "1234,5678,".
    public String getUnReadUser() {
        return unReadUser;
    }

    public void setUnReadUser(String unReadUser) {
        this.unReadUser = unReadUser;
    }

    public String getInviteMsg() {
        return inviteMsg;
    }

    public void setInviteMsg(String inviteMsg) {
        this.inviteMsg = inviteMsg;
    }

    // The nick the sender put on the message.
    public String getSenderName() {
        Nick nick = (Nick) message.getExtension(Nick.ELEMENT_NAME, Nick.NAMESPACE);
        return nick == null ? null : nick.getName();
    }

    // Kinds of message that count as unread and raise an alert; receipts and member in/out do not.
    public boolean isNotiMessage() {
        switch (messageType) {
            case Receipts:
            case InMsg:
            case OutMsg:
                return false;
            default:
                return true;
        }
    }
}
