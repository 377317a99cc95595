/*
 * Stand-in for the Cocos2d-x engine's script bridge, which is a host and not rebuilt here: it runs
 * no script, it logs the script text under the tag "ScriptBridge", so a run can read what the
 * game's script would have received.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "ScriptBridge";

    public static int evalString(String value) {
        Log.i(TAG, value);
        return 0;
    }
}
