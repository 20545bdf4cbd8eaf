/*
 * Replacement for the javaxt.rss library (not served by any registry), written from the calls in
 * RssFeedsDownloaderService; the parsing is handed on to ROME and its media module.
 */
package javaxt.rss;

import com.rometools.rome.io.FeedException;
import com.rometools.rome.io.SyndFeedInput;

import org.w3c.dom.Document;

public class Parser {
    private final Feed[] mFeeds;

    public Parser(Document document) throws FeedException {
        mFeeds = new Feed[]{new Feed(new SyndFeedInput().build(document))};
    }

    public Feed[] getFeeds() {
        return mFeeds;
    }
}
