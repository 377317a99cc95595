/*
 * Uploads a local file as a multipart POST on a worker thread, trying at most three times, and
 * reports the outcome through Util.onUploadCallback as the server's response text or the string
 * "failed". apply checks its inputs, hands out an id, turns a query-style parameter string into
 * form fields and builds a fresh UploadTask for each attempt. UploadTask posts through a
 * SyncHttpClient, so the response handler has already run when start returns. That handler can set
 * a one-byte flag, which the retry loop reads right after start. The file is deleted after a
 * success or once every attempt has failed.
 */
package com.selratra.base;

import android.annotation.SuppressLint;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class UploadFileUtil {

    private static final String SIG = "UploadFileUtil";

    /**
     * Next id to hand out; it starts at 1 and is advanced once per accepted call, while rejected
     * calls return -1 without touching it.
     */
    private static int _ID = 1;

    /**
     * Returns the id at once, before the upload has run, and the outcome arrives later through the
     * callback. That callback is given only the result string, not this id.
     */
    public static int apply(String url, String filePath, String paramStr) {
        Log.d(SIG, "url -> " + url);
        Log.d(SIG, "filePath -> " + filePath);
        Log.d(SIG, "paramStr -> " + paramStr);
        if (url == null || url.length() == 0) {
            return -1;
        }
        if (filePath == null || filePath.length() == 0) {
            return -1;
        }
        int id = _ID++;
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    if (paramStr != null && paramStr.length() > 0) {
                        // Pairs are split on "&", then on "=": "a=1&b&c=x=y&=z" yields a -> "1"
                        // and b -> "", while c (three parts) and the empty key are dropped.
                        // String.split drops trailing empty strings, so "b=" also becomes one part
                        // and maps to "".
                        String pairs[] = paramStr.split("&");
                        for (int i = 0; i < pairs.length; i++) {
                            String pair[] = pairs[i].split("=");
                            if (pair.length == 1) {
                                String key = pair[0];
                                if (key != null && key.length() > 0) {
                                    Log.d(SIG, "add param " + key + " -> ");
                                    params.put(key, "");
                                }
                            } else if (pair.length == 2) {
                                String key = pair[0];
                                String val = pair[1];
                                if (key != null && key.length() > 0) {
                                    Log.d(SIG, "add param " + key + " -> " + val);
                                    params.put(key, val);
                                }
                            }
                        }
                    }
                    // A one-element array lets the anonymous handler change a value the loop
                    // reads; only onSucc sets it to 1.
                    final byte[] flag = new byte[] { 0 };
                    File file = new File(filePath);
                    for (int i = 0; i < 3; i++) {
                        try {
                            Log.d(SIG, "start upload ..." + i);
                            // A missing file makes this constructor throw, which the catch below
                            // logs, so the loop goes on to the next attempt.
                            UploadTask task = new UploadTask(url, file);
                            for (Map.Entry<String, String> set : params.entrySet()) {
                                task.addFormData(set.getKey(), set.getValue());
                            }
                            task.start(new UploadTask.IResponseHandler() {
                                @Override
                                public void onSucc(String responseString) {
                                    Log.d(SIG, "response:" + responseString);
                                    flag[0] = 1;
                                    dispatchSuccessEvent(id, responseString);
                                    // The file is deleted once it is sent, or after the last
                                    // attempt has failed.
                                    file.delete();
                                }

                                // Nothing is done on failure: the flag stays 0 and the loop simply
                                // tries again.
                                @Override
                                public void onFail() {
                                }
                            });
                        } catch (Exception e) {
                            Log.d(SIG, e.getMessage(), e);
                        }
                        if (flag[0] == 1) {
                            break;
                        }
                    }
                    // The file is removed and "failed" sent only after all three attempts have
                    // ended without a success.
                    if (flag[0] == 0) {
                        file.delete();
                        dispatchFailEvent(id);
                    }
                } catch (Exception e) {
                    Log.d(SIG, e.getMessage(), e);
                    dispatchFailEvent(id);
                }
            };
        }.start();
        return id;
    }

    private static void dispatchSuccessEvent(final int id, String result) {
        execScript(result);
    }

    private static void dispatchFailEvent(final int id) {
        execScript("failed");
    }

    private static void execScript(String result) {
        Util.onUploadCallback(result);
    }

    /**
     * One multipart POST of a file plus text fields: construct it, add fields, then call start
     * once.
     */
    public static class UploadTask {
        private static final String SIG = UploadFileUtil.SIG + "$UploadTask";

        String url;
        AsyncHttpClient httpClient = null;
        RequestParams params;

        public UploadTask(String url, File file) throws FileNotFoundException {
            this.url = url;
            // A SyncHttpClient blocks the calling thread until the response handler has run; here
            // that thread is apply's worker thread. 80 and 443 are the http and https ports.
            httpClient = new SyncHttpClient(false, 80, 443);
            // setTimeout sets the connect and response timeouts together to 120 s. The next two
            // lines then lower connect to 30 s and keep response at 120 s.
            httpClient.setTimeout(120000);
            httpClient.setConnectTimeout(30000);
            httpClient.setResponseTimeout(120000);
            httpClient.setLoggingEnabled(true);
            httpClient.setLoggingLevel(Log.VERBOSE);
            params = new RequestParams();
            // The body is always sent as multipart/form-data, with UTF-8 as the content encoding.
            params.setForceMultipartEntityContentType(true);
            params.setContentEncoding("UTF-8");
            params.setAutoCloseInputStreams(true);
            try {
                // A missing file is logged and thrown on, so no request is posted without the
                // "file" part.
                params.put("file", file);
            } catch (FileNotFoundException e) {
                Log.d(SIG, e.getMessage(), e);
                throw e;
            }
        }

        /**
         * Any exception thrown by post is logged and swallowed, so neither handler method runs and
         * the caller sees no success.
         */
        public void start(final IResponseHandler handler) {
            try {
                httpClient.post(url, params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable throwable) {
                        Log.d(SIG, "onFailure -> " + "statusCode:" + statusCode + " responseString:" + responseString,
                                throwable);
                        handler.onFail();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Log.d(SIG, "onSuccess -> " + "statusCode:" + statusCode + " responseString:" + responseString);
                        handler.onSucc(responseString);
                    }
                });
            } catch (Exception e) {
                Log.d(SIG, e.getMessage(), e);
            }
        }

        public void addFormData(String key, String value) {
            params.put(key, value);
        }

        public interface IResponseHandler {
            public void onSucc(String response);

            public void onFail();
        }
    }
}
