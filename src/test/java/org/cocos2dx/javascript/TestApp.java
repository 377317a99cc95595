package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Android does, plays the device, and reads what its script receives. */
public final class TestApp {
    /**
     * setup() takes the activity through create, start, resume and visible, as a launch from the
     * launcher does.
     */
    public static ActivityController<AppActivity> start() {
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** Installs another app's package on the device. */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(AppActivity.getContext().getPackageManager()).installPackage(info);
    }

    /** The script calls made so far, in order. */
    public static List<String> scriptCalls() {
        List<String> calls = new ArrayList<>();
        // The bridge logs each script text under this tag, so ShadowLog holds every call in the
        // order it was made.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Lets the app run for the given time: the main looper's clock and the background threads. */
    public static void run(long millis) {
        // The clock moves in steps of 50 ms, so a time that is not a multiple of 50 rounds up:
        // run(120) advances it 150 ms.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // A short real sleep gives background threads time to post their results to the
                // looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app until the condition holds, for 20 s at most. */
    public static void await(BooleanSupplier condition) {
        // 400 steps of 50 ms make the 20 s, and the condition is checked before each step.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            run(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out; script calls: " + scriptCalls());
        }
    }

    /** Runs the app until the script receives a call starting with prefix, and returns it. */
    public static String awaitScript(String prefix) {
        String[] found = new String[1];
        await(() -> {
            // All calls are scanned on every check, so the last call that matches is the one
            // returned.
            for (String call : scriptCalls()) {
                if (call.startsWith(prefix)) {
                    found[0] = call;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
