/*
 * Serves seven SQLite tables through a ContentProvider, each reached by a URI path that the
 * UriMatcher maps to an index into TABLES, plus two computed URIs: a read-marking update on chat
 * messages and a friends-list query over the roster. query, insert, update and delete get the
 * database from DatabaseHelper, and every write ends by notifying BASE_URI, the URI every returned
 * cursor watches. applyBatch wraps the per-operation calls in one transaction on that same
 * database.
 */
package com.fenvozo.messenger.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

// The messenger's tables, served under ProviderManager.providerAuthority.
public class MessengerProvider extends ContentProvider {

    // Path of each URI in ProviderManager and the table behind it; the index is the UriMatcher code.
    private static final String[][] TABLES = {
            {"chat_message", "messenger_chat_message"},
            {"emoticon_category", "messenger_emoticon_category"},
            {"roster", "messenger_roster"},
            {"resource_info", "messenger_roster_resource_info"},
            {"room", ProviderManager.TABLE_ROOM},
            {"room_member", ProviderManager.TABLE_ROOM_MEMBER},
            {"recommend", ProviderManager.TABLE_RECOMMEND},
    };
    /**
     * Codes for the two computed URIs are kept above TABLES.length (7), so table() rejects them
     * instead of mapping them to a table.
     */
    private static final int READ_DECREMENT = 100;
    private static final int ROSTER_RESOURCE_ALIGN = 101;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Code i is the row index in TABLES, so adding a row there is enough to serve a new plain
        // table; for example "room" gets code 4 and the table ProviderManager.TABLE_ROOM.
        for (int i = 0; i < TABLES.length; i++) {
            sUriMatcher.addURI(ProviderManager.providerAuthority, TABLES[i][0], i);
        }
        // "chat_message/read_decrement" is a separate two-segment path, so it never matches code 0
        // for "chat_message".
        sUriMatcher.addURI(ProviderManager.providerAuthority, "chat_message/read_decrement", READ_DECREMENT);
        sUriMatcher.addURI(ProviderManager.providerAuthority, "roster_resource_align", ROSTER_RESOURCE_ALIGN);
    }

    // The friends (subscription from/both) of the account, except the account itself, with
    // memberno beside member_no and in_game = 1 for a friend linked to the game. The three '?' take
    // the caller's selectionArgs {gameId, account, own memberNo}; the caller's selection has none.
    private static final String ROSTER_RESOURCE_ALIGN_SQL = "SELECT r.*, r.member_no AS memberno,"
            + " EXISTS (SELECT 1 FROM messenger_roster_resource_info i WHERE i.account = r.account"
            + " AND i.memberno = r.member_no AND i.resource_id = ?) AS in_game"
            + " FROM messenger_roster r WHERE r.account = ? AND r.member_no != ?"
            + " AND r.subscription IN ('from', 'both')";

    // Takes ",<readUserId>," out of ',' || unread_userlist; a row left with no reader is read.
    private static final String READ_DECREMENT_SQL = "UPDATE messenger_chat_message"
            + " SET unread_userlist = SUBSTR(REPLACE(',' || unread_userlist, ?, ','), 2),"
            + " msg_read_count = CASE WHEN REPLACE(',' || unread_userlist, ?, ',') = ',' THEN 0 ELSE msg_read_count END";

    /**
     * SQLiteOpenHelper runs DatabaseHelper.onCreate and its SCHEMA the first time a database is
     * requested.
     */
    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Unmatched URIs (-1) and both computed codes throw IllegalArgumentException. insert and
     * delete always go through here, so they reject read_decrement and roster_resource_align, and
     * query rejects read_decrement.
     */
    private static String table(Uri uri) {
        int match = sUriMatcher.match(uri);
        if (match < 0 || match >= TABLES.length) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[match][1];
    }

    /**
     * Notifies BASE_URI rather than the changed URI, so one write refreshes the cursors of all
     * tables.
     */
    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ProviderManager.BASE_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor cursor;
        // The inner query comes first in the SQL text, so selectionArgs bind its three '?' in
        // order, followed by any '?' the outer selection adds.
        if (sUriMatcher.match(uri) == ROSTER_RESOURCE_ALIGN) {
            // A null projection returns every column of the derived row, including memberno and
            // in_game. With no sortOrder, friends linked to the game come first (in_game 1 before
            // 0), then by display_name.
            String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection))
                    + " FROM (" + ROSTER_RESOURCE_ALIGN_SQL + ")"
                    + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection)
                    + " ORDER BY " + (TextUtils.isEmpty(sortOrder) ? "in_game DESC, display_name" : sortOrder);
            cursor = db.rawQuery(sql, selectionArgs);
        } else {
            cursor = db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        }
        // Every change is told under the base URI (notifyChange), so each list watches that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), ProviderManager.BASE_URI);
        return cursor;
    }

    // A row with the same unique key as an existing one replaces it.
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Replacing relies on the UNIQUE constraints in SCHEMA; messenger_chat_message has only
        // _id, so a row without _id is added, never replaced. insertWithOnConflict gives -1 on
        // failure, and that -1 is appended to the returned URI.
        long id = mHelper.getWritableDatabase().insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        // For read_decrement only readUserId is taken from values; no other column in values is
        // written.
        if (sUriMatcher.match(uri) == READ_DECREMENT) {
            // Wrapping the id in commas keeps one id from matching inside another: reader 1 gives
            // ",1," and does not match in ",11,". With unread_userlist "7,9," and readUserId 9,
            // ',' || list is ",7,9,", the replace gives ",7,", SUBSTR from 2 gives "7,", and
            // msg_read_count stays. A later read by 7 leaves ",", so the count becomes 0 and the
            // list "". An id is found only when a comma follows it in the column.
            String reader = "," + values.getAsString("readUserId") + ",";
            SQLiteStatement statement = db.compileStatement(READ_DECREMENT_SQL
                    + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection));
            // Both SET expressions take the reader, at indexes 1 and 2, so the caller's
            // selectionArgs start at index 3 in the order of the '?' in selection.
            statement.bindString(1, reader);
            statement.bindString(2, reader);
            for (int i = 0; selectionArgs != null && i < selectionArgs.length; i++) {
                statement.bindString(i + 3, selectionArgs[i]);
            }
            // Counts every row matched by the WHERE, whether or not the reader was in its list;
            // with no selection every chat message row is updated.
            count = statement.executeUpdateDelete();
            statement.close();
        } else {
            count = db.update(table(uri), values, selection, selectionArgs);
        }
        // Fires even when count is 0.
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // As with SQLiteDatabase.delete, a null selection deletes every row of the table.
        int count = mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    // All operations of a batch are applied in one transaction.
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // super.applyBatch calls this provider's insert, update and delete, which get the same
        // database from mHelper and so join this transaction on the calling thread. If any
        // operation throws, setTransactionSuccessful is skipped and endTransaction rolls back all
        // of them. Observers are notified by each operation before the commit.
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates messenger.db at version 1. onUpgrade is empty, so raising the version alters no
     * table.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Executed in this order on first creation. Each table must match its row in TABLES and
         * the columns used by ProviderManager and the SQL above, such as unread_userlist and
         * msg_read_count, whose default 1 stays until READ_DECREMENT_SQL empties the list.
         */
        private static final String[] SCHEMA = {
                "CREATE TABLE messenger_chat_message (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT,"
                        + " msg_to TEXT, msg_from TEXT, msg_date INTEGER DEFAULT 0, message TEXT, msg_attach TEXT,"
                        + " msg_message_type INTEGER DEFAULT 0, msg_resource TEXT, sender_nick TEXT, sender_member_no TEXT,"
                        + " msg_send_state INTEGER DEFAULT 0, msg_read_count INTEGER DEFAULT 1, msgId TEXT,"
                        + " msg_thread_type INTEGER DEFAULT 0, unread_userlist TEXT)",
                "CREATE TABLE messenger_emoticon_category (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " emoticon_category_account TEXT, emoticon_category_uid TEXT,"
                        + " emoticon_category_auto_download INTEGER DEFAULT 0, emoticon_category_use_yn INTEGER DEFAULT 0,"
                        + " emoticon_category_live_yn INTEGER DEFAULT 0, emoticon_category_zip_url TEXT,"
                        + " UNIQUE (emoticon_category_account, emoticon_category_uid))",
                "CREATE TABLE messenger_roster (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, member_no TEXT,"
                        + " display_name TEXT, profile_url TEXT, status INTEGER DEFAULT 0, status_message TEXT,"
                        + " subscription TEXT, UNIQUE (account, member_no))",
                "CREATE TABLE messenger_roster_resource_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT,"
                        + " memberno TEXT, resource_id TEXT, relationTimestamp INTEGER DEFAULT 0,"
                        + " UNIQUE (account, memberno, resource_id))",
                // Column names as in ProviderManager.
                "CREATE TABLE messenger_room (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, room_id TEXT,"
                        + " room_type INTEGER DEFAULT 0, last_message TEXT, last_date INTEGER DEFAULT 0,"
                        + " unread_count INTEGER DEFAULT 0, UNIQUE (account, room_id))",
                "CREATE TABLE messenger_room_member (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, room_id TEXT,"
                        + " member_no TEXT, UNIQUE (account, room_id, member_no))",
                "CREATE TABLE messenger_recommend (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, member_no TEXT,"
                        + " display_name TEXT, profile_url TEXT, status_message TEXT, UNIQUE (account, member_no))",
        };

        DatabaseHelper(Context context) {
            super(context, "messenger.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : SCHEMA) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
