/*
 * Bridges Unity calls to the Stove SDK. Each public method records the pending request in
 * actionType, builds any JSON parameters from its string arguments, and calls StoveSdk.invoke with
 * a numeric code. The SDK answers asynchronously through the single observer held in listener.
 * That observer switches on actionType to choose the NativeManager callback name that gets the raw
 * result string, then resets actionType to NONE. initialize must run first, because it is the only
 * place the observer is registered; some calls are posted to the UI thread, others run on the
 * caller's thread, and all share the one actionType field.
 */
package com.lanmezo.action;

import android.util.Log;

import com.lanmezo.nativemanager.NativeManager;
import com.fenvozo.stovesdk.api.StoveSdk;
import com.fenvozo.stovesdkcore.core.StoveNotifier;
import com.tapjoy.Tapjoy;
import com.unity3d.player.UnityPlayer;

import it.partytrack.sdk.Track;

import org.json.JSONException;
import org.json.JSONObject;

public class StoveAction {
    private final String tag = "StoveAction";
    /**
     * Holds only the most recent request, so a second request issued before the first result
     * arrives overwrites it, and that result is then routed by the second request's case.
     */
    Action actionType;
    /**
     * Makes repeated initialize calls add the observer only once.
     */
    private boolean isListener = false;
    enum Action {NONE, INITALIZE, AUTOLOGINSTATUS, LOGIN, GUESTLOGIN, LOGOUT, UNREGISTER, GETCONFIG,SETCHARACTER, SENDMESSAGE, GETPUSHINFO, SETPUSHINFO, ITEMBUY,
        LAUNCHUI, QUICKBUTTON, BUY, REGISTER, GETTOKEN
    }

