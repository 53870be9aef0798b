/*
 * Lists my contact friends. The phone numbers in the device address book are stripped to digits
 * and posted to the member API path "contact_friends". Each member number that comes back is added
 * to the messenger as a CONTACT friend. Once every add has answered, the inherited listFriends
 * draws the friends picked through "contact". Reading contacts needs READ_CONTACTS; without it the
 * fragment asks for it first and resumes in onRequestPermissionsResult, and the failure paths also
 * fall back to listFriends.
 */
package com.fenvozo.stovesdk.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.ContextCompat;

import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.SocialType;
import com.fenvozo.stovesdkcore.loader.LoadTask;
import com.fenvozo.stovesdkcore.models.BaseResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * My contact friends: the members whose certified phone is in the address book are picked through
 * "contact" first, then shown as on the Facebook screen, under my picture and certified number.
 */
public class MyRingContactFragment extends MyRingFacebookFragment {

    /**
     * Swaps the inherited Facebook keys for the address-book ones. resourceId "contact" is what
     * showFriends matches relations against, and my row shows the certified number and main
     * picture instead of the Facebook name.
     */
    public MyRingContactFragment(String certifiedPhoneNumber, Drawable myMainPicture, String middleCode) {
        super(middleCode);
        pageTitle = "addressfriends_ui_label_pagetitle";
        noFriends = "addressfriends_ui_label_nofriends";
        resourceId = "contact";
        myLabel = certifiedPhoneNumber;
        myPicture = myMainPicture;
    }

    @Override
    protected void loadFriends() {
        final Context c = getActivity();
        // Without the permission the query below cannot run, so ask for it with request code 1 and
        // stop; onRequestPermissionsResult calls back in here once it is granted.
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
            return;
        }
        JsonArray numbers = new JsonArray();
        Cursor cursor = c.getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.NUMBER}, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            // Keeps digits only, so "(555) 010-2030" is sent as "5550102030".
            numbers.add(cursor.getString(0).replaceAll("\\D", ""));
        }
        if (cursor != null) {
            cursor.close();
        }
        JsonObject entity = new JsonObject();
        entity.add("phone_numbers", numbers);
        requestMember(c, "contact_friends", entity, ContactFriendsResult.class, new LoadTask.OnLoadListener<ContactFriendsResult>() {
            @Override
            public void onLoadSuccess(ContactFriendsResult result) {
                // No matches means there is nothing to add, so the list is drawn straight away.
                if (result == null || result.member_no_list == null || result.member_no_list.isEmpty()) {
                    listFriends();
                    return;
                }
                // A one-slot array lets the anonymous listener count down. With 3 members, the
                // third answer takes it from 1 to 0 and triggers listFriends.
                final int[] left = {result.member_no_list.size()};
                WorkResultListener<String> picked = new WorkResultListener<String>() {
                    @Override
                    public void onResult(String memberNo) {
                        next();
                    }

                    @Override
                    public void onFail(int code, String message) {
                        // A failed add still counts, otherwise one failure would keep the count
                        // from reaching zero.
                        next();
                    }

                    private void next() {
                        // The activity check skips drawing when the page was left before the last
                        // answer arrived.
                        if (--left[0] == 0 && getActivity() != null) {
                            listFriends();
                        }
                    }
                };
                for (String memberNo : result.member_no_list) {
                    MessengerSDK.getInstance().addSocialFriend(c, SocialType.CONTACT, memberNo, picked);
                }
            }

            @Override
            public void onLoadFail(int returnCode, String returnMessage) {
                // The server lookup failed, but the friends the messenger already holds are still
                // listed.
                listFriends();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial, or an empty result from an interrupted request, falls back to listing without
        // contact matching.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadFriends();
        } else {
            listFriends();
        }
    }

    static class ContactFriendsResult extends BaseResult {
        List<String> member_no_list;
    }
}
