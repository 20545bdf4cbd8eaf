/*
 * Replacement for the javaxt.rss library (not served by any registry), written from the calls in
 * RssFeedsDownloaderService; the parsing is handed on to ROME and its media module.
 */
package javaxt.rss;

import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;

import java.util.List;

public class Feed {
    private final Item[] mItems;

    Feed(SyndFeed feed) {
        final List<SyndEntry> entries = feed.getEntries();
        mItems = new Item[entries.size()];
        for (int i = 0; i < mItems.length; i++) mItems[i] = new Item(entries.get(i));
    }

    public Item[] getItems() {
        return mItems;
    }
}
