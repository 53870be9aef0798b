/*
 * Stores JSON and plain text in a hidden .stove folder at the external storage root. The private
 * read and write helpers move whole files as UTF-8. The public methods build a most-recent-first
 * account list and a single guest token on top of them.
 */
package com.fenvozo.stovesdkcore.data;

import android.os.Environment;

import com.fenvozo.stovesdkcore.models.AccountInfo;
import com.fenvozo.stovesdkcore.utils.StoveGson;
import com.fenvozo.stovesdkcore.utils.StoveLogger;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Recent member logins and the guest refresh token, kept in files on external storage so that
 * they outlive a reinstall. Any storage failure reads as "nothing stored".
 */
public class StoveFile {
    private static final String TAG = "StoveFile";
    private static final String RECENT_LOGIN = "recent_login.json";
    private static final String GUEST_TOKEN = "guest_token";

    /**
     * Every name resolves to <external storage>/.stove/<name>; the folder is created by write, not
     * here.
     */
    private static File file(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), ".stove"), name);
    }

    /**
     * Returns null for a missing file or an I/O error, otherwise the whole content decoded as
     * UTF-8.
     */
    private static String read(String name) {
        File f = file(name);
        if (!f.exists())
            return null;
        try (FileInputStream in = new FileInputStream(f)) {
            // The buffer is sized from the file length when read begins. The loop reads until the
            // buffer is full or the stream ends early, and only the n bytes actually read are
            // decoded.
            byte[] data = new byte[(int) f.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0)
                    break;
                n += r;
            }
            return new String(data, 0, n, "UTF-8");
        } catch (IOException e) {
            StoveLogger.e(TAG, e.toString());
            return null;
        }
    }

    private static void write(String name, String value) {
        File f = file(name);
        // mkdirs creates .stove on the first write and its result is ignored. If the folder can't
        // be made, opening the stream throws, and the exception is caught and logged below.
        f.getParentFile().mkdirs();
        // FileOutputStream truncates the file, so each write replaces the whole content.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(value.getBytes("UTF-8"));
        } catch (IOException e) {
            StoveLogger.e(TAG, e.toString());
        }
    }

    /**
     * Null when nothing has been saved, which callers see as distinct from an empty list.
     */
    public static ArrayList<AccountInfo> getRecentLoginInfo() {
        String json = read(RECENT_LOGIN);
        if (json == null)
            return null;
        return StoveGson.gson.fromJson(json, new TypeToken<ArrayList<AccountInfo>>() {}.getType());
    }

    /**
     * Puts the account first, replacing an older entry of the same member.
     */
    public static void addRecentLoginInfo(AccountInfo accountInfo) {
        ArrayList<AccountInfo> list = getRecentLoginInfo();
        if (list == null)
            list = new ArrayList<>();
        // Walks backward so a removal doesn't shift entries not yet checked. Every entry with the
        // same member_no is removed: adding B' (member 2) to [A(1), B(2)] gives [B', A(1)].
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getMember_no() == accountInfo.getMember_no())
                list.remove(i);
        }
        list.add(0, accountInfo);
        write(RECENT_LOGIN, StoveGson.gson.toJson(list));
    }

    public static void setGuestRefreshToken(String refreshToken) {
        // A null token is written as an empty file, which existGuestInfo then reads as no guest.
        write(GUEST_TOKEN, refreshToken == null ? "" : refreshToken);
    }

    public static String getGuestRefreshToken() {
        return read(GUEST_TOKEN);
    }

    public static boolean existGuestInfo() {
        String token = getGuestRefreshToken();
        return token != null && token.length() > 0;
    }
}
