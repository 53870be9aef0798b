/*
 * Keeps a help message's fields as plain mutable state: the receiver, the nicknames on both sides,
 * the title, description, image and link to show, and a time limit. The type string tells a
 * request from an answer. isAccept is a boxed Boolean so that an unanswered message can be told
 * apart from a refused one.
 */
package com.fenvozo.messenger.model;

// A game's help request ("none" or "action") or its answer ("response"), carried by the help extension.
public class HelpMessageModel {
    private String type;
    private String gameId;
    private String transactionKey;
    /**
     * Only the receiver is kept as a member number; the sender appears only through its nickname
     * field.
     */
    private String receiverMemberNo;
    private String senderNicknameNO;
    private String receiverNicknameNO;
    private String title;
    private String desc;
    private String imageUrl;
    private String link;
    /**
     * A primitive long, so it reads 0 until set; nothing here fixes its unit.
     */
    private long timeLimit;
    // Null until the receiver answers.
    private Boolean isAccept;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getTransactionKey() {
        return transactionKey;
    }

    public void setTransactionKey(String transactionKey) {
        this.transactionKey = transactionKey;
    }

    public String getReceiverMemberNo() {
        return receiverMemberNo;
    }

    public void setReceiverMemberNo(String receiverMemberNo) {
        this.receiverMemberNo = receiverMemberNo;
    }

    public String getSenderNicknameNO() {
        return senderNicknameNO;
    }

    public void setSenderNicknameNO(String senderNicknameNO) {
        this.senderNicknameNO = senderNicknameNO;
    }

    public String getReceiverNicknameNO() {
        return receiverNicknameNO;
    }

    public void setReceiverNicknameNO(String receiverNicknameNO) {
        this.receiverNicknameNO = receiverNicknameNO;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    /**
     * May return null; unboxing the result straight into a boolean throws NullPointerException.
     */
    public Boolean getIsAccept() {
        return isAccept;
    }

    public void setIsAccept(Boolean isAccept) {
        this.isAccept = isAccept;
    }
}
