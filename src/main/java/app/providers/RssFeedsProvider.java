/*
 * Stores the downloaded items of each source's feed, one row per item keyed by feed_id, in table
 * FeedsContract.
 */
package app.providers;

/** The items of the news sources' feeds. */
public class RssFeedsProvider extends TableProvider {
    public static final class FeedsContract {
    }

    public RssFeedsProvider() {
        super(FeedsContract.class, "feed_id INTEGER, title TEXT, description TEXT,"
                + " target_url TEXT, image_url TEXT, publish_date INTEGER, local_image_file TEXT");
    }
}
