package com.fenvozo.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvozo.messenger.model.AccountModel;
import com.google.gson.Gson;

// The account of each member as JSON in SharedPreferences. getInstance(Context) must be called
// once before getInstance() is used.
public class MessengerFilePreferences {
    private static final String PREF_NAME = "messenger_account";
    private static MessengerFilePreferences instance;

    private SharedPreferences preferences;

    public static synchronized MessengerFilePreferences getInstance(Context context) {
        if (instance == null) {
            instance = new MessengerFilePreferences();
            instance.preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
        return instance;
    }

    public static MessengerFilePreferences getInstance() {
        return instance;
    }

    public void updateAccountInfo(AccountModel accountModel, String memberNo) {
        preferences.edit().putString(memberNo, new Gson().toJson(accountModel)).apply();
    }

    // Null when nothing was saved for this member.
    public AccountModel getAccountInfo(String memberNo) {
        String json = preferences.getString(memberNo, null);
        return json == null ? null : new Gson().fromJson(json, AccountModel.class);
    }
}
