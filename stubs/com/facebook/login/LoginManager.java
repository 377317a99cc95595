/*
 * Stand-in for the Facebook SDK's LoginManager. logInWithReadPermissions starts the sign-in screen
 * for result (an Intent carrying the permissions; no real screen stands behind it). Its result:
 * RESULT_OK with the EXTRA_TOKEN extra signs in with that token (valid for EXTRA_EXPIRES_IN
 * seconds, an hour when absent), RESULT_OK without it is an error, RESULT_CANCELED a cancel.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_EXPIRES_IN = "expires_in";
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode != Activity.RESULT_OK || token == null) {
                    callback.onError(new FacebookException("Login failed"));
                } else {
                    long expiresIn = data.getLongExtra(EXTRA_EXPIRES_IN, 3600);
                    // Unlike the SDK, a success here does not make the token current, so
                    // AccessToken.getCurrentAccessToken() stays unchanged unless the callback sets
                    // it.
                    callback.onSuccess(new LoginResult(
                            new AccessToken(token, System.currentTimeMillis() + expiresIn * 1000)));
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
