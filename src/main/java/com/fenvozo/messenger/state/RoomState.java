/*
 * Whether a conversation is open or closed, as passed to setCurrentConversation.
 */
package com.fenvozo.messenger.state;

public enum RoomState {
    Open, Close
}
