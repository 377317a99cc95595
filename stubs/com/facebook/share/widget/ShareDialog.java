/*
 * Stand-in for the Facebook SDK's ShareDialog: show() starts the share screen for result with the
 * link in EXTRA_LINK (no real screen stands behind it). RESULT_OK is a success, RESULT_CANCELED a
 * cancel, any other result an error.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.SHARE";
    public static final String EXTRA_LINK = "link";
    public static final int REQUEST_CODE = 64207;
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.equals(contentType);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result());
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Share failed"));
                }
            }
        });
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(ACTION_SHARE).putExtra(EXTRA_LINK, String.valueOf(content.getContentUrl()));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
