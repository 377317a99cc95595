/*
 * Reads up to 100 of the oldest stored records, decodes each one's bytes as UTF-8 text and joins
 * them into one JSON array, then posts it to the agent's collector URL. Only a 2xx reply deletes
 * rows, up to the highest id in the batch; any other status or an I/O error leaves them for a
 * later run.
 */
package com.cocos.analytics.b;

import com.cocos.analytics.CAAgent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The upload: posts a batch of stored records to the collector as a JSON array, and deletes them
 * once the collector answers with success; on failure they stay for the next check.
 */
final class LogUploadTask implements Runnable {
    /**
     * Records per request; a larger backlog drains over several runs.
     */
    private static final int BATCH = 100;

    LogUploadTask(EventRecorder recorder) {
    }

    @Override
    public void run() {
        Map<Long, byte[]> records = EventDatabase.oldestRecords(BATCH);
        if (records.isEmpty()) {
            return;
        }
        StringBuilder body = new StringBuilder("[");
        // Ends as the highest id in the batch, because the map iterates in ascending id order.
        long lastId = 0;
        for (Map.Entry<Long, byte[]> record : records.entrySet()) {
            // A comma goes before every record except the first, since the body holds more than
            // "[" from then on; records {"a":1} and {"b":2} give [{"a":1},{"b":2}].
            if (body.length() > 1) {
                body.append(',');
            }
            body.append(new String(record.getValue(), StandardCharsets.UTF_8));
            lastId = record.getKey();
        }
        body.append(']');
        if (post(body.toString())) {
            EventDatabase.deleteUpTo(lastId);
            com.cocos.analytics.c.CALog.debug("uploaded " + records.size() + " records");
        } else {
            com.cocos.analytics.c.CALog.error("upload failed, the records stay stored");
        }
    }

    private static boolean post(String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(CAAgent.getCollectorUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = connection.getResponseCode();
            // Any status from 200 to 299 counts as accepted; every other status returns false and
            // the rows remain stored.
            return code >= 200 && code < 300;
        } catch (IOException e) {
            com.cocos.analytics.c.CALog.error(e);
            return false;
        } finally {
            // Disconnects in finally, so the connection is released whether the post succeeds,
            // fails or throws.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
