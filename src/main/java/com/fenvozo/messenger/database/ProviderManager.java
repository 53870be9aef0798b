package com.fenvozo.messenger.database;

import android.content.Context;
import android.net.Uri;

// URIs of the messenger's content provider (MessengerProvider), and the names of the room,
// room member and recommend tables and their columns.
public class ProviderManager {
    public static final String providerAuthority = "com.fenvozo.messenger.provider";

    static final Uri BASE_URI = Uri.parse("content://" + providerAuthority);
    private static final Uri CHAT_MESSAGE_URI = Uri.withAppendedPath(BASE_URI, "chat_message");
    private static final Uri CHAT_MESSAGE_READ_DECREMENT_URI = Uri.withAppendedPath(CHAT_MESSAGE_URI, "read_decrement");
    private static final Uri EMOTICON_CATEGORY_URI = Uri.withAppendedPath(BASE_URI, "emoticon_category");
    private static final Uri ROSTER_URI = Uri.withAppendedPath(BASE_URI, "roster");
    private static final Uri RESOURCE_INFO_URI = Uri.withAppendedPath(BASE_URI, "resource_info");
    private static final Uri ROSTER_RESOURCE_ALIGN_URI = Uri.withAppendedPath(BASE_URI, "roster_resource_align");
    private static final Uri ROOM_URI = Uri.withAppendedPath(BASE_URI, "room");
    private static final Uri ROOM_MEMBER_URI = Uri.withAppendedPath(BASE_URI, "room_member");
    private static final Uri RECOMMEND_URI = Uri.withAppendedPath(BASE_URI, "recommend");

    // One row per room (getRoomUri). An insert replaces the row of the same account and room id.
    public static final String TABLE_ROOM = "messenger_room";
    public static final String ROOM_ACCOUNT = "account";
    public static final String ROOM_ID = "room_id";
    public static final String ROOM_TYPE = "room_type";               // int RoomType
    public static final String ROOM_LAST_MESSAGE = "last_message";
    public static final String ROOM_LAST_DATE = "last_date";          // long ms
    public static final String ROOM_UNREAD_COUNT = "unread_count";    // int

    // Members of a room (getRoomMemberUri). Unique per account, room id and member no.
    public static final String TABLE_ROOM_MEMBER = "messenger_room_member";
    public static final String ROOM_MEMBER_ACCOUNT = "account";
    public static final String ROOM_MEMBER_ROOM_ID = "room_id";
    public static final String ROOM_MEMBER_MEMBER_NO = "member_no";

    // Recommended friends (getRecommendUri). Unique per account and member no.
    public static final String TABLE_RECOMMEND = "messenger_recommend";
    public static final String RECOMMEND_ACCOUNT = "account";
    public static final String RECOMMEND_MEMBER_NO = "member_no";
    public static final String RECOMMEND_DISPLAY_NAME = "display_name";
    public static final String RECOMMEND_PROFILE_URL = "profile_url";
    public static final String RECOMMEND_STATUS_MESSAGE = "status_message";

    private static ProviderManager providerManager;

    public static ProviderManager getInstance(Context context) {
        if (providerManager == null) {
            providerManager = new ProviderManager();
        }
        return providerManager;
    }

    public Uri getChatMessageUri() {
        return CHAT_MESSAGE_URI;
    }

    // Update only: ContentValues "readUserId" is taken out of unread_userlist of the selected rows.
    public Uri getChatMessageReadDecrementUri() {
        return CHAT_MESSAGE_READ_DECREMENT_URI;
    }

    public Uri getEmoticonCategoryUri() {
        return EMOTICON_CATEGORY_URI;
    }

    public Uri getChatRosterUri() {
        return ROSTER_URI;
    }

    public Uri getResouceInfoUri() {
        return RESOURCE_INFO_URI;
    }

    // Query only: the friends of an account; selectionArgs must be {gameId, account, own memberNo}.
    public Uri getChatRosterResourceAlignUri() {
        return ROSTER_RESOURCE_ALIGN_URI;
    }

    public Uri getRoomUri() {
        return ROOM_URI;
    }

    public Uri getRoomMemberUri() {
        return ROOM_MEMBER_URI;
    }

    public Uri getRecommendUri() {
        return RECOMMEND_URI;
    }
}
