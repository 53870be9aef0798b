/*
 * Holds global settings for the messenger code as static fields: version strings, log switches,
 * server endpoints, on-device storage folders and client credentials. Most endpoints come as four
 * final variants (DEV, QA, SANDBOX, LIVE) plus one non-final field that starts at the LIVE
 * variant. Code that reads the non-final field gets whichever variant was last assigned to it.
 * Several URL templates contain %s slots that must be filled by formatting before use. The storage
 * paths are computed once, when the class is initialised.
 */
package com.fenvozo.messenger;

import android.os.Environment;

public class Define {
	// STOVE_HELPER
	public static String MESSENGER_SDK_VER = "1.2.4";
	public static String MESSENGER_PROTOCOL_VER = "1.0.0";
	public static String ANALYSIS_VER = "1.0.0";

	/**
	 * Both log switches start off; being non-final, they can be turned on by assignment at run
	 * time.
	 */
	public static boolean STOVE_HELPER_LOG = false;
	
	public static boolean SHOW_LOG = false;
	
	public final static String CHAT_SERVER_HOST_DEV = "dev-messenger.playstove.com";
	public final static String CHAT_SERVER_HOST_QA = "qa-messenger.playstove.com";
	public final static String CHAT_SERVER_HOST_SANDBOX = "sandbox-messenger.playstove.com";
	public final static String CHAT_SERVER_HOST_LIVE = "messenger.playstove.com";
	/**
	 * Active chat host, initialised to the live variant; the four final hosts above are the
	 * candidate values for this field when switching environment.
	 */
	public static String CHAT_SERVER_HOST = CHAT_SERVER_HOST_LIVE;

	public static boolean CHAT_SASL_MODE = false;
	public final static int CHAT_SERVER_PORT = 5223;
	public final static String RELATION_MESSENGER_ID = "messenger";
	/**
	 * Same unit as CHAT_CONTACT_UPDATE_TERM, whose 300000 matches its five-minute note, so this is
	 * 10000 ms, ten seconds.
	 */
	public final static int PACKET_REPLY_TIMEOUT = 10000;				// 패킷 Reply Timeout
	public final static int CHAT_CONTACT_UPDATE_TERM  = 300000;         // 5분 단위
	
	/**
	 * Single value with no per-environment variants, so switching the other endpoints leaves it
	 * unchanged; the trailing slash lets a path be appended directly.
	 */
	public static String PORFILE_IMAGE_HOST = "http://profile.playstove.co.kr/";
	
	public static final String FILE_VOICE_UPLOAD_SERVER_DEV = "http://dev-sdkweb.playstove.com/file/messaging/upload/audio";
	public static final String FILE_VOICE_UPLOAD_SERVER_QA = "http://qa-sdkweb.playstove.com/file/messaging/upload/audio";
	public static final String FILE_VOICE_UPLOAD_SERVER_SANDBOX = "http://sandbox-sdkweb.playstove.com/file/messaging/upload/audio";
	public static final String FILE_VOICE_UPLOAD_SERVER_LIVE = "http://sdkweb.playstove.com/file/messaging/upload/audio";
	public static String FILE_VOICE_UPLOAD_SERVER = FILE_VOICE_UPLOAD_SERVER_LIVE;

	public static final String GAME_LIST_URL_DEV = "http://dev-sdkweb.playstove.com/api/game/list/all_game_list";
	public static final String GAME_LIST_URL_QA = "http://qa-sdkweb.playstove.com/api/game/list/all_game_list";
	public static final String GAME_LIST_URL_SANDBOX = "http://sandbox-sdkweb.playstove.com/api/game/list/all_game_list";
	public static final String GAME_LIST_URL_LIVE = "http://sdkweb.playstove.com/api/game/list/all_game_list";
	public static String GAME_LIST_URL = GAME_LIST_URL_LIVE;
	
	public static final String REFRESH_TOKEN_URL_DEV = "https://dev-apis.playstove.com/auth/v2/refresh_accesstoken";
	public static final String REFRESH_TOKEN_URL_QA = "https://qa-apis.playstove.com/auth/v2/refresh_accesstoken";
	public static final String REFRESH_TOKEN_URL_SANDBOX = "https://sandbox-apis.playstove.com/auth/v2/refresh_accesstoken";
	public static final String REFRESH_TOKEN_URL_LIVE = "https://apis.playstove.com/auth/v2/refresh_accesstoken";
	public static String REFRESH_TOKEN_URL = REFRESH_TOKEN_URL_LIVE;
	
	/**
	 * Takes two arguments in order, member number then market game id:
	 * String.format(USER_DETAIL_URL, "123", "456") ends in /member_no/123?market_game_id=456.
	 */
	public static final String USER_DETAIL_URL_DEV = "https://dev-apis.playstove.com/member/v2/user_detail/member_no/%s?market_game_id=%s";
	public static final String USER_DETAIL_URL_QA = "https://qa-apis.playstove.com/member/v2/user_detail/member_no/%s?market_game_id=%s";
	public static final String USER_DETAIL_URL_SANDBOX = "https://sandbox-apis.playstove.com/member/v2/user_detail/member_no/%s?market_game_id=%s";
	public static final String USER_DETAIL_URL_LIVE = "https://apis.playstove.com/member/v2/user_detail/member_no/%s?market_game_id=%s";
	public static String USER_DETAIL_URL = USER_DETAIL_URL_LIVE;
	
