/*
 * Replacement for the haibison simple-provider library (not served by any registry), written from
 * the calls in RssFeedsDownloaderService: content provider operations.
 */
package haibison.android.simpleprovider;

import android.content.ContentProviderOperation;
import android.net.Uri;

import java.util.ArrayList;

public class Operations {
    public static ArrayList<ContentProviderOperation> newList() {
        return new ArrayList<ContentProviderOperation>();
    }

    public static ContentProviderOperation.Builder newInsert(Uri uri) {
        return ContentProviderOperation.newInsert(uri);
    }

    public static ContentProviderOperation.Builder newDelete(Uri uri, String selection) {
        return ContentProviderOperation.newDelete(uri).withSelection(selection, null);
    }

    public static ContentProviderOperation.Builder newUpdate(Uri uri) {
        return ContentProviderOperation.newUpdate(uri);
    }
}
