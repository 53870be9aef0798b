/*
 * Wraps a Google Play Games client for a Unity game: it builds the client on the current Unity
 * activity, connects on the UI thread, submits leaderboard scores, unlocks achievements and opens
 * the leaderboard and achievement screens. Login results reach Unity as "true" sent through
 * NativeManager.call to GameCenter.GooglLoginCallback. A failed connection starts resolution with
 * RC_SIGN_IN, whose result returns through onActivityResult and calls login again.
 */
package com.lanmezo.gamecenter;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.lanmezo.nativemanager.IActivityListener;
import com.lanmezo.nativemanager.NativeManager;
import com.unity3d.player.UnityPlayer;

public class GameCenter implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, IActivityListener {
    private static final String tag = "GameCenter";
    private final static int RC_SIGN_IN = 9001;
    private final static String LEADERBOARD_ID = "YOUR_LEADERBOARD_ID_GOLD";
    private int loginTryCount = 0;
    
    GoogleApiClient mGoogleApiClient = null;
    /**
     * Stays true until onConnected or onConnectionFailed first reports to Unity, so those two send
     * at most one report between them.
     */
    private boolean isCallback = true;


    /**
     * Reads UnityPlayer.currentActivity, so it must run after Unity has an activity; NativeManager
     * builds this class by reflection through this public no-arg constructor.
     */
    public GameCenter() {
    	mGoogleApiClient = new GoogleApiClient.Builder(UnityPlayer.currentActivity)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(Games.API).addScope(Games.SCOPE_GAMES)
            .build();
	}
    public void login(){
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	    	if(mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
    	    		mGoogleApiClient.connect();
    	    	}else if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
    	    		// Already connected: reports success at once without checking isCallback, so
    	    		// each such call sends another report.
    	    		NativeManager.getInstance().call("GameCenter.GooglLoginCallback", "true");
    	    	}
    		}
    	});
    }
  
    // Expects "type|score", e.g. "gold|1200".
    public void submitScore(String typeAndScore) {
		// Without a '|' params[1] throws ArrayIndexOutOfBoundsException, and a non-numeric score
		// throws NumberFormatException, both before the connection check.
		String[] params = typeAndScore.split("\\|");
		String type = params[0];
		long score = Long.parseLong(params[1]);
		// While disconnected the score is dropped, with no login or retry.
		if(!mGoogleApiClient.isConnected()) {
			return;
		}
		if(type.equals("gold")) {
			Games.Leaderboards.submitScore(mGoogleApiClient, LEADERBOARD_ID, score);
		}else if(type.equals("pig")){
			Games.Leaderboards.submitScore(mGoogleApiClient, "YOUR_LEADERBOARD_ID_PIG", score);
		}else if(type.equals("game")){
			Games.Leaderboards.submitScore(mGoogleApiClient, "YOUR_LEADERBOARD_ID_GAME", score);
		}
	}

	public void showLeaderBoard() {
		if(mGoogleApiClient.isConnected()) {
	        // Request codes 3001 and 3002 differ from RC_SIGN_IN, so onActivityResult ignores
	        // these screens' results.
	        UnityPlayer.currentActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), 3001);
		}else{
			login();
		}
	}

	public void ShowAchievement() {
		if(mGoogleApiClient.isConnected()) {
			 UnityPlayer.currentActivity.startActivityForResult(
		        		Games.Achievements.getAchievementsIntent(mGoogleApiClient), 3002);
		}else{
			login();
		}
	}
	
	public void Achievement(String achievement_id) {
		Log.w(tag, "In Achievement!!!: "+achievement_id);
		if(mGoogleApiClient.isConnected()) {
			 Games.Achievements.unlock(mGoogleApiClient, achievement_id);
		}
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.w(tag, "In onActivityResult");
		// resultCode is not checked, so a cancelled sign-in also reconnects and may fail again,
		// raising loginTryCount.
		if(requestCode == RC_SIGN_IN) {
    		login();
    	}
	}

@Override
public void onConnected(Bundle connectionHint) {
    Log.w(tag, "onConnected");
    if(isCallback) {
        NativeManager.getInstance().call("GameCenter.GooglLoginCallback", "true");
        isCallback = false;
    }
}
@Override
public void onConnectionFailed(ConnectionResult connectionResult) {
	Log.e(tag, "onConnectionFailed");
	Log.e(tag, "ErrorCode: " + connectionResult.getErrorCode());
	// First failure gives count 1 and starts resolution; a second failure with no report yet gives
	// count 2, sends the same "true" used for success and skips resolution.
	loginTryCount = loginTryCount + 1;
	// After repeated failures, report back to Unity instead of retrying the resolution.
	if(loginTryCount >= 2 && isCallback) {
		NativeManager.getInstance().call("GameCenter.GooglLoginCallback", "true");
		isCallback = false;
	}else{
		try {
			// A SendIntentException is only printed; Unity gets no report.
			connectionResult.startResolutionForResult(UnityPlayer.currentActivity, RC_SIGN_IN);
		}catch (IntentSender.SendIntentException e){
			e.printStackTrace();
		}
	}

}
@Override
public void onConnectionSuspended(int cause) {
	Log.w(tag, "onConnectionFailed");
    // Suspension follows a connection, so onConnected has already cleared isCallback and the
    // reconnect sends no new report.
    mGoogleApiClient.connect();
}
}
