/*
 * Stand-in for the Android support library's FileProvider (not served here): only the content Uri
 * that it gives a file, under the given authority, with the file's path as the Uri's path.
 */
package android.support.v4.content;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        // Unlike FileProvider, this reads no path configuration and never rejects a file outside
        // the configured roots.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .path(file.getAbsolutePath()).build();
    }
}
