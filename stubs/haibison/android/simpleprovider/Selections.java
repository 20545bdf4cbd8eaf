/*
 * Replacement for the haibison simple-provider library (not served by any registry), written from
 * the calls in RssFeedsDownloaderService: builds a selection.
 */
package haibison.android.simpleprovider;

import android.text.TextUtils;

public class Selections {
    /** The tokens joined by single spaces, e.g. {@code feed_id = 7}. */
    public static String build(Object[] tokens) {
        return TextUtils.join(" ", tokens);
    }
}
