/*
 * Connects Unity-side calls to the Facebook SDK. Most public methods post their work to the Unity
 * activity's UI thread, where they start a login, Graph request, share or request dialog. They
 * report the outcome by calling NativeManager with a "FaceBookAction."-prefixed name and a string
 * payload. checkSession creates the shared static callbackManager and registers the login callback
 * on it, and onActivityResult feeds activity results into that manager, so login and dialog
 * results reach their callbacks only after checkSession has run. Replies for user info, picture
 * and friends are forwarded as raw text, and sendPost and bitmapToByteArray run on the calling
 * thread.
 */
package com.lanmezo.action;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.lanmezo.nativemanager.IActivityListener;
import com.lanmezo.nativemanager.NativeManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class FaceBookAction implements IActivityListener {

	/**
	 * Static and shared by every instance, but assigned only in checkSession; login results, game
	 * requests, app invites and onActivityResult all use it, so checkSession must run before any
	 * of them.
	 */
	public static CallbackManager callbackManager = null;
	/**
	 * Static and created once, on the first checkSession; its change callback does nothing.
	 */
	private static AccessTokenTracker accessTokenTracker = null;
	private String tag = "FacebookAction";

	// 토큰 있음 : 권한 확인 (loginSuccess or logoutSuccess)
	// 토큰 없음 : logoutSuccess
	public void checkSession() {
		Activity ctx = UnityPlayer.currentActivity;
		ctx.runOnUiThread(new Runnable() {
			public void run() {
				// Each checkSession makes a new manager and registers a fresh login callback on
				// it, so results forwarded by onActivityResult go to the most recently created
				// one.
				callbackManager = CallbackManager.Factory.create();
				LoginManager.getInstance().registerCallback(callbackManager,

						new FacebookCallback<LoginResult>() {
							@Override
							public void onSuccess(LoginResult loginResult) {
								// The outcome of a login started by login() arrives here; the
								// success message is sent before logging.
								NativeManager.getInstance().call(
										"FaceBookAction.loginSuccess", "true");
								Log.w(tag, "in onSuccess : " + loginResult.toString());
							}

							@Override
							public void onCancel() {
								Log.w(tag, "in onCancel");
								NativeManager.getInstance().call(
										"FaceBookAction.loginCancelled", "true");
							}

							@Override
							public void onError(FacebookException exception) {
								Log.w(tag, "in onError: " + exception.toString());
								// An error is reported under the same loginCancelled name as a
								// user cancel, so the Unity side cannot tell the two apart.
								NativeManager.getInstance().call(
										"FaceBookAction.loginCancelled", "true");
							}
						});
				if (accessTokenTracker == null) {
					accessTokenTracker = new AccessTokenTracker() {
						@Override
						protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken,AccessToken currentAccessToken) {
						}
					};
				}
				AccessToken accesstoken = AccessToken.getCurrentAccessToken();

				// With a token present, the answer waits on the asynchronous permission query, so
				// the Unity call arrives later, from that request's callback.
				if (accesstoken != null) {
					checkPermissions();

				} else {
					NativeManager.getInstance().call(
							"FaceBookAction.logoutSuccess", "ture");
				}
			}
		});
	}

	// 권한 확인 결과 : loginSuccess or logoutSuccess
	private void checkPermissions() {
		// Reads the current token again instead of taking it as a parameter; its only caller has
		// just checked it is not null.
		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions", null, HttpMethod.GET,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						// The reply must list "publish_actions" with status "granted". An empty body
						// is treated as logged out.
						JSONArray data = response.getJSONObject() == null ? null : response.getJSONObject().optJSONArray("data");
						boolean granted = false;
						// Every entry is checked and each match is ORed in, so order does not
						// matter. For example, [email granted, publish_actions declined] gives
						// false, and adding a publish_actions granted entry anywhere gives true.
						for (int i = 0; data != null && i < data.length(); i++) {
							granted |= "publish_actions".equals(data.optJSONObject(i).optString("permission"))
									&& "granted".equals(data.optJSONObject(i).optString("status"));
						}
						if (granted) {
							NativeManager.getInstance().call(
									"FaceBookAction.loginSuccess", "true");

						} else {
							// access 권한 없게 되면 로그아웃 처리
							NativeManager.getInstance().call(
									"FaceBookAction.logoutSuccess", "ture");
						}
					}
				});
		request.executeAsync();
	}

	// 로그인시 퍼미션 요청 : loginSuccess
	public void login() {
		// This only starts the permission request; the result comes back through the callback
		// registered in checkSession, reached via onActivityResult.
		Activity ctx = UnityPlayer.currentActivity;

		ctx.runOnUiThread(new Runnable() {
			public void run() {
				LoginManager.getInstance().logInWithPublishPermissions(
						UnityPlayer.currentActivity, Arrays.asList(new String[]{"publish_actions"}));
			}
		});
	}

	// 유저 정보요청(간략) : userInfo
	public void getUserInfo() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// 페이스북 정보 읽기 요청
				GraphRequest request = new GraphRequest(
						AccessToken.getCurrentAccessToken(), "me",null, HttpMethod.GET,
								new GraphRequest.Callback() {
									@Override
									public void onCompleted(GraphResponse response) {
										// The reply text is forwarded unparsed, so the Unity side
										// must parse it.
										NativeManager.getInstance().call("FaceBookAction.userInfo", 
												response.getRawResponse());
									}
								});
				request.executeAsync();
			}
		});
	}
	
	// 유저 사진요청(간략) : userPicture
	public void getUserPicture(final String id) {
		// The Runnable reads its own id, so each call keeps it. For example, id "123" requests "123/picture".
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				GraphRequest request = new GraphRequest(
						AccessToken.getCurrentAccessToken(), id + "/picture", null, HttpMethod.GET,
								new GraphRequest.Callback() {
									@Override
									public void onCompleted(GraphResponse response) {
										NativeManager.getInstance().call("FaceBookAction.userPicture",
												response.getRawResponse());
									}
								});
				request.executeAsync();
			}
		});
	}
	
	// 친구정보요청(간략) : friendsInfo
	public void getFriendsInfo() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				GraphRequest request = new GraphRequest(
						AccessToken.getCurrentAccessToken(), "me/friends", null, HttpMethod.GET,
								new GraphRequest.Callback() {
									@Override
									public void onCompleted(GraphResponse response) {
										// As with userInfo, the reply is forwarded unparsed; the
										// same text is then logged.
										NativeManager.getInstance().call("FaceBookAction.friendsInfo",
												response.getRawResponse());
										Log.w(tag, "response: " + response.getRawResponse());
									}
								});

				request.executeAsync();
			}
		});
	}
	
	//스크린샷 포스팅
	Bitmap bitmap = null;

	/**
	 * Decodes the image file at path and shares it as a photo; the decoded bitmap is kept in the
	 * instance field, so it stays referenced after the share.
	 */
	public void screenshotPostURL(final String path) {		
		final Activity ctx = UnityPlayer.currentActivity;
		ctx.runOnUiThread(new Runnable() {
			public void run() {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes the file at full 32-bit colour. When decoding fails, nothing is shared.
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;

					// decodeFile returns null rather than throwing when the file cannot be
					// decoded; the catch covers thrown errors, and both paths end at the null
					// check below.
					bitmap = BitmapFactory.decodeFile(path, options);
				} catch (Exception e) {
					bitmap = null;
				}
				if (bitmap == null) {
					Log.w(tag, "Facebook Bitmap Null");
					return;
				}

				SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
				SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
				// The dialog lets the user confirm the post; the direct post is made only where no dialog can show.
				if (ShareDialog.canShow(SharePhotoContent.class)) {
					ShareDialog.show(ctx, content);
				} else {
					// Every callback of the direct share is empty, so no result from this path
					// reaches the Unity side.
					ShareApi.share(content, new FacebookCallback<Sharer.Result>() {
						@Override
						public void onSuccess(Sharer.Result result) {
						}

						@Override
						public void onCancel() {
						}

						@Override
						public void onError(FacebookException error) {
						}
					});
				}
			}
		});
	}

	/**
	 * Encodes the bitmap as PNG, which is lossless, so the quality value 100 has no effect and the
	 * bytes hold the full image.
	 */
	public byte[] bitmapToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * Unlike most methods here, this builds and starts its request on the calling thread, not on
	 * the UI thread.
	 */
	public void sendPost(String msg) {
		Bundle params = new Bundle();
		params.putString("name", "TapTapDisco by o2jam");
		params.putString("picture", "http://cdn.example/gsp_ttd/qa/facebook/share_img.png");
		params.putString("link", "https://fanpage.example/");
		
		params.putString("description", msg);
		GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/feed", params,
				HttpMethod.POST, new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						// Only a reply with a JSON body counts as success; otherwise nothing is
						// sent, so the Unity side hears nothing.
						if (response.getJSONObject() != null) {
							NativeManager.instance.call("FaceBookAction.postSuccess", "true");
						}
					}
				});
		graphRequest.executeAsync();
	}
	
	
	/**
	 * Opens two dialogs from one call: a game request aimed at friends who do not use the app,
	 * then, where supported, an app invite. Both runnables are queued on the UI thread in that
	 * order.
	 */
	public void invitation() {
		final Activity ctx = UnityPlayer.currentActivity;
		ctx.runOnUiThread(new Runnable() {
			public void run() {
				final GameRequestDialog requestDialog = new GameRequestDialog(UnityPlayer.currentActivity);
				// The callbacks are empty, so the outcome of this game request is not reported.
				requestDialog.registerCallback(callbackManager,
				    new FacebookCallback<GameRequestDialog.Result>() {

						@Override
						public void onSuccess(GameRequestDialog.Result result) {
						}

						@Override
						public void onCancel() {
						}

						@Override
						public void onError(FacebookException error) {
						}
				    });

				GameRequestContent content = new GameRequestContent.Builder()
				    .setMessage("Hello TapTapDisco.")
				    .setTo(null)
				    .setActionType(null)
				    .setObjectId(null)
				    .setFilters(GameRequestContent.Filters.APP_NON_USERS)
				    .build();
				
				requestDialog.show(content);
			}
		});
		
		
		ctx.runOnUiThread(new Runnable() {
			public void run() {
				
				String appLinkUrl = "https://play.google.com/store/apps/details?id=com.lanmezo.o2jamu";
				String previewImageUrl = "http://images.example/O2Jam_logo.jpg";
				
				AppInviteDialog appInviteDialog = new AppInviteDialog(UnityPlayer.currentActivity);
				// Where app invites cannot be shown, this second step does nothing and reports
				// nothing.
				if (AppInviteDialog.canShow()) {
					AppInviteContent.Builder content = new AppInviteContent.Builder();
					content.setApplinkUrl(appLinkUrl);
					content.setPreviewImageUrl(previewImageUrl);
					AppInviteContent appInviteContent = content.build();
					
					appInviteDialog.registerCallback(callbackManager,
					new FacebookCallback<AppInviteDialog.Result>() {
						
						@Override
						public void onSuccess(AppInviteDialog.Result result) {
							Log.w(tag, "in appinvite onSuccess");
						}
						
						@Override
						public void onError(FacebookException error) {
							Log.w(tag, "in appinvite onError");
						}
						
						@Override
						public void onCancel() {
							Log.w(tag, "in appinvite onCancel");
						}
					});
					
					AppInviteDialog.show(UnityPlayer.currentActivity, appInviteContent);
				}
 			}
		});
	}
	
	/**
	 * Expects "recipient|message", for example "123|hi" sends "hi" to "123". The split runs on the
	 * calling thread, so input without a '|', or with nothing after it, throws
	 * ArrayIndexOutOfBoundsException here. Anything after a second '|' is dropped.
	 */
	public void sendMessage(String params) {
		String[] data=params.split("\\|");
		final String to = data[0];
		final String msg = data[1];
			
		final Activity ctx = UnityPlayer.currentActivity;
		ctx.runOnUiThread(new Runnable() {
			public void run() {
				final GameRequestDialog requestDialog = new GameRequestDialog(UnityPlayer.currentActivity);
				requestDialog.registerCallback(callbackManager,
				    new FacebookCallback<GameRequestDialog.Result>() {

						@Override
						public void onSuccess(GameRequestDialog.Result result) {
							// Each outcome is reported under one name, with success, canceled or
							// error as the payload.
							NativeManager.instance.call("FaceBookAction.sendMessageCallback", "success");
						}

						@Override
						public void onCancel() {
							NativeManager.instance.call("FaceBookAction.sendMessageCallback", "canceled");							
						}
						
						@Override
						public void onError(FacebookException error) {
							NativeManager.instance.call("FaceBookAction.sendMessageCallback", "error");							
						}
				    });
				
				GameRequestContent content = new GameRequestContent.Builder()
			    .setMessage(msg)
			    .setTo(to)
			    .setActionType(null)
			    .setObjectId(null)
			    .build();
				requestDialog.show(content);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.w(tag, "Facebook onActivityResult!!!!!");
		// Forwards every activity result to the shared manager, which passes it to the login or
		// dialog callback registered for that request code.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}
}
