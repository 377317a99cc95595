/*
 * Stand-in for the Facebook SDK's MessageDialog: starts Messenger's share screen with the link.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class MessageDialog {
    public static void show(Activity activity, ShareLinkContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.facebook.orca").setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, String.valueOf(content.getContentUrl()));
        activity.startActivity(intent);
    }
}