    public void initialize() {
        Log.w(tag, "in init");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Set on the UI thread before the observer is added and invoke is called, so the
                // result of this invoke is routed to InitializeCallBack.
                actionType = Action.INITALIZE;

                if (isListener == false) {
                    StoveSdk.getInstance().addStoveObserver(listener);
                    isListener = true;
                }

                StoveSdk.getInstance().invoke(UnityPlayer.currentActivity,0);
            }
        });
    }

    /**
     * Answers synchronously, forwarding the SDK's boolean as the text "true" or "false" without
     * waiting for the observer.
     */
    public void getAutologinStatus() {
        // The observer's AUTOLOGINSTATUS case only logs, so an SDK result arriving while this is
        // set reaches no Unity callback.
        actionType = Action.AUTOLOGINSTATUS;
        boolean status = StoveSdk.getInstance().getAutoLoginStatus(UnityPlayer.currentActivity);

        if (status) {
            NativeManager.getInstance().call("StoveAction.AutologinStatusCallBack", "true");
        }
        else {
            NativeManager.getInstance().call("StoveAction.AutologinStatusCallBack", "false");
        }
    }

    public void login() {
        actionType = Action.LOGIN;
        StoveSdk.getInstance().invoke(UnityPlayer.currentActivity,1);
    }

    public void guestLogin() {
        actionType = Action.GUESTLOGIN;
        StoveSdk.getInstance().invoke(UnityPlayer.currentActivity, 16);
    }

    public void logout() {
        Log.w(tag, "in logout");
        actionType = Action.LOGOUT;
        StoveSdk.getInstance().invoke(UnityPlayer.currentActivity, 2);
    }

    public void getGameToken() {
        actionType = Action.GETTOKEN;
        StoveSdk.getInstance().invoke(UnityPlayer.currentActivity, 10);
    }

    public void unregister() {
        Log.w(tag, "in unregister");
        actionType = Action.UNREGISTER;

        StoveSdk.getInstance().invoke(UnityPlayer.currentActivity, 3);
    }

    public void getConfig()
    {
        Log.w(tag, "in unregister");
        actionType = Action.GETCONFIG;

        StoveSdk.getInstance().invoke(UnityPlayer.currentActivity, 6);
    }

    //int character_no
    public void setCharacter(String characterNo) {
        actionType = Action.SETCHARACTER;
        // Non-numeric text throws NumberFormatException here, after actionType is already set, and
        // nothing is invoked; for example "12" becomes {"character_no":12}.
        int characterNumber = Integer.parseInt(characterNo);

        /* 게임정보 설정 */
        JSONObject params = new JSONObject();
        try {
            params.put("character_no", characterNumber); // 캐릭터 번호
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StoveSdk.getInstance().invoke(UnityPlayer.currentActivity,7, params);
    }

    public void getPushInfo() {
        actionType = Action.GETPUSHINFO;
        StoveSdk.getInstance().invoke(UnityPlayer.currentActivity,8);
    }

    //boolean is_active
    public void setPushInfo(String state) {
        actionType = Action.SETPUSHINFO;
        // Only the exact, case-sensitive string "false" turns push off; "False", "0" or any other
        // text sends is_active true.
        boolean isActive = true;

        if (state.equals("false"))
            isActive = false;

        JSONObject params = new JSONObject();
        try {
            params.put("is_active",isActive);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StoveSdk.getInstance().invoke(UnityPlayer.currentActivity,9, params);
    }



    //long receiver_member_no
    public void sendMessage(String memberNo) {
        actionType = Action.SENDMESSAGE;
        JSONObject actionMsgObj = new JSONObject();
        try {
            actionMsgObj.put("type", "message");
            // Long.valueOf rejects non-numeric text with NumberFormatException before the SDK is
            // called; the message body is a fixed string.
            actionMsgObj.put("receiver_member_no", Long.valueOf(memberNo));
            actionMsgObj.put("body", "메세지 내용");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StoveSdk.getInstance().invoke(UnityPlayer.currentActivity, 13, actionMsgObj);
    }

    public void launchUI(final String type) {
        actionType = Action.LAUNCHUI;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Parsing happens inside the runnable, so a non-numeric type throws on the UI
                // thread rather than in the caller; for example "3" sends {"ui_num":3}.
                int index = Integer.parseInt(type);
                JSONObject params = new JSONObject();
                try {
                    params.put("ui_num", index);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                StoveSdk.getInstance().invoke(UnityPlayer.currentActivity,4, params);
            }
        });

    }

    /**
     * Written by quickButton on the caller's thread and read later by the posted runnable, which
     * uses whatever value the field holds when it runs.
     */
    boolean isQuickButton;
    public void quickButton(String isShow) {
        actionType = Action.QUICKBUTTON;
        // Only the exact string "true" shows the button; any other text hides it.
        if (isShow.equals("true")) {
            isQuickButton = true;
        }
        else
            isQuickButton = false;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (isQuickButton) {
                    /* QuickButton UI 표출 */
                    StoveSdk.getInstance().invoke(UnityPlayer.currentActivity.getApplicationContext(),11);
                }
                else {
                    /* QuickButton UI 숨김 */
                    StoveSdk.getInstance().invoke(UnityPlayer.currentActivity.getApplicationContext(),12);
                }
            }
        });
    }

    public void itemBuy(String itemID) {
        // The observer judges the outcome by text alone: a result containing "order_id" goes to
        // BuyCallBack, and any other result goes to BuyCancelCallBack.
        actionType = Action.ITEMBUY;
        JSONObject purchaseSetObj = new JSONObject();
        try {
            // item_id  String
            purchaseSetObj.put("item_id", itemID);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        /* 마켓 결제창 표출 */
        StoveSdk.getInstance().invoke(UnityPlayer.currentActivity,5, purchaseSetObj);
    }

    /**
     * Sends a fixed PartyTrack event and touches neither actionType nor the Stove SDK.
     */
    public  void setPartyTrackEvent() {
        Track.event(45128);
    }

    public void sendPayment(String params) {

        // Expects "name|price|currency|count", with the pipe escaped because split takes a regex;
        // "Gem|4.99|USD|2" gives itemName "Gem", itemPrice 4.99f, currency "USD" and itemNum 2.
        // Fewer than four fields throws ArrayIndexOutOfBoundsException, and a non-numeric price or
        // count throws NumberFormatException.
        String [] paramsArr = params.split("\\|");

        // The values are final so the anonymous runnable can capture them.
        final String itemName = paramsArr[0];
        final float itemPrice = Float.valueOf(paramsArr[1]);
        final String itemPriceCurrency = paramsArr[2];
        final int itemNum = Integer.valueOf(paramsArr[3]);

        actionType = Action.LAUNCHUI;
        // Tapjoy.trackPurchase takes the currency before the price, unlike Track.payment.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Track.payment(itemName, itemPrice, itemPriceCurrency, itemNum);
                Tapjoy.trackPurchase(itemName, itemPriceCurrency, itemPrice, null);
            }
        });
    }

    /**
     * The one observer that initialize registers; every SDK result passes through onReceive.
     */
    private StoveNotifier.StoveObserver listener  = new StoveNotifier.StoveObserver() {

        @Override
        public void onReceive( String result) {
            // The result is dispatched by the pending request rather than by its contents; only
            // the NONE, LOGIN, ITEMBUY and LAUNCHUI cases also inspect the text.
            switch(actionType) {
                case NONE:
                {
                    // With no request pending, the result is classified by substring alone, and
                    // the three checks are independent ifs, so one result can trigger more than
                    // one callback.
                    if (result.contains("\"api_id\":2")) {
                        NativeManager.getInstance().call("StoveAction.LogoutCallBack", result);
                    }

                    if (result.contains("register_info")) {
                        NativeManager.getInstance().call("StoveAction.registerCallBack", result);
                    }

                    if (result.contains("\"api_id\":3")) {
                        NativeManager.getInstance().call("StoveAction.UnregisterCallBack", result);
                    }
                }
                break;

                case INITALIZE:
                {
                    NativeManager.getInstance().call("StoveAction.InitializeCallBack", result);
                }
                break;

                case AUTOLOGINSTATUS:
                {
                    Log.w(tag, "Listener AUTOLOGINSTATUS" + result.toString());
                }
                break;

                case LOGIN:
                {
                    // Either of these two codes in a login result closes the Unity activity, and
                    // the result is still forwarded to LoginCallBack afterwards.
                    if (result.contains("39004")) {
                        UnityPlayer.currentActivity.finish();
                    }

                    if ( result.contains("39009")) {
                        UnityPlayer.currentActivity.finish();
                    }

                    NativeManager.getInstance().call("StoveAction.LoginCallBack", result);
                }
                break;

                case  GUESTLOGIN:
                {
                    Log.w(tag, "Listener GUESTLOGIN" + result.toString());
                    NativeManager.getInstance().call("StoveAction.GuestLoginCallBack", result);
                }
                break;

                case LOGOUT:
                {
                    Log.w(tag, "Listener Logout" + result.toString());
                    NativeManager.getInstance().call("StoveAction.LogoutCallBack", result);
                }
                break;

                case UNREGISTER:
                {
                    Log.w(tag, "Listener Unregister" + result.toString());
                    NativeManager.getInstance().call("StoveAction.UnregisterCallBack", result);
                }
                break;

                case GETCONFIG:
                {
                    Log.w(tag, "Listener GETCONFIG" + result.toString());
                    NativeManager.getInstance().call("StoveAction.getConfigCallBack", result);
                }
                break;

                case SETCHARACTER:
                {
                    Log.w(tag, "Listener SETCHARACTER" + result.toString());
                    NativeManager.getInstance().call("StoveAction.setCharacterCallBack", result);
                }
                break;

                case SENDMESSAGE:
                {
                    Log.w(tag, "Listener SENDMESSAGE" + result.toString());
                }
                break;
                case GETPUSHINFO: {
                    Log.w(tag, "Listener GETPUSHINFO" + result.toString());
                    NativeManager.getInstance().call("StoveAction.getPushInfoCallBack", result);
                }
                break;

                case SETPUSHINFO:{
                    Log.w(tag, "Listener SETPUSHINFO" + result.toString());
                    NativeManager.getInstance().call("StoveAction.setPushInfoCallBack", result);
                }
                break;

                case ITEMBUY: {
                    if (result.contains("order_id")) {
                        NativeManager.getInstance().call("StoveAction.BuyCallBack", result);
                    }
                    else {
                        NativeManager.getInstance().call("StoveAction.BuyCancelCallBack", result);
                    }
                }
                break;

                case LAUNCHUI: {
                    Log.w(tag, "Listener LAUNCHUI" + result.toString());

                    // A result carrying register_info goes to registerCallBack even while a UI
                    // launch is pending, as in the NONE case.
                    if (result.contains("register_info")) {
                        NativeManager.getInstance().call("StoveAction.registerCallBack", result);
                    }
                    else
                        NativeManager.getInstance().call("StoveAction.launchUICallBack", result);
                }
                break;

                case QUICKBUTTON: {
                    Log.w(tag, "Listener QUICKBUTTON" + result.toString());
                    NativeManager.getInstance().call("StoveAction.quickButtonCallBack", result);
                }
                break;
                case GETTOKEN:
                    Log.w(tag, "Listener GETTOKEN" + result.toString());
                    NativeManager.getInstance().call("StoveAction.GetGameTokenCallBack", result);
                    break;
                // Reached for BUY and REGISTER, which have no case of their own.
                default:
                    break;
            }

            // Runs after every case, so later unsolicited results go through the NONE branch until
            // another request sets actionType.
            actionType = Action.NONE;
        }
    };
}
