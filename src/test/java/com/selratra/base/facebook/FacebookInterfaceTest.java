/*
 * Tests the bridge between game scripts and the Facebook SDK, which reports every result through a
 * named script callback. It covers login and logout, friend lists, app requests, invites, feed
 * sharing and messenger sharing. Setup starts the app, sets a current access token and registers
 * four callbacks, so most calls run as a logged-in user. Screens started for result are answered
 * by hand. Answers for each graph path are set ahead through GraphRequest.put.
 */
package com.selratra.base.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.TestApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookInterfaceTest {
    private AppActivity activity;

    @Before
    public void start() {
        activity = TestApp.start().get();
        // An expiry of Long.MAX_VALUE keeps the token valid through every test.
        AccessToken.setCurrentAccessToken(new AccessToken("tok", Long.MAX_VALUE));
        FacebookInterface.setLoginCallback("onLogin");
        FacebookInterface.setGetUnauthorizedFriendsCallback("onFriends");
        FacebookInterface.setShareFeedCallback("onShare");
        FacebookInterface.setGetRequestIdCallback("onRequest");
    }

    /** Runs the app until it starts a screen for result, and returns that screen. */
    private ShadowActivity.IntentForResult nextScreen() {
        TestApp.run(100);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private String await(String prefix) {
        String call = TestApp.awaitScript(prefix);
        ShadowLog.clear();
        return call;
    }

    @Test
    public void loginThroughTheScreenThenAtOnceThenLogout() {
        // Clearing the token makes login go through the login screen.
        AccessToken.setCurrentAccessToken(null);
        FacebookInterface.login();
        ShadowActivity.IntentForResult screen = nextScreen();
        assertEquals(LoginManager.ACTION_LOGIN, screen.intent.getAction());
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_TOKEN, "fresh"));
        // The token returned in the screen's result is reported to the login callback.
        assertEquals("onLogin('fresh');", await("onLogin"));

        FacebookInterface.login();
        // With the token now set, a second login reports it at once and starts no screen.
        assertEquals("onLogin('fresh');", await("onLogin"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        FacebookInterface.logout();
        TestApp.run(100);
        // Logout clears the current token.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void loginScreenWithoutATokenFailsAndACancelIsReported() {
        AccessToken.setCurrentAccessToken(null);
        FacebookInterface.login();
        // An OK result that carries no token counts as 'fail'.
        shadowOf(activity).receiveResult(nextScreen().intent, Activity.RESULT_OK, new Intent());
        assertEquals("onLogin('fail');", await("onLogin"));

        FacebookInterface.login();
        shadowOf(activity).receiveResult(nextScreen().intent, Activity.RESULT_CANCELED, null);
        // A cancelled screen reports 'cancel', not 'fail'.
        assertEquals("onLogin('cancel');", await("onLogin"));
    }

    @Test
    public void unauthorizedFriendsListOrFail() {
        GraphRequest.put("me/invitable_friends",
                "{\"data\":[{\"id\":\"7\",\"name\":\"Ann\",\"picture\":{\"data\":{\"url\":\"http://p/7\"}}}]}");
        FacebookInterface.getUnauthorizedFriends("10");
        // Each friend is reduced to id, name and picture url. The url's slashes are escaped as
        // JSON first and their backslashes again for the single-quoted script argument.
        assertEquals("onFriends('[{\"id\":\"7\",\"name\":\"Ann\",\"url\":\"http:\\\\/\\\\/p\\\\/7\"}]');", await("onFriends"));

        GraphRequest.put("me/invitable_friends", "{\"data\":[{\"id\":\"8\",\"name\":\"Bo\"}]}");
        FacebookInterface.getUnauthorizedFriends("10");
        // A friend without a picture is listed without a url field.
        assertEquals("onFriends('[{\"id\":\"8\",\"name\":\"Bo\"}]');", await("onFriends"));

        AccessToken.setCurrentAccessToken(null);
        FacebookInterface.getUnauthorizedFriends("10");
        // With no token, the friend query reports 'fail'.
        assertEquals("onFriends('fail');", await("onFriends"));
    }

    @Test
    public void requestIdOfTheFirstRequestUntilDeleted() {
        GraphRequest.put("me/apprequests", "{\"data\":[{\"id\":\"r1\",\"data\":\"gift\"}]}");
        FacebookInterface.getRequestId();
        // The first request is reported with its id as requestId and its data as requestData.
        assertEquals("onRequest('{\"requestId\":\"r1\",\"requestData\":\"gift\"}');", await("onRequest"));

        FacebookInterface.deleteRequestId("r1");
        TestApp.run(100);
        FacebookInterface.getRequestId();
        // After r1 is deleted, the next query reports an empty object, though the same answer is
        // still set for the path.
        assertEquals("onRequest('{}');", await("onRequest"));
    }

    @Test
    public void sendInvitesReportsFail() {
        FacebookInterface.setSendInvitesCallback("onInvites");
        FacebookInterface.sendInvites("data", "1,2", "title", "message");
        // Sending invites reports 'fail' here even with a valid token.
        assertEquals("onInvites('fail');", await("onInvites"));
    }

    @Test
    public void shareFeedShowsTheLinkAndReportsTheResult() {
        FacebookInterface.shareFeed("{\"link\":\"http://game/x\"}");
        ShadowActivity.IntentForResult screen = nextScreen();
        // The link from the JSON argument is handed to the share screen.
        assertEquals("http://game/x", screen.intent.getStringExtra(ShareDialog.EXTRA_LINK));
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        assertEquals("onShare('success');", await("onShare"));

        FacebookInterface.shareFeed("{\"link\":\"http://game/x\"}");
        shadowOf(activity).receiveResult(nextScreen().intent, Activity.RESULT_FIRST_USER, null);
        // A result of RESULT_FIRST_USER reports 'failed', unlike OK, which reports 'success'.
        assertEquals("onShare('failed');", await("onShare"));
    }

    @Test
    public void messengerShareScreenOrItsStorePage() {
        FacebookInterface.sendMessengerMsg("http://game/x");
        // The store page is read without running the looper, so this start happens during the call
        // itself.
        assertEquals("market://details?id=com.facebook.orca",
                shadowOf(activity).getNextStartedActivity().getDataString());

        TestApp.install("com.facebook.orca");
        FacebookInterface.sendMessengerMsg("http://game/x");
        TestApp.run(100);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Once the messenger app is installed, the share goes to that package with the link as its
        // text.
        assertEquals("com.facebook.orca", share.getPackage());
        assertEquals("http://game/x", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
