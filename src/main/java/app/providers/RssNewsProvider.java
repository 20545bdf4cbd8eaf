/*
 * Holds one row per news source, with its feed_id, URL, last download time and content type, in
 * table NewsContract.
 */
package app.providers;

/** News sources. */
public class RssNewsProvider extends TableProvider {
    public static final class NewsContract {
    }

    public RssNewsProvider() {
        super(NewsContract.class,
                "feed_id INTEGER, url TEXT, last_download INTEGER, content_type INTEGER");
    }
}
