/*
 * Tests reading and writing text files on external storage through calls that answer by running a
 * named script callback with 'success', 'fail' or the file text. Each test starts the app activity
 * and marks storage as mounted. Storage permission is granted by a helper, or left out so the
 * runtime request has to be answered. The checks cover quoting of the read text, a denied
 * permission, names that leave the folder, missing files, a missing subfolder and a folder read as
 * a file.
 */
package com.selratra.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.TestApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsBeanTest {
    private AppActivity activity;

    @Before
    public void start() {
        activity = TestApp.start().get();
        // External storage is only usable while it is mounted, so the state is set before every
        // test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void writeThenReadGivesTheWholeText() {
        grantStorage();
        String text = "{\"level\":3}\nit's saved";
        Util.writeToSD("save.json", text, "onWrite");
        assertEquals("onWrite('success');", TestApp.awaitScript("onWrite"));

        Util.readFromSD("save.json", "onRead");
        // The newline and the single quote come back escaped, so the text fits inside a
        // single-quoted script argument.
        assertEquals("onRead('{\"level\":3}\\nit\\'s saved');", TestApp.awaitScript("onRead"));
    }

    @Test
    public void deniedPermissionFailsToTheWriteCallback() {
        Util.writeToSD("save.json", "text", "onWrite");
        // Without the permission, the write first starts the system permission screen, which the
        // next lines answer.
        TestApp.run(100);
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Every requested permission is answered as denied, whatever the names turn out to be.
        int[] denied = new int[names.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied));

        assertEquals("onWrite('fail');", TestApp.awaitScript("onWrite"));
        // Exactly one script call is made, so the denied write reports only 'fail'.
        assertEquals(1, TestApp.scriptCalls().size());
    }

    @Test
    public void namesOutsideTheFolderAndMissingFilesFail() {
        grantStorage();
        Util.writeToSD("../x", "text", "onWrite");
        assertEquals("onWrite('fail');", TestApp.awaitScript("onWrite"));
        // The '../x' name must not escape the folder and create a file beside the storage root.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "x").exists());

        Util.readFromSD("missing.json", "onRead");
        assertEquals("onRead('fail');", TestApp.awaitScript("onRead"));
        ShadowLog.clear();

        // Writing into a subfolder that does not exist fails, so no folders are created on the
        // way.
        Util.writeToSD("none/save.json", "text", "onWrite");
        assertEquals("onWrite('fail');", TestApp.awaitScript("onWrite"));
        // Makes a folder at the path the next read of 'dir' resolves to, so that read must fail
        // because it is not a file.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "selratra/dir").mkdirs());
        Util.readFromSD("dir", "onRead");
        assertEquals("onRead('fail');", TestApp.awaitScript("onRead"));
    }
}
