/*
 * Two ways a room can be opened: default room or home mode.
 */
package com.fenvozo.messenger.state;

public enum OpenRoomType {
    DefaultRoom, HomeMode
}
