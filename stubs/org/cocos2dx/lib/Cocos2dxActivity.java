/*
 * Stand-in for the Cocos2d-x engine's activity, which is a host and not rebuilt here: it draws
 * nothing and has no GL thread, so runOnGLThread runs the task on the main thread instead.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
