/*
 * Tests picking pictures from the gallery for a head image and for feedback, driving the picker,
 * crop and permission screens by hand through Robolectric's activity shadow. A head pick goes from
 * the picker to a 150 by 150 crop into a temporary file and reports that file's path. A feedback
 * pick is scaled into a JPEG on external storage and reports its path. Without read permission a
 * pick first requests it, and a cancelled picker reports nothing. Test pictures are real PNG files
 * on external storage, so the code can decode them.
 */
package com.selratra.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.TestApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilPicturesTest {
    private AppActivity activity;

    @Before
    public void start() {
        activity = TestApp.start().get();
        // Marks external storage as mounted, so picture files can be written and read there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void grantRead() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Writes a black RGB PNG of the given size under the storage root and returns its file Uri.
     */
    private static Uri image(String name, int width, int height) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file);
    }

    /** Runs the app until it starts a screen for result, then answers that screen. */
    private Intent answerNextScreen(int resultCode, Intent data) {
        // The short run lets queued main-thread work start the next screen before it is fetched.
        TestApp.run(100);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        return screen.intent;
    }

    @Test
    public void headPicIsPickedThenCroppedIntoATempFile() throws IOException {
        grantRead();
        Util.getHeadPic("onHead");
        TestApp.run(100);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(image("picked.png", 300, 200)));

        TestApp.run(100);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop output is fixed at 150 by 150, whatever the size of the 300 by 200 source.
        assertEquals(150, crop.getIntExtra("outputX", 0));
        assertEquals(150, crop.getIntExtra("outputY", 0));
        String output = ((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // The crop screen never runs here, so its output file is made by hand before the result
        // says it succeeded.
        assertTrue(new File(output).createNewFile());
        // Answering the crop with success makes the code report the output path, which the next
        // line awaits.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);

        assertEquals("onHead('" + output + "');", TestApp.awaitScript("onHead"));
    }

    @Test
    public void headPicFromADownloadsDocumentWithoutAPathIsCroppedFromItsUri() {
        // Registers a documents provider for the downloads authority, so the picked Uri resolves
        // as a downloads document.
        String authority = "com.android.providers.downloads.documents";
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = "com.android.providers.downloads";
        provider.name = "DownloadStorageProvider";
        provider.authority = authority;
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(provider);
        shadowOf(activity.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(provider.packageName, provider.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // A document Uri with this id has no file path behind it, so the crop has to take the
        // picked Uri itself.
        Uri picked = DocumentsContract.buildDocumentUri(authority, "msf:12");

        grantRead();
        Util.getHeadPic("onHead");
        answerNextScreen(Activity.RESULT_OK, new Intent().setData(picked));
        TestApp.run(100);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
    }

    @Test
    public void headPicAsksForPermissionFirstAndACancelEndsQuietly() throws IOException {
        Util.getHeadPic("onHead");
        TestApp.run(100);
        // Without permission the first call only asks for read access. The permission screen is
        // the only screen started, and no picker follows.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        grantRead();
        Util.getHeadPic("onHead");
        // A cancelled picker has to end the flow without a callback.
        answerNextScreen(Activity.RESULT_CANCELED, null);
        // Even a crop result delivered afterwards with a ready temp file brings no script call, so
        // the cancel ends the whole head-picture flow.
        Util.headPicTempFile = new File(image("crop.png", 150, 150).getPath());
        shadowOf(activity).callOnActivityResult(Util.HEAD_PIC_CROP_REQUEST, Activity.RESULT_OK, null);
        TestApp.run(500);
        assertEquals(0, TestApp.scriptCalls().size());
    }

    @Test
    public void feedbackPicIsScaledToAJpegAndItsPathReported() throws IOException {
        grantRead();
        Util.getFeedbackPic("onFeedback");
        // A 1920 by 1080 picture is picked for feedback.
        answerNextScreen(Activity.RESULT_OK, new Intent().setData(image("shot.png", 1920, 1080)));

        File jpeg = new File(Environment.getExternalStorageDirectory(), "tmp_upload_img.jpg");
        assertEquals("onFeedback('" + jpeg.getAbsolutePath() + "');", TestApp.awaitScript("onFeedback"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reading only the bounds gives the JPEG's size without decoding its pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpeg.getPath(), bounds);
        // The saved JPEG is scaled to 640 pixels wide.
        assertEquals(640, bounds.outWidth);
    }
}
