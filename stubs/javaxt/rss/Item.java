/*
 * Replacement for the javaxt.rss library (not served by any registry), written from the calls in
 * RssFeedsDownloaderService; the parsing is handed on to ROME and its media module.
 */
package javaxt.rss;

import com.rometools.modules.mediarss.MediaEntryModule;
import com.rometools.modules.mediarss.MediaModule;
import com.rometools.modules.mediarss.types.MediaContent;
import com.rometools.modules.mediarss.types.MediaGroup;
import com.rometools.modules.mediarss.types.Metadata;
import com.rometools.rome.feed.synd.SyndContent;
import com.rometools.rome.feed.synd.SyndEnclosure;
import com.rometools.rome.feed.synd.SyndEntry;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Item {
    public final List<Thumbnail> thumbnails = new ArrayList<Thumbnail>();

    private final SyndEntry mEntry;

    public static class Thumbnail {
        public final String url;
        public final int width;

        Thumbnail(String url, Integer width) {
            this.url = url;
            this.width = width != null ? width : 0;
        }
    }

    Item(SyndEntry entry) {
        mEntry = entry;
        final MediaEntryModule media = (MediaEntryModule) entry.getModule(MediaModule.URI);
        if (media != null) {
            addThumbnails(media.getMetadata());
            addThumbnails(media.getMediaContents());
            for (MediaGroup group : media.getMediaGroups()) {
                addThumbnails(group.getMetadata());
                addThumbnails(group.getContents());
            }
        }
        for (SyndEnclosure enclosure : entry.getEnclosures()) {
            if (enclosure.getType() != null && enclosure.getType().startsWith("image/"))
                thumbnails.add(new Thumbnail(enclosure.getUrl(), 0));
        }
    }

    private void addThumbnails(MediaContent[] contents) {
        for (MediaContent content : contents) addThumbnails(content.getMetadata());
    }

    private void addThumbnails(Metadata metadata) {
        if (metadata == null) return;
        for (com.rometools.modules.mediarss.types.Thumbnail thumbnail : metadata.getThumbnail()) {
            if (thumbnail.getUrl() != null)
                thumbnails.add(new Thumbnail(thumbnail.getUrl().toString(), thumbnail.getWidth()));
        }
    }

    public String getTitle() {
        return mEntry.getTitle();
    }

    public String getDescription() {
        if (mEntry.getDescription() != null && mEntry.getDescription().getValue() != null)
            return mEntry.getDescription().getValue();
        for (SyndContent content : mEntry.getContents()) {
            if (content.getValue() != null) return content.getValue();
        }
        return "";
    }

    public URL getLink() {
        try {
            return mEntry.getLink() != null ? new URL(mEntry.getLink()) : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public Date getDate() {
        return mEntry.getPublishedDate() != null ? mEntry.getPublishedDate()
                : mEntry.getUpdatedDate();
    }
}
