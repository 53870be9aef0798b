/*
 * Pairs an attachment's message type with the key that names its content; both are set once by the
 * constructor and have no setters.
 */
package com.fenvozo.messenger.model;

import com.fenvozo.messenger.state.MessageType;

public class AttachModel {
    private MessageType attachType;
    private String contentKey;

    public AttachModel(MessageType attachType, String contentKey) {
        this.attachType = attachType;
        this.contentKey = contentKey;
    }

    public MessageType getAttachType() {
        return attachType;
    }

    public String getContentKey() {
        return contentKey;
    }
}
