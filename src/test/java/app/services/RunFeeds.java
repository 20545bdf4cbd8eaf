/*
 * Runs the download path on live feed URLs and prints what ends up stored. It adds one source per
 * URL with feed ids from 1, sends a command for each to a single service instance, reports which
 * feeds were downloading, and, once the service has stopped, prints both providers' rows.
 */
package app.services;

import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the service on the feeds that -Dfeeds names, as the host would, and prints what it
 * stores: {@code mvn test -Dtest=RunFeeds -Dfeeds=<url>[,<url>...]} (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class RunFeeds extends ServiceHarness {
    @Test
    public void run() throws Exception {
        // With no -Dfeeds the split gives one empty string, so a single source with an empty URL
        // is added.
        final String[] urls = System.getProperty("feeds", "").split(",");
        // The service is created without an intent; each command is delivered directly with start
        // id i + 1.
        final RssFeedsDownloaderService service =
                Robolectric.buildService(RssFeedsDownloaderService.class).create().get();
        for (int i = 0; i < urls.length; i++) {
            addSource(i + 1, urls[i].trim(), 0);
            service.onStartCommand(RssFeedsDownloaderService.IntentBuilder
                    .newFeedDownloader(mContext, i + 1).getIntent(), 0, i + 1);
        }
        long[] ids;
        // Queries until some feed is reported downloading or the service has already stopped, as
        // happens when every command ended quickly.
        do {
            Thread.sleep(10);
            ids = downloadingFeedIds(service);
        } while (ids.length == 0 && !shadowOf(service).isStoppedBySelf());
        System.out.println("Downloading: " + Arrays.toString(ids));
        awaitStop(service);

        for (String source : rows(mNewsUri, null, "feed_id", "url", "content_type",
                "last_download")) {
            System.out.println(source);
        }
        for (String item : rows(mFeedsUri, null, "feed_id", "title", "target_url",
                "publish_date", "image_url", "local_image_file")) {
            // A null column shows as the text null, which names no file, so such items print
            // without an image size.
            final File file = new File(item.split("local_image_file=")[1]);
            final BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
            System.out.println(item + (image == null ? ""
                    : ", image=" + image.getWidth() + "x" + image.getHeight()));
        }
    }
}
