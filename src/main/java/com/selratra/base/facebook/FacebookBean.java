/*
 * Connects the game to the Facebook SDK for login, listing invitable friends, reading the first
 * app request, deleting a request, sharing a link and sending a link through Messenger. Results go
 * back through callback interfaces as plain strings. As an IBean it follows the activity
 * lifecycle: onCreate initializes the SDK and creates the CallbackManager, and onActivityResult
 * forwards dialog results to it so login and share can finish. App events are activated on resume
 * and deactivated on pause. Each public entry point stores its callback and inputs in fields and
 * sets requestType, which is saved with the instance state so that request(boolean) can later run
 * or refuse the pending kind.
 */
package com.selratra.base.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.selratra.base.facebook.FacebookInterface.GetRequestIdCallback;
import com.selratra.base.facebook.FacebookInterface.GetUnauthorizedFriendsCallback;
import com.selratra.base.facebook.FacebookInterface.LoginCallback;
import com.selratra.base.facebook.FacebookInterface.SendInvitesCallback;
import com.selratra.base.facebook.FacebookInterface.ShareFeedCallback;
import com.selratra.base.framework.IBean;

import java.util.Arrays;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookBean implements IBean {
	public static String SIG = FacebookBean.class.getSimpleName();

	/**
	 * Bundle key under which the pending request type survives activity recreation.
	 */
	protected static final String REQUEST_TO_APPLY_KEY = "com.selratra.base.facebook.FacebookBean.requestType";

	private CallbackManager callbackManager;
	private LoginManager loginManager;

	protected String inviteData;
	protected String inviteToIds;
	protected String inviteTitle;
	protected String inviteMessage;

	protected String feedParams;

	/**
	 * Kind of request waiting to be approved or refused through request(boolean); NONE when idle.
	 */
	protected String requestType = RequestType.NONE;

	//callbacks
	protected GetUnauthorizedFriendsCallback getUnauthorizedFriendsCallback;
	protected SendInvitesCallback sendInvitesCallback;
	protected ShareFeedCallback shareFeedCallback;
	protected GetRequestIdCallback getRequestIdCallback;

	/**
	 * The SDK must be initialized before the CallbackManager and LoginManager are created. Every
	 * later login and share call relies on these two fields, so onCreate has to run first.
	 */
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		FacebookSdk.sdkInitialize(activity);
		AppEventsLogger.activateApp(activity.getApplication());
		callbackManager = CallbackManager.Factory.create();
		loginManager = LoginManager.getInstance();
		if (savedInstanceState != null) {
			try {
				// getString returns null when the key is absent, leaving requestType null;
				// onSaveInstanceState then skips saving it.
				requestType = savedInstanceState.getString(REQUEST_TO_APPLY_KEY);
			} catch (Exception e) {
				Log.e(SIG, e.getMessage());
			}
		}
	}

	@Override
	public void onStart(Activity activity) {
	}

	@Override
	public void onResume(Activity activity) {
		AppEventsLogger.activateApp(activity.getApplication());
	}

	@Override
	public void onPause(Activity activity) {
		AppEventsLogger.deactivateApp(activity);
	}

	@Override
	public void onStop(Activity activity) {
		
	}

	@Override
	public void onDestroy(Activity activity) {
	}

	@Override
	public void onSaveInstanceState(Activity activity, Bundle outState) {
		if (outState != null && requestType != null) {
			outState.putString(REQUEST_TO_APPLY_KEY, requestType);
		}
	}

	@Override
	public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
		
	}

	@Override
	public void onRestart(Activity activity) {
		
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Every result, cancels too, goes to the callback manager, which answers only the request
		// codes of its own dialogs.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
	}

	/**
	 * 审批request
	 * 
	 * @param canProcess true为通过request，false为拒绝request
	 */
	protected void request(boolean canProcess) {
		// The pending type is read and reset to NONE before dispatch, so each stored request is
		// approved or refused at most once; a second call finds NONE and does nothing.
		String requestType = this.requestType;
		this.requestType = RequestType.NONE;

		if (canProcess) {
			if (requestType == RequestType.LOGIN) {
				processLogin();
			} else if (requestType == RequestType.GET_UNAUTHORIZED_FRIENDS) {
				// Approval fetches friends with the default limit of 200, not the limit that was
				// passed to getUnauthorizedFriends.
				processGetUnauthorizedFriends("200");
			} else if (requestType == RequestType.GET_REQUEST_ID) {
				processGetRequestId();
			} else if (requestType == RequestType.SEND_INVITE) {
				processSendInvite();
			} else if (requestType == RequestType.SHARE_FEED) {
				processShareFeed();
			}
		} else {
			if (requestType == RequestType.LOGIN) {
				processLoginFail();
			} else if (requestType == RequestType.GET_UNAUTHORIZED_FRIENDS) {
				processGetUnauthorizedFriendsFail();
			} else if (requestType == RequestType.GET_REQUEST_ID) {
				processGetRequestIdFail();
			} else if (requestType == RequestType.SEND_INVITE) {
				processSendInviteFail();
			} else if (requestType == RequestType.SHARE_FEED) {
				processShareFeedFail();
			}
		}
	}

	protected void processLogin() {
		Log.d(SIG, "processLogin");
	}

	protected void processLoginFail() {
		Log.d(SIG, "processLoginFail");
	}

	/**
	 * Asks the Graph API for me/invitable_friends with the current access token and hands the
	 * callback a JSON array string such as [{"id":"1","name":"A","url":"..."}]. A Graph error or a
	 * parse error sends "fail" instead. A null or empty limit becomes "200".
	 */
	protected void processGetUnauthorizedFriends(String limit) {
		if (limit == null || limit.isEmpty()) {
			limit = "200";
		}
		Bundle parameters = new Bundle();
		parameters.putString("limit", limit);
		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/invitable_friends", parameters,
				HttpMethod.GET, new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						FacebookRequestError error = response.getError();
						if (error != null) {
							Log.d(SIG, error.toString());
							processGetUnauthorizedFriendsFail();
						} else {
							final String responseRaw = response.getRawResponse();
							try {
								final JSONArray dataArray = new JSONObject(responseRaw).getJSONArray("data");
								int len = dataArray.length();
								JSONArray friends = new JSONArray();
								for (int i = 0; i < len; i++) {
									JSONObject dataObject = dataArray.getJSONObject(i);
									// An entry without "picture" is listed without a url.
									JSONObject pictureObject = dataObject.optJSONObject("picture");
									JSONObject friend = new JSONObject();
									// optString gives an empty string for a missing id or name, so
									// every entry carries both keys.
									friend.put("id", dataObject.optString("id"));
									friend.put("name", dataObject.optString("name"));
									if (pictureObject != null) {
										JSONObject datainPicture = pictureObject.optJSONObject("data");
										if (datainPicture != null) {
											friend.put("url", datainPicture.optString("url"));
										}
									}
									friends.put(friend);
								}
								// With no callback set the list is dropped; it is not stored
								// anywhere.
								if (getUnauthorizedFriendsCallback != null) {
									getUnauthorizedFriendsCallback.call(friends.toString());
								}
							} catch (Exception e) {
								Log.e(SIG, e.getMessage(), e);
								processGetUnauthorizedFriendsFail();
							}
						}
					}
				});
		request.executeAsync();
	}

	protected void processGetUnauthorizedFriendsFail() {
		if (getUnauthorizedFriendsCallback != null) {
			getUnauthorizedFriendsCallback.call("fail");
		}
	}

	protected void processSendInvite() {
		Bundle parameters = new Bundle();
		parameters.putString("message", inviteMessage);
		parameters.putString("title", inviteTitle);
		parameters.putString("to", inviteToIds);
		parameters.putString("data", inviteData);
		Log.d(SIG, ">>>>>inviteToIds = " + inviteToIds);

		processSendInviteFail();
	}

	protected void processSendInviteFail() {
		if (sendInvitesCallback != null) {
			sendInvitesCallback.call("fail");
		}
	}

	/**
	 * A JSON parse error, or a dialog that cannot show, is reported as a failure.
	 */
	protected void processShareFeed() {
		try {
			// feedParams must be a JSON object string; only its "link" field is used, as the
			// shared url.
			JSONObject paramsObject = new JSONObject(feedParams);
			
			ShareLinkContent content = new ShareLinkContent.Builder()
		            .setContentUrl(Uri.parse(paramsObject.optString("link"))).build();
			
			if(ShareDialog.canShow(ShareLinkContent.class)) {
				
				ShareDialog shareDialog = new ShareDialog(AppActivity.getContext());
				// The dialog result comes back through callbackManager, so it arrives only when
				// the activity forwards onActivityResult. Success sends "success"; error and
				// cancel send "failed".
				shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
					@Override
					public void onSuccess(Sharer.Result result) {
						if (shareFeedCallback != null) {
							shareFeedCallback.call("success");
						}
					}
					@Override
					public void onError(FacebookException e) {
						processShareFeedFail();
					}
					@Override
					public void onCancel() {
						processShareFeedFail();
					}
				});
				shareDialog.show(content);
			} else {
				processShareFeedFail();
			}
		} catch (Exception e) {
			Log.e(SIG, e.getMessage(), e);
			processShareFeedFail();
		}
	}

	protected void processShareFeedFail() {
		if (shareFeedCallback != null) {
			shareFeedCallback.call("failed");
		}
	}

	/**
	 * Reads the user's app requests and passes on only the first. For example, data
	 * [{"id":"r1","data":"d1"},{"id":"r2"}] gives {"requestId":"r1","requestData":"d1"}, and an
	 * empty list gives "{}". A Graph or parse error sends "fail".
	 */
	protected void processGetRequestId() {
		GraphRequest graphRequest = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(),
				"me/apprequests", new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						FacebookRequestError error = response.getError();
						if (error != null) {
							Log.e(SIG, "Get apprequests error:" + error.toString());
							processGetRequestIdFail();
						} else {
							final String responseRaw = response.getRawResponse();
							Log.d(SIG, "Get apprequests ret=" + responseRaw);
							try {
								final JSONArray dataArray = new JSONObject(responseRaw).getJSONArray("data");
								JSONObject obj = new JSONObject();
								if (dataArray != null && dataArray.length() > 0) {
									JSONObject requestObj = dataArray.getJSONObject(0);
									String requestId = requestObj.optString("id");
									String requestData = requestObj.optString("data");
									// optString never returns null, so putOpt adds both keys
									// whenever there is a first entry.
									obj.putOpt("requestId", requestId);
									obj.putOpt("requestData", requestData);
								}
								if (getRequestIdCallback != null) {
									getRequestIdCallback.call(obj.toString());
								}
							} catch (Exception e) {
								Log.e(SIG, e.getMessage(), e);
								processGetRequestIdFail();
							}
						}
					}
				});
		graphRequest.executeAsync();
	}

	protected void processGetRequestIdFail() {
		if (getRequestIdCallback != null) {
			getRequestIdCallback.call("fail");
		}
	}

	/**
	 * 在Facebook 中删除消息
     */
	public void deleteRequestId(String id) {
		// The outcome is only logged; no callback is told whether the delete worked.
		GraphRequest graphRequest = GraphRequest.newDeleteObjectRequest(AccessToken.getCurrentAccessToken(),
				id, new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						FacebookRequestError error = response.getError();
						if (error != null) {
							Log.e(SIG, "deleteRequestId error="+error.toString());
						} else {
							final String responseRaw = response.getRawResponse();
							Log.d(SIG, "deleteRequestId ret=" + responseRaw);
						}
					}
				});
		graphRequest.executeAsync();
	}

	/**
	 * A current, unexpired token is passed straight back without a dialog. Otherwise the login
	 * dialog asks for public_profile and email, and the callback later gets the token, "cancel" or
	 * "fail", once onActivityResult has forwarded the result.
	 */
	public void login(final LoginCallback loginCallback) {
		Log.d(SIG, "FacebookBean login");
		FacebookSdk.sdkInitialize(AppActivity.getContext());//初始化SDK

		// Set here but never cleared by this method; only request(boolean) or logout without a
		// token resets it.
		requestType = RequestType.LOGIN;
		try {
			if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {//如果已经登录，直接返回access token，否则就登录
				loginCallback.call(AccessToken.getCurrentAccessToken().getToken());
			} else {
				loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
						Log.d(SIG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>login success");
						loginCallback.call(AccessToken.getCurrentAccessToken().getToken());
					}

					@Override
					public void onCancel() {
						Log.d(SIG, ">>>>>>>>>>>>>>>>>Facebook Login cancel");
						loginCallback.call("cancel");
					}

					@Override
					public void onError(FacebookException exception) {
						Log.d(SIG, ">>>>>>>>>>>>>>>>>Facebook Login error");
						Log.e(SIG, exception.getMessage(), exception);
						loginCallback.call("fail");
					}
				});
				loginManager.logInWithReadPermissions(AppActivity.getContext(),
						Arrays.asList("public_profile", "email"));
			}
		} catch (FacebookException e) {
			// A FacebookException thrown while starting login is logged and the callback is not
			// called.
			Log.e(SIG, e.getMessage(), e);
		}
	}

	/**
	 * With a token, the SDK logs out and requestType is left as it was; with no token, only
	 * requestType is reset to NONE.
	 */
	public void logout() {
		if(AccessToken.getCurrentAccessToken() != null) {
			loginManager.logOut();
		}else {
			requestType = RequestType.NONE;
		}
	}

	/**
	 * Only one callback of each kind is held, so a second call before the first finishes replaces
	 * it. The earlier request's result then goes to the newer callback.
	 */
	public void getUnauthorizedFriends(String limit, GetUnauthorizedFriendsCallback getUnauthorizedFriendsCallback) {
		requestType = RequestType.GET_UNAUTHORIZED_FRIENDS;
        this.getUnauthorizedFriendsCallback = getUnauthorizedFriendsCallback;

		processGetUnauthorizedFriends(limit);
	}

	public void sendInvites(String inviteData, String inviteToIds, String inviteTitle, String inviteMessage,
							SendInvitesCallback sendInvitesCallback) {
		this.sendInvitesCallback = sendInvitesCallback;
		requestType = RequestType.SEND_INVITE;
		this.inviteMessage = inviteMessage;
		this.inviteToIds = inviteToIds;
		this.inviteTitle = inviteTitle;
		this.inviteData = inviteData;
		processSendInvite();
	}

	public void shareFeed(String feedParams, ShareFeedCallback shareFeedCallback) {
		this.shareFeedCallback = shareFeedCallback;
		requestType = RequestType.SHARE_FEED;
		this.feedParams = feedParams;
		processShareFeed();
	}

	/**
	 * The callback is stored before the request starts because the asynchronous result reads this
	 * field, not a parameter.
	 */
	public void getRequestId(GetRequestIdCallback getRequestIdCallback) {
		this.getRequestIdCallback = getRequestIdCallback;
		requestType = RequestType.GET_REQUEST_ID;

		processGetRequestId();
	}

	/**
	 * Opens the Messenger send dialog for the link; no callback is registered, so the outcome is
	 * not reported.
	 */
	public void sendMessengerMsg(final String urlStr) {
		Log.d("---- sendMessengerMsg", "urlStr = " + urlStr);
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse(urlStr))
				.build();
		MessageDialog.show(AppActivity.getContext(), content);
	}

	/**
	 * not support now
     */
	public void logPurchase(Number amount, String currency) {
	}
}
