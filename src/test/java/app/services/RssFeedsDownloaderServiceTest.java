/*
 * Tests the feed downloader service end to end against a local HTTP server. Each test puts
 * response bodies into mPages by path, adds source rows, starts the service with a feed download
 * command, and waits for the service to stop itself. It then checks the rows stored by the sources
 * and items providers, which paths were requested, and which feed ids were announced with
 * ACTION_DOWNLOAD_FEED. Requests to paths starting with /slow are held until mSlow is counted
 * down, so a download can be caught while it runs.
 */
package app.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.providers.RssFeedsProvider;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssFeedsDownloaderServiceTest extends ServiceHarness {
    /**
     * Opens an RSS 2.0 channel with the media namespace declared, so media:thumbnail elements in
     * the items parse. Each test appends its items and closes channel and rss itself.
     */
    private static final String RSS_HEAD = "<rss version=\"2.0\""
            + " xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>News</title>";

    /**
     * Response bodies by request path, read on the server's handler thread; a path not in the map
     * is answered 404.
     */
    private final Map<String, byte[]> mPages = new ConcurrentHashMap<String, byte[]>();
    /**
     * Request paths in arrival order. They are added on the server's thread and read by the test
     * thread, hence the synchronized list.
     */
    private final List<String> mHits = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Gate for /slow requests; with a count of one, a single countDown releases every held
     * request.
     */
    private final CountDownLatch mSlow = new CountDownLatch(1);
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, which url() reads back; backlog 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // The hit is recorded before a /slow request blocks, so a test can poll mHits to learn
            // the request has arrived.
            mHits.add(path);
            try {
                if (path.startsWith("/slow")) mSlow.await();
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interrupt is wrapped.
                throw new RuntimeException(e);
            }
            final byte[] body = mPages.get(path);
            // A length of -1 sends no body with the 404; a known page is sent with its exact
            // length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        // Releases any request still held on mSlow before the server stops, so no handler thread
        // stays blocked.
        mSlow.countDown();
        mServer.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /**
     * Adds an item row with only feed_id and title, so tests can check which existing items a
     * download removes and which it keeps.
     */
    private void addItem(long feedId, String title) {
        final ContentValues values = new ContentValues();
        values.put("feed_id", feedId);
        values.put("title", title);
        mContext.getContentResolver().insert(mFeedsUri, values);
    }

    /**
     * Creates the service and delivers the command with start id 1, then returns at once. The
     * download runs in the background until the service stops itself.
     */
    private RssFeedsDownloaderService start(RssFeedsDownloaderService.IntentBuilder builder) {
        return Robolectric.buildService(RssFeedsDownloaderService.class, builder.getIntent())
                .create().startCommand(0, 1).get();
    }

    private void download(long feedId) throws InterruptedException {
        awaitStop(start(RssFeedsDownloaderService.IntentBuilder.newFeedDownloader(mContext, feedId)));
    }

    /**
     * Only download announcements count; state answers also reach mBroadcasts and are skipped. A
     * missing extra shows as -1.
     */
    private List<Long> announcedFeedIds() {
        final List<Long> ids = new ArrayList<Long>();
        for (Intent intent : mBroadcasts) {
            if (RssFeedsDownloaderService.ACTION_DOWNLOAD_FEED.equals(intent.getAction()))
                ids.add(intent.getLongExtra(RssFeedsDownloaderService.EXTRA_FEED_ID, -1));
        }
        return ids;
    }

    @Test
    public void downloadsFeedAndReplacesItsItems() throws Exception {
        // The body is ISO-8859-1 and says so in its declaration, so the stored title Café shows
        // the charset was honoured. The description is escaped HTML, expected back as plain text.
        // Of thumbnails 32, 70 and 200 wide, the 70-wide one is expected as image_url.
        mPages.put("/feed.xml", ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + RSS_HEAD
                + "<item><title>Café</title><link>http://127.0.0.1/a</link>"
                + "<description>&lt;p&gt;Hello &lt;b&gt;world&lt;/b&gt;&lt;/p&gt;</description>"
                + "<pubDate>Sat, 01 Aug 2026 00:00:00 GMT</pubDate>"
                + "<media:thumbnail url=\"" + url("/t32") + "\" width=\"32\"/>"
                + "<media:thumbnail url=\"" + url("/t70") + "\" width=\"70\"/>"
                + "<media:thumbnail url=\"" + url("/t200") + "\" width=\"200\"/>"
                + "</item></channel></rss>").getBytes("ISO-8859-1"));
        addSource(7, url("/feed.xml"), 0);
        // Feed 7's old item is expected to go, while feed 8's must stay: only the downloaded
        // feed's items are replaced.
        addItem(7, "old");
        addItem(8, "other feed");

        download(7);

        // Rows come in _id order: feed 8's row stays first, feed 7's old row is gone, and its new
        // item follows with the markup stripped from its description.
        assertEquals(List.of("feed_id=8, title=other feed, description=null",
                "feed_id=7, title=Café, description=Hello world"),
                rows(mFeedsUri, null, "feed_id", "title", "description"));
        // publish_date is compared as the millisecond value the test expects for the pubDate.
        assertEquals(List.of("target_url=http://127.0.0.1/a, image_url=" + url("/t70")
                        + ", publish_date=1785542400000"),
                rows(mFeedsUri, "feed_id = 7", "target_url", "image_url", "publish_date"));
        // The source row gets content_type 1 and a last_download above zero.
        assertEquals(List.of("content_type=1"), rows(mNewsUri, "last_download > 0",
                "content_type"));
        assertEquals(List.of(7L), announcedFeedIds());
    }

    @Test
    public void fetchesAndShrinksItemImages() throws Exception {
        // A 400x300 image is expected to be stored shrunk to 64x48, keeping the 4:3 ratio, and a
        // 400x40 one to width 64. The 404 and the oversized body are expected to leave
        // local_image_file null.
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        mPages.put("/big.png", png.toByteArray());
        png.reset();
        ImageIO.write(new BufferedImage(400, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        mPages.put("/wide.png", png.toByteArray());
        // 1 048 577 zero bytes: one byte over 1 MiB, and not an image.
        mPages.put("/huge.png", new byte[1024 * 1024 + 1]);
        final StringBuilder feed = new StringBuilder(RSS_HEAD);
        // One item per image, titled with its path so each row can be told apart.
        for (String image : new String[]{"/big.png", "/missing.png", "/huge.png",
                "/wide.png"}) {
            feed.append("<item><title>").append(image).append("</title><media:thumbnail url=\"")
                    .append(url(image)).append("\"/></item>");
        }
        mPages.put("/feed.xml", feed.append("</channel></rss>").toString().getBytes());
        addSource(1, url("/feed.xml"), 0);

        download(1);

        final List<String> rows = rows(mFeedsUri, null, "title", "local_image_file");
        // Rows 1 and 2, the missing and the huge image, have no local file.
        assertEquals(List.of("title=/missing.png, local_image_file=null",
                "title=/huge.png, local_image_file=null"), rows.subList(1, 3));
        // The stored path is whatever follows local_image_file= in the row string.
        final File image = new File(rows.get(0).split("local_image_file=")[1]);
        final BufferedImage scaled = ImageIO.read(image);
        // A delta of 1 allows for rounding when scaling.
        assertEquals(64, scaled.getWidth(), 1);
        assertEquals(48, scaled.getHeight(), 1);
        final String wide = rows.get(3).split("local_image_file=")[1];
        assertEquals(64, ImageIO.read(new File(wide)).getWidth(), 1);
        // The folder holds only the two stored images, so the failed fetches leave no files
        // behind.
        assertEquals(2, image.getParentFile().list().length);
    }

    @Test
    public void answersWhichFeedsAreDownloading() throws Exception {
        // The path starts with /slow, so the server holds the request until mSlow is counted down.
        mPages.put("/slow.xml", (RSS_HEAD + "<item><title>a</title></item></channel></rss>")
                .getBytes());
        addSource(5, url("/slow.xml"), 0);
        final RssFeedsDownloaderService service =
                start(RssFeedsDownloaderService.IntentBuilder.newFeedDownloader(mContext, 5));
        // Polls up to 3000 times at 10 ms, about 30 s, until the request arrives, so the feed is
        // surely mid-download when the state is queried.
        for (int i = 0; mHits.isEmpty() && i < 3000; i++) Thread.sleep(10);

        assertArrayEquals(new long[]{5}, downloadingFeedIds(service));

        // A second command for a feed already downloading does nothing
        service.onStartCommand(RssFeedsDownloaderService.IntentBuilder
                .newFeedDownloader(mContext, 5).getIntent(), 0, 3);
        // Gives the second command time to request the feed, if it were going to, before the first
        // request is released.
        Thread.sleep(500);
        mSlow.countDown();
        awaitStop(service);
        // A single hit shows the second command fetched nothing, and only one announcement
        // follows.
        assertEquals(List.of("/slow.xml"), mHits);
        assertEquals(List.of(5L), announcedFeedIds());
    }

    @Test
    public void skipsFeedsThatCannotOrNeedNotBeDownloaded() throws Exception {
        final String feed = RSS_HEAD + "<item><title>a</title></item></channel></rss>";
        mPages.put("/feed.xml", feed.getBytes());
        // Three MiB of NUL characters are appended, each encoding to one byte, so the body is just
        // over 3 MiB. The test expects it to be fetched but nothing stored from it.
        mPages.put("/huge.xml", (feed + new String(new char[3 * 1024 * 1024])).getBytes());
        final long now = System.currentTimeMillis();
        addSource(1, url("/feed.xml"), 0);
        // Feed 2 was downloaded 10 minutes ago and feed 3 31 minutes ago. With
        // setCheckForTime(true), only feed 3 is expected to be fetched.
        addSource(2, url("/feed.xml"), now - 10 * 60 * 1000);
        addSource(3, url("/feed.xml"), now - 31 * 60 * 1000);
        // An empty URL; no request is expected for this source.
        addSource(4, "", 0);
        addSource(6, url("/huge.xml"), 0);

        // No source row has feed id 99, so nothing is requested or announced.
        download(99); // unknown
        for (long feedId : new long[]{2, 3}) {
            awaitStop(start(RssFeedsDownloaderService.IntentBuilder
                    .newFeedDownloader(mContext, feedId).setCheckForTime(true)));
        }
        download(4); // no url
        download(6); // 3 MiB
        // With no active network, feed 1 is expected to be skipped without a request.
        shadowOf(mContext.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        download(1); // offline

        assertEquals(List.of(3L), announcedFeedIds());
        // One request to /feed.xml, for feed 3, and one to /huge.xml, for feed 6.
        assertEquals(List.of("/feed.xml", "/huge.xml"), mHits);
        assertEquals(List.of("feed_id=3, title=a"), rows(mFeedsUri, null, "feed_id", "title"));
        // Feeds 1, 4 and 6, skipped or too big, are left with last_download 0.
        assertEquals(List.of("feed_id=1", "feed_id=4", "feed_id=6"),
                rows(mNewsUri, "last_download = 0", "feed_id"));
    }

    @Test
    public void tellsFeedsFromPages() throws Exception {
        // An Atom feed, an HTML page, and XML that is neither; each source also gets an old item.
        // Expected: content types 1, 2 and 0 in that order, only the Atom entry stored, the old
        // items of all three removed, and every source announced.
        mPages.put("/atom.xml", ("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>t</title>"
                + "<entry><title>Atom entry</title></entry></feed>").getBytes());
        mPages.put("/page.html", "<!DOCTYPE html><html><body>Page</body></html>".getBytes());
        mPages.put("/other.xml", "<other/>".getBytes());
        final String[] paths = {"/atom.xml", "/page.html", "/other.xml"};
        // The loop index serves as feed id, so the first source has feed id 0.
        for (int i = 0; i < paths.length; i++) {
            addSource(i, url(paths[i]), 0);
            addItem(i, "old");
            download(i);
        }

        assertEquals(List.of("feed_id=0, content_type=1", "feed_id=1, content_type=2",
                "feed_id=2, content_type=0"), rows(mNewsUri, null, "feed_id", "content_type"));
        assertEquals(List.of("feed_id=0, title=Atom entry"),
                rows(mFeedsUri, null, "feed_id", "title"));
        assertEquals(List.of(0L, 1L, 2L), announcedFeedIds());
    }
}
