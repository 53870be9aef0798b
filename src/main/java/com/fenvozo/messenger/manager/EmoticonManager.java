/*
 * Keeps the signed-in account's emoticon packs in step with the platform. Requests built by
 * request carry the access token. Their JSON answers go through saveCategory, which writes a
 * category row and returns the pack only when it qualifies for download. downloadEmoticonPack then
 * fetches and unzips that pack on its own thread. A pack's directory existing is what marks it as
 * present, both for requestEmoticon and for getEmoticonItem, which resolves a stored
 * "categoryUid|uid" reference by probing the files in that directory.
 */
package com.fenvozo.messenger.manager;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.model.EmoticonCategory;
import com.fenvozo.messenger.model.EmoticonItem;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.EmoticonItemType;
import com.fenvozo.messenger.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Emoticon packs: the category rows of the account (from the platform's pack list and detail)
 * and the pack files, unzipped into MEGA_EMOTICON_PATH/<categoryUid> as <uid>.png or <uid>.gif.
 */
public class EmoticonManager {
    private static final String TAG = "EmoticonManager";
    /**
     * Created lazily on the first getInstance call; the Context argument is not used to build it.
     */
    private static EmoticonManager emoticonManager;

    /**
     * Receives false on a network error, a non-zero or missing return code, or any exception while
     * downloading or unzipping.
     */
    public interface OnRequestListener {
        void onRequest(boolean isSuccess);
    }

    public static synchronized EmoticonManager getInstance(Context context) {
        if (emoticonManager == null) {
            emoticonManager = new EmoticonManager();
        }
        return emoticonManager;
    }

    /**
     * Stores every pack of the account's list and downloads the auto-download, usable and live
     * packs that are not on disk yet.
     */
    public void requestEmoticon(final Context context) {
        String url = String.format(Define.SOCIAL_EMOTICON_LIST_URL, MessengerSDK.getInstance().getAccountModel(context).getMemberNo());
        request(context, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray packList = response.optJSONArray("emoticon_pack_list");
                // A response without "emoticon_pack_list" leaves the loop empty, so nothing is
                // stored or downloaded.
                for (int i = 0; packList != null && i < packList.length(); i++) {
                    EmoticonCategory category = saveCategory(context, packList.optJSONObject(i));
                    // downloadEmoticonPack creates the directory before fetching the zip, so a
                    // directory left by an earlier attempt that stopped midway also skips the
                    // download here.
                    if (category != null && !new File(Define.MEGA_EMOTICON_PATH, category.getCategoryUid()).exists()) {
                        downloadEmoticonPack(context, category, null);
                    }
                }
            }
        }, null);
    }

    public void reqEmoticonPackByCategoryUid(final Context context, String categoryUid, final OnRequestListener listener) {
        String url = String.format(Define.SOCIAL_EMOTICON_DETAIL_URL, MessengerSDK.getInstance().getAccountModel(context).getMemberNo(), categoryUid);
        request(context, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Example: {"return_code":0} without "emoticon_pack" is a failure; a missing
                // return_code defaults to -1 and fails too.
                boolean isSuccess = response.optInt("return_code", -1) == 0 && response.has("emoticon_pack");
                if (isSuccess) {
                    // The returned category is discarded, so this path only refreshes the row and
                    // never starts a download.
                    saveCategory(context, response.optJSONObject("emoticon_pack"));
                }
                // Called unconditionally, so this method needs a non-null listener; network errors
                // reach the same listener through request.
                listener.onRequest(isSuccess);
            }
        }, listener);
    }

    /**
     * Downloads the pack's zip on a worker thread and unzips it into the pack directory.
     */
    public void downloadEmoticonPack(Context context, final EmoticonCategory category, final OnRequestListener listener) {
        // The listener, if any, is called on this worker thread, not on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                try {
                    File dir = new File(Define.MEGA_EMOTICON_PATH, category.getCategoryUid());
                    dir.mkdirs();
                    // For categoryUid "abc" the zip is written to MEGA_EMOTICON_PATH/abc/abc.zip
                    // and deleted after extraction.
                    File zipFile = new File(dir, category.getCategoryUid() + ".zip");
                    InputStream in = new URL(category.getZipUrl()).openStream();
                    copy(in, new FileOutputStream(zipFile));
                    // copy closes only the file output, so the network stream is closed here.
                    in.close();

                    ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        if (!entry.isDirectory()) {
                            // Only the last path segment of an entry is kept, so "set/01.png"
                            // lands as dir/01.png and equal names from different folders overwrite
                            // each other; copy stops at the end of the current entry and leaves
                            // the zip stream open for the next one.
                            copy(zip, new FileOutputStream(new File(dir, new File(entry.getName()).getName())));
                        }
                    }
                    zip.close();
                    zipFile.delete();
                    // Reached only when every step above succeeded; an exception skips it and may
                    // leave partly written files in the directory.
                    isSuccess = true;
                } catch (Exception e) {
                    Logger.e(TAG, "downloadEmoticonPack failed : " + e);
                }
                if (listener != null) {
                    listener.onRequest(isSuccess);
                }
            }
        }).start();
    }

    /**
     * @param attach "categoryUid|uid" as stored in msg_attach; the type is the format on disk.
     */
    public EmoticonItem getEmoticonItem(Context context, String attach) {
        // split takes a regex, hence the escaped pipe: "cat1|42" gives ["cat1", "42"], and an
        // input without a pipe throws on ids[1].
        String[] ids = attach.split("\\|");
        // A gif is reported only when the .gif file exists; otherwise the item is typed png
        // whether or not a png file is there.
        boolean isGif = new File(Define.MEGA_EMOTICON_PATH + "/" + ids[0], ids[1] + ".gif").exists();
        return new EmoticonItem(ids[0], ids[1], isGif ? EmoticonItemType.gif : EmoticonItemType.png);
    }

    /**
     * Writes the pack as the account's category row (an existing row is replaced). Returns the
     * category when it is to be downloaded, else null.
     */
    private EmoticonCategory saveCategory(Context context, JSONObject pack) {
        if (MessengerSDK.getInstance().getAccountModel(context) == null) return null; // answered after logout
        // Only the exact string "Y" counts; a missing key, "N" or "y" all read as false.
        boolean isAuto = "Y".equals(pack.optString("auto_download_yn"));
        boolean isUse = "Y".equals(pack.optString("use_yn"));
        boolean isLive = "Y".equals(pack.optString("live_yn"));
        ContentValues values = new ContentValues();
        values.put("emoticon_category_account", MessengerSDK.getInstance().getAccountModel(context).getMemberNo());
        values.put("emoticon_category_uid", pack.optString("category_uid"));
        values.put("emoticon_category_auto_download", isAuto ? 1 : 0);
        values.put("emoticon_category_use_yn", isUse ? 1 : 0);
        values.put("emoticon_category_live_yn", isLive ? 1 : 0);
        values.put("emoticon_category_zip_url", pack.optString("zip_url"));
        context.getContentResolver().insert(ProviderManager.getInstance(context).getEmoticonCategoryUri(), values);

        // All three flags must be set for the pack to come back as a download candidate.
        if (!(isAuto && isUse && isLive)) {
            return null;
        }
        EmoticonCategory category = new EmoticonCategory();
        category.setCategoryUid(pack.optString("category_uid"));
        category.setZipUrl(pack.optString("zip_url"));
        return category;
    }

    // GET with the account's access token; a failure reaches the listener as false.
    private void request(final Context context, String url, Response.Listener<JSONObject> onResponse, final OnRequestListener listener) {
        JsonObjectRequest request = new JsonObjectRequest(url, null, onResponse, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(TAG, "request failed : " + error);
                if (listener != null) {
                    listener.onRequest(false);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> header = new HashMap<String, String>();
                // Read when the request is sent, so the account must still be logged in at that
                // moment.
                header.put("Authorization", MessengerSDK.getInstance().getAccountModel(context).getAccessToken());
                return header;
            }
        };
        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        // Reads until read reports the end of the stream or of the current zip entry; the output
        // is closed here but the input is left to the caller.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        out.close();
    }
}
