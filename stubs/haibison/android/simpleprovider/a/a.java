/*
 * Replacement for the haibison simple-provider library (not served by any registry), written from
 * the calls in RssFeedsDownloaderService: content provider operations.
 */
package haibison.android.simpleprovider.a;

import android.content.ContentProviderOperation;
import android.net.Uri;

import java.util.ArrayList;

public class a {
    public static ArrayList<ContentProviderOperation> a() {
        return new ArrayList<ContentProviderOperation>();
    }

    public static ContentProviderOperation.Builder a(Uri uri) {
        return ContentProviderOperation.newInsert(uri);
    }

    public static ContentProviderOperation.Builder a(Uri uri, String selection) {
        return ContentProviderOperation.newDelete(uri).withSelection(selection, null);
    }

    public static ContentProviderOperation.Builder b(Uri uri) {
        return ContentProviderOperation.newUpdate(uri);
    }
}
