/*
 * Tests assorted helpers: app and device facts, base-62 digits, package file times, parsing a time
 * string to nanoseconds, opening message, store and Facebook pages, a stored query string, the
 * clipboard, file times and vibration. Page openings are checked by reading the data Uri of the
 * next activity the app starts. The expected app facts are those of the test build.
 */
package com.selratra.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import java.io.File;
import java.util.TimeZone;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.TestApp;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private AppActivity activity;

    @Before
    public void start() {
        activity = TestApp.start().get();
    }

    private String nextStartedUri() {
        // The short looper run lets a posted page opening happen before the started activity is
        // read.
        TestApp.run(100);
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void appAndDeviceFacts() throws Exception {
        assertEquals("1.0.0", Util.getVersion());
        assertEquals(1, Util.getAppVersionCode());
        assertEquals("com.selratra.game", Util.getAppPackageName());
        assertEquals(35, new JSONObject(Util.getAndroidVersion()).getInt("SDK_INT"));
        assertNotNull(Util.getMacAddress());
    }

    @Test
    public void decimalTo62WritesBase62Digits() {
        // 125 is 2 times 62 plus 1, which gives the digits '2' and '1'.
        assertEquals("21", Util.decimalTo62(125));
        // 61, the largest single digit, is written 'z'.
        assertEquals("z", Util.decimalTo62(61));
        // Zero gives an empty string rather than '0'.
        assertEquals("", Util.decimalTo62(0));
    }

    @Test
    public void packageCodeModifyTimeIsSecondsThenStatsFraction() {
        File code = new File(Util.getPackageCodePath());
        String nano = Util.getPackageCodeLastModifyInNano();
        // The value has 19 digits: 10 for the whole seconds of the code file's modified time, then
        // 9 more for the fraction.
        assertTrue(nano, nano.matches("\\d{19}"));
        // The first 10 digits equal the modified time in milliseconds divided by 1000.
        assertEquals(String.valueOf(code.lastModified() / 1000), nano.substring(0, 10));
        assertEquals(String.valueOf(code.lastModified()), Util.getPackageCodeSimpleLastModifyTime());
    }

    @Test
    public void convertNanoByTimeStrNeedsOneDot() {
        TimeZone zone = TimeZone.getDefault();
        // The time string is read in the default zone, so UTC is set for a fixed result and
        // restored afterwards.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // 2018-07-20 10:12:01 UTC is 1532081521 seconds, and the nine digits after the dot are
            // appended to give 1532081521288816900.
            assertEquals("1532081521288816900", Util.convertNanoByTimeStr("2018-07-20 10:12:01.288816900"));
            // A string without a dot, or text that does not parse, gives an empty string.
            assertEquals("", Util.convertNanoByTimeStr("2018-07-20 10:12:01"));
            assertEquals("", Util.convertNanoByTimeStr("not a time.1"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void lineAndMarketPages() {
        Util.sendMsgToLine("hi there");
        // Without the messaging app installed, its store page opens instead.
        assertEquals("market://details?id=jp.naver.line.android", nextStartedUri());
        TestApp.install("jp.naver.line.android");
        Util.sendMsgToLine("hi there");
        assertEquals("line://msg/text/hi+there", nextStartedUri());

        Util.gotoMarket();
        // The store page opened is the one for this app's own package.
        assertEquals("market://details?id=com.selratra.game", nextStartedUri());
    }

    @Test
    public void facebookPageDependsOnTheFacebookApp() {
        Util.openFacebookPages("https://facebook.com/selratra", "fb://page/1");
        // Without the Facebook app installed, the web address opens.
        assertEquals("https://facebook.com/selratra", nextStartedUri());
        TestApp.install("com.facebook.katana");
        Util.openFacebookPages("https://facebook.com/selratra", "fb://page/1");
        // With the Facebook app installed, the app Uri opens.
        assertEquals("fb://page/1", nextStartedUri());
    }

    @Test
    public void browserQueryStringSetResetGet() {
        Util.setBrowserQueryString("room=5");
        assertEquals("room=5", Util.getBrowserQueryString());
        Util.resetBrowserQueryString();
        // Resetting leaves an empty string, not null.
        assertEquals("", Util.getBrowserQueryString());
    }

    @Test
    public void copiedTextIsPasted() {
        Util.copyText("invite code 42");
        // The test waits until the pasted text matches rather than checking once.
        TestApp.await(() -> "invite code 42".equals(Util.pasteText()));
    }

    @Test
    public void fileLastModifiedOrZero() throws Exception {
        File file = new File(activity.getCacheDir(), "f.txt");
        assertTrue(file.createNewFile());
        assertEquals(String.valueOf(file.lastModified()), Util.getFilelastModified(file.getPath()));
        // A missing file gives "0".
        assertEquals("0", Util.getFilelastModified(new File(activity.getCacheDir(), "none").getPath()));
    }

    @Test
    public void vibrateForTheGivenTime() {
        Util.vibrate(120);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
    }
}
