/*
 * Replacement for the haibison temp-file-provider library (not served by any registry), written
 * from the calls in RssFeedsDownloaderService: temp files under the app's cache folder, a folder
 * per tag, each named after the time it expires at.
 */
package haibison.android.temp_file_provider;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class TempFileProvider {
    /** A new empty file that expires at {@code expiresAt}; expired files of the tag are deleted. */
    public static File createFile(Context context, long expiresAt, String tag) throws IOException {
        final File dir = new File(context.getCacheDir(), tag);
        dir.mkdirs();
        final File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (Long.parseLong(file.getName().split("-", 2)[0]) < System.currentTimeMillis())
                    file.delete();
            }
        }
        return File.createTempFile(expiresAt + "-", null, dir);
    }

    public static boolean deleteFile(Context context, File file) {
        return file.delete();
    }
}