	/**
	 * The emoticon templates take one, two and three arguments (list, detail, give); String.format
	 * with too few arguments throws MissingFormatArgumentException.
	 */
	public static final String SOCIAL_EMOTICON_LIST_URL_DEV = "http://dev-apis.playstove.com/messenger/v2/emoticonPackList/%s";
	public static final String SOCIAL_EMOTICON_LIST_URL_QA = "http://qa-apis.playstove.com/messenger/v2/emoticonPackList/%s";
	public static final String SOCIAL_EMOTICON_LIST_URL_SANDBOX = "http://sandbox-apis.playstove.com/messenger/v2/emoticonPackList/%s";
	public static final String SOCIAL_EMOTICON_LIST_URL_LIVE = "http://apis.playstove.com/messenger/v2/emoticonPackList/%s";
	public static String SOCIAL_EMOTICON_LIST_URL = SOCIAL_EMOTICON_LIST_URL_LIVE;
	
	public static final String SOCIAL_EMOTICON_DETAIL_URL_DEV = "http://dev-apis.playstove.com/messenger/v2/emoticonPack/%s/%s";
	public static final String SOCIAL_EMOTICON_DETAIL_URL_QA = "http://qa-apis.playstove.com/messenger/v2/emoticonPack/%s/%s";
	public static final String SOCIAL_EMOTICON_DETAIL_URL_SANDBOX = "http://sandbox-apis.playstove.com/messenger/v2/emoticonPack/%s/%s";
	public static final String SOCIAL_EMOTICON_DETAIL_URL_LIVE = "http://apis.playstove.com/messenger/v2/emoticonPack/%s/%s";
	public static String SOCIAL_EMOTICON_DETAIL_URL = SOCIAL_EMOTICON_DETAIL_URL_LIVE;
	
	public static final String SOCIAL_EMOTICON_GIVE_URL_DEV = "http://dev-apis.playstove.com/messenger/v2/msgGiveEmoticonPack/%s/%s/%s";
	public static final String SOCIAL_EMOTICON_GIVE_URL_QA = "http://qa-apis.playstove.com/messenger/v2/msgGiveEmoticonPack/%s/%s/%s";
	public static final String SOCIAL_EMOTICON_GIVE_URL_SANDBOX = "http://sandbox-apis.playstove.com/messenger/v2/msgGiveEmoticonPack/%s/%s/%s";
	public static final String SOCIAL_EMOTICON_GIVE_URL_LIVE = "http://apis.playstove.com/messenger/v2/msgGiveEmoticonPack/%s/%s/%s";
	public static String SOCIAL_EMOTICON_GIVE_URL = SOCIAL_EMOTICON_GIVE_URL_LIVE;
	
	public static final String SOCIAL_LOGGER_URL_DEV = "http://dev-apis.playstove.com/logging/sdk/bulk";
	public static final String SOCIAL_LOGGER_URL_QA = "http://qa-apis.playstove.com/logging/sdk/bulk";
	public static final String SOCIAL_LOGGER_URL_SANDBOX = "http://sandbox-apis.playstove.com/logging/sdk/bulk";
	public static final String SOCIAL_LOGGER_URL_LIVE = "http://apis.playstove.com/logging/sdk/bulk";
	public static String SOCIAL_LOGGER_URL = SOCIAL_LOGGER_URL_LIVE;
	
	/**
	 * Read once at class initialisation, so the folders below stay fixed for the process; each is
	 * plain concatenation, e.g. MEGA_VOICE_PATH is SDCARD_PATH plus the app-data folder plus
	 * /voice, and nothing here creates the directories.
	 */
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String MEGA_PATH = SDCARD_PATH + "/Android/data/com.smilegate.megamessenger";
	public static final String MEGA_DISK_CACHE = MEGA_PATH + "/disk_cache";
	public static final String MEGA_VOICE_PATH = MEGA_PATH + "/voice";
	public static final String MEGA_IMAGE_PATH = MEGA_PATH + "/image";
	public static final String MEGA_EMOTICON_PATH = MEGA_PATH + "/emoticon";
	
	/**
	 * Only names a fixed file on the system partition; nothing here checks that it exists or loads
	 * it.
	 */
	public final static String TRUST_STORE_PATH = "/system/etc/security/cacerts.bks";

    /**
     * Non-final, so the client id and secret can be assigned at run time.
     */
    public static String PALMPLE_CLIENT_ID = "YOUR_CLIENT_ID";
    public static String PALMPLE_CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    public static int API_ID_MESSENGER = 13;
}
