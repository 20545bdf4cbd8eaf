/*
 * Replacement for the haibison simple-provider library (not served by any registry), written from
 * the calls in RssFeedsDownloaderService: the content URI of a provider's contract table.
 */
package haibison.android.simpleprovider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

public class ProviderUris {
    /** {@code content://<provider's authority from the manifest>/<contract's simple name>} */
    public static Uri getContentUri(Context context, Class<? extends ContentProvider> provider,
                                    Class<?> contract) {
        try {
            final String authority = context.getPackageManager()
                    .getProviderInfo(new ComponentName(context, provider), 0).authority;
            return Uri.parse("content://" + authority + "/" + contract.getSimpleName());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
