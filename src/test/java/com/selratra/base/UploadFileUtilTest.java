/*
 * Tests a multipart file upload to a local server, with the server's answer or 'failed' passed to
 * a named script callback. Setup starts the app, opens the server and writes a small file into the
 * cache to send. The server is closed after each test.
 */
package com.selratra.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.cocos2dx.javascript.TestApp;
import org.cocos2dx.javascript.TestServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadFileUtilTest {
    private TestServer server;
    private File file;

    @Before
    public void start() throws IOException {
        TestApp.start();
        server = new TestServer();
        file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.jpg");
        Files.write(file.toPath(), "picture-bytes".getBytes());
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void uploadPostsTheFileAndParamsAndReportsTheAnswer() {
        server.answer = "stored";
        // The params string holds two '&'-joined pairs, and each pair arrives as its own form
        // field, which the body checks find by name.
        Util.uploadFile("onUpload", server.url(), "uid=7&kind=head", file.getPath());

        assertEquals("onUpload('stored');", TestApp.awaitScript("onUpload"));
        String body = server.requests.get(0);
        assertTrue(body, body.contains("name=\"file\"") && body.contains("picture-bytes"));
        assertTrue(body, body.contains("name=\"uid\"") && body.contains("name=\"kind\""));
    }

    @Test
    public void uploadFailingThreeTimesReportsFailed() {
        server.status = 500;
        Util.uploadFile("onUpload", server.url(), "", file.getPath());

        assertEquals("onUpload('failed');", TestApp.awaitScript("onUpload"));
        // With a 500 status every attempt fails. The upload gives up after exactly three requests,
        // and the last still carries the whole file.
        assertEquals(3, server.requests.size());
        assertTrue(server.requests.get(2).contains("picture-bytes"));
    }

    @Test
    public void emptyUrlOrPathStartsNothing() {
        // An empty address or an empty path returns -1 at once. The 200 ms run and the zero
        // request count confirm that nothing was sent.
        assertEquals(-1, UploadFileUtil.apply("", file.getPath(), ""));
        assertEquals(-1, UploadFileUtil.apply(server.url(), "", ""));
        TestApp.run(200);
        assertEquals(0, server.requests.size());
    }
}
