/*
 * Downloads one RSS or Atom feed per request inside a wake-lock service and stores its items and
 * reduced-size thumbnails through content providers. An intent built by IntentBuilder reaches
 * onStartCommand, which hands a FeedDownloader to executeCommand; its run reads the feed's URL and
 * last download time, fetches and parses the XML, replaces the feed's item rows in one batch, then
 * downloads item images and records their local paths. The set of feed ids being downloaded is
 * shared between runs and is reported through queryState, so callers can show progress and the
 * same feed is not fetched twice at once.
 */
package app.services;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.utils.NetworkUtils;
import app.providers.RssFeedsProvider;
import app.providers.RssNewsProvider;

import com.rssnews.Cameroon.R;

import haibison.android.simpleprovider.Operations;
import haibison.android.simpleprovider.ProviderUris;
import haibison.android.simpleprovider.Selections;
import haibison.android.temp_file_provider.TempFileProvider;
import haibison.android.wake_lock_service.WakeLockService;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RssFeedsDownloaderService extends WakeLockService {
    private static final String CLASS_NAME = RssFeedsDownloaderService.class.getName();

    public static final String ACTION_DOWNLOAD_FEED = CLASS_NAME + ".DOWNLOAD_FEED";

    public static final String EXTRA_FEED_ID = CLASS_NAME + ".FEED_ID";
    public static final String EXTRA_CHECK_FOR_TIME = CLASS_NAME + ".CHECK_FOR_TIME";

    /**
     * Key of the sorted long[] of in-progress feed ids that queryState returns for state 0.
     */
    public static final String EXTRA_DOWNLOADING_FEED_IDS = CLASS_NAME + ".DOWNLOADING_FEED_IDS";

    /**
     * Ids of feeds whose download is running; wrapped in a synchronized list so each add, remove,
     * contains and toArray call is atomic across threads.
     */
    private final List<Long> downloadingFeedIds = Collections.synchronizedList(new ArrayList<Long>());

    public static class IntentBuilder extends WakeLockService.IntentBuilder {
        /**
         * Base for each intent's data URI; only used to make the data differ per action and feed
         * id.
         */
        private static final Uri DUMMY_URI = new Uri.Builder().authority("com.rssnews.Cameroon")
                .appendPath(CLASS_NAME).build();

        private IntentBuilder(Context context, String action, Uri data) {
            super(context, RssFeedsDownloaderService.class, action, data);
        }

        /**
         * The feed id goes both into the data URI as a query parameter and into the extras, so
         * intents for different feeds differ in data and are not treated as equal by
         * Intent.filterEquals, while FeedDownloader reads the id from the extra.
         */
        public static IntentBuilder newFeedDownloader(Context context, long feedId) {
            return new IntentBuilder(context,
                    ACTION_DOWNLOAD_FEED, DUMMY_URI.buildUpon().appendPath(ACTION_DOWNLOAD_FEED)
                    .appendQueryParameter(EXTRA_FEED_ID, Long.toString(feedId)).build())
                    .setFeedId(feedId);
        }

        /**
         * When true, run skips the download if the feed was last downloaded within the past 30
         * minutes; the unchecked cast lets subclasses chain calls and keep their own type.
         */
        public <T extends IntentBuilder> T setCheckForTime(boolean checkForTime) {
            getIntent().putExtra(EXTRA_CHECK_FOR_TIME, checkForTime);
            return (T) this;
        }

        public <T extends IntentBuilder> T setFeedId(long id) {
            getIntent().putExtra(EXTRA_FEED_ID, id);
            return (T) this;
        }
    }

    /**
     * Does the work for a single download intent; each instance is used for one run, and its
     * fields are filled in that order: content URI in run, URL and last download time in
     * queryFeedDetails.
     */
    private class FeedDownloader implements Runnable {
        private final Intent mIntent;
        private final long mFeedId;

        private Uri mRssFeedsContentUri;
        private String mFeedUrl;
        private long mFeedLastDownload;

        /**
         * Set only after the item rows were replaced, so image failures afterwards still count as
         * success for notifyCommandFinished.
         */
        private boolean mOk = false;

        public FeedDownloader(Intent intent) {
            this.mIntent = intent;
            // A missing extra gives -1, which run treats as nothing to do.
            this.mFeedId = intent.getLongExtra(EXTRA_FEED_ID, -1);
        }

        /**
         * Returns false when no row matches the feed id, which makes run stop without notifying.
         */
        private boolean queryFeedDetails() {
            Cursor c = getContentResolver().query(ProviderUris.getContentUri(getContext(),
                    RssNewsProvider.class, RssNewsProvider.NewsContract.class), null,
                    Selections.build(new Object[]{"feed_id", '=', mFeedId}),
                    null, null);

            try {
                if (c == null || !c.moveToFirst()) return false;
                mFeedLastDownload = c.getLong(c.getColumnIndex("last_download"));
                mFeedUrl = c.getString(c.getColumnIndex("url"));
                return true;
            } finally {
                if (c != null) c.close();
            }
        }

        private boolean downloadFeeds() {
            byte[] xml;

            try {
                final HttpURLConnection conn = NetworkUtils.openConnection(mFeedUrl);

                try {
                    conn.addRequestProperty("User-Agent",
                            "Mozilla/5.0 (X11; Fedora; Linux x86_64; rv:45.0) Gecko/20100101"
                                    + " Firefox/45.0");

                    conn.connect();

                    // Once the buffered body reaches this size the download is dropped and the
                    // method returns false, so no rows are touched.
                    final int maxSize = 3 * 1024 * 1024; // 3 MiB

                    final byte[] buff = new byte[8 * 1024];
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        final InputStream in = conn.getInputStream();
                        int readBytes;
                        do {
                            readBytes = in.read(buff);
                            if (readBytes < 0) break;
                            // An interrupt stops reading but keeps the bytes read so far, which
                            // are then parsed.
                            if (Thread.currentThread().isInterrupted()) break;
                            if (readBytes > 0) baos.write(buff, 0, readBytes);
                            if (baos.size() >= maxSize) return false;
                        } while (true);
                        xml = baos.toByteArray();
                    } finally {
                        baos.close();
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }

            // Stays null unless the root tag marks an RSS or Atom document, in which case the item
            // loop below adds nothing.
            javaxt.rss.Feed[] feeds = null;
            // 0: unknown, 1: RSS/Atom feed, 2: HTML
            int contentType = 0;

            try {
                // The body is decoded with the platform default unless the XML declaration names
                // another charset.
                Charset charset = Charset.defaultCharset();

                // Only the first 1024 bytes are needed to find the declaration, decoded with the
                // default charset.
                final String xmlHead = xml.length > 0 ?
                        new String(xml, 0, Math.min(1024, xml.length)).trim() : "";

                // Matches a declaration that has version and then encoding, for example <?xml
                // version="1.0" encoding="ISO-8859-1"?>; a declaration without encoding or with
                // other attribute order leaves the default charset.
                final Matcher matcher = Pattern.compile("^<\\?xml[\\s]+version=\"[^\"]+\"[\\s]+"
                        + "encoding=\"[^\"]+\"\\?>").matcher(xmlHead);
                if (matcher.find()) {
                    final String xmlProperties = xmlHead.substring(matcher.start(), matcher.end());
                    final Matcher encodingMatcher = Pattern.compile("encoding=\"[^\"]+\"")
                            .matcher(xmlProperties);

                    if (encodingMatcher.find()) {
                        final String encoding = xmlProperties.substring(encodingMatcher.start(),
                                encodingMatcher.end()).split("=", 2)[1];
                        final String charsetName = encoding.substring(1, encoding.length() - 1);
                        try {
                            charset = Charset.forName(charsetName);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Jsoup's XML parser keeps the original tag names, so the root element can be
                // compared with rss, feed or html below; the feed URL is the base for relative
                // links.
                final org.jsoup.nodes.Document document =
                        org.jsoup.Jsoup.parse(new String(new String(xml, charset.name())
                                        .getBytes()).trim(), mFeedUrl,
                                org.jsoup.parser.Parser.xmlParser());

                final org.jsoup.nodes.Element documentFirstChildElement = document.children().first();

                if (documentFirstChildElement != null) {
                    String rootTag = documentFirstChildElement.tagName();
                    if (rootTag != null) rootTag = rootTag.trim();
                    // rss and feed roots give 1, html gives 2, and any other root or an empty
                    // document leaves 0; the value is stored as content_type for the feed.
                    if ("rss".equalsIgnoreCase(rootTag) || "feed".equalsIgnoreCase(rootTag)) {
                        contentType = 1;
                    } else if ("html".equalsIgnoreCase(rootTag)) {
                        contentType = 2;
                    }
                }

                if (contentType == 1) {
                    feeds = new javaxt.rss.Parser(new org.jsoup.helper.W3CDom()
                            .fromJsoup(document)).getFeeds();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }

            final ArrayList<ContentProviderOperation> operations =
                    Operations.newList();

            // Delete old items of this feed
            operations.add(Operations.newDelete(mRssFeedsContentUri,
                    Selections.build(new Object[]{"feed_id", '=', mFeedId}))
                    .build());

            if (feeds != null) {
                // Target thumbnail size in pixels, used to pick the closest thumbnail width.
                final float thumbnailSize = getResources().getDimension(
                        R.dimen.feed__item__image__size);
                for (javaxt.rss.Feed feed : feeds) {
                    javaxt.rss.Item[] items = feed.getItems();
                    if (items == null) continue;

                    if (items.length == 0) continue;

                    for (javaxt.rss.Item item : items) {
                        String imageUrl = null;

                        // Picks the thumbnail whose width is nearest the target; ties go to the
                        // later one. With a 96 px target and widths 75, 150 and 0, the differences
                        // are 21, 54 and Float.MAX_VALUE, so 75 wins.
                        if (item.thumbnails != null) {
                            float thumbnailSizeDiff = Float.MAX_VALUE;

                            for (int i = 0; i < item.thumbnails.size(); i++) {
                                javaxt.rss.Item.Thumbnail thumbnail = item.thumbnails.get(i);
                                if (TextUtils.isEmpty(thumbnail.url)) continue;
                                final float thumbnailWidth =
                                        (thumbnail.width > 0 ? thumbnail.width : Float.MAX_VALUE);

                                final float sizeDiff = Math.abs(thumbnailWidth -
                                        thumbnailSize);
                                if (sizeDiff > thumbnailSizeDiff) continue;
                                imageUrl = thumbnail.url.trim();
                                thumbnailSizeDiff = sizeDiff;
                            }
                        }

                        operations.add(Operations.newInsert(mRssFeedsContentUri)
                                .withValue("feed_id", mFeedId)
                                .withValue("title", item.getTitle())
                                .withValue("description",
                                        org.jsoup.Jsoup.parse(item.getDescription()).text())
                                .withValue("target_url",
                                        item.getLink() != null ? item.getLink().toString() : null)
                                .withValue("image_url", imageUrl)
                                .withValue("publish_date",
                                        item.getDate() != null ? item.getDate().getTime() : 0)
                                .build());
                    }
                }
            }

            try {
                // If the batch fails the feed's last_download and content_type are not updated and
                // run reports no success.
                getContentResolver().applyBatch(mRssFeedsContentUri.getAuthority(), operations);
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }

            final ContentValues newValues = new ContentValues();
            // This time is what EXTRA_CHECK_FOR_TIME compares against in run.
            newValues.put("last_download", System.currentTimeMillis());
            newValues.put("content_type", contentType);
            getContentResolver().update(ProviderUris.getContentUri(getContext(),
                    RssNewsProvider.class, RssNewsProvider.NewsContract.class), newValues,
                    Selections.build(new Object[]{"feed_id", '=', mFeedId}),
                    null);

            return true;
        }

        /**
         * Downloads images for rows whose image_url is not null and queues a local_image_file
         * update for each, writing the updates in batches; the query has no feed id condition.
         */
        private void downloadFeedItemsImages() {
            final Cursor c = getContentResolver().query(mRssFeedsContentUri,
                    null, Selections.build(
                            new Object[]{"image_url", "IS", "NOT", "NULL"}), null,
                    null);

            try {
                if (c == null || !c.moveToFirst()) return;

                final int idColumn = c.getColumnIndex("_id");
                final int imageUrlColumn = c.getColumnIndex("image_url");

                final ArrayList<ContentProviderOperation> operations =
                        Operations.newList();

                long lastTime = System.currentTimeMillis();
                do {
                    final Uri itemUri = ContentUris.withAppendedId(mRssFeedsContentUri,
                            c.getLong(idColumn));
                    final String imageUrl = c.getString(imageUrlColumn);
                    downloadFeedItemImage(itemUri, imageUrl, operations);

                    // Save in batches, at most every 3 seconds
                    if (System.currentTimeMillis() - lastTime < 3 * 1000 && !c.isLast())
                        continue;

                    try {
                        getContentResolver().applyBatch(mRssFeedsContentUri.getAuthority(),
                                operations);
                    } catch (Throwable error) {
                        error.printStackTrace();
                        // A failed batch stops all further image downloads for this run.
                        break;
                    } finally {
                        operations.clear();
                        lastTime = System.currentTimeMillis();
                    }
                } while (!Thread.currentThread().isInterrupted() && c.moveToNext());
            } finally {
                if (c != null) c.close();
            }
        }

        /**
         * Adds an update to operations only when the image was fully downloaded; the caller writes
         * the list, and on any failure the temp file is deleted and nothing is added.
         */
        private void downloadFeedItemImage(Uri feedItemUri, String imageUrl,
                                           List<ContentProviderOperation> operations) {
            if (TextUtils.isEmpty(imageUrl)) return;

            File localImage = null;
            try {
                final HttpURLConnection conn = NetworkUtils.openConnection(imageUrl);
                try {
                    conn.connect();
                    // Only 200 and 206 responses are saved; other codes return before any file is
                    // created.
                    switch (conn.getResponseCode()) {
                        case HttpURLConnection.HTTP_PARTIAL:
                        case HttpURLConnection.HTTP_OK:
                            break;
                        default:
                            return;
                    }

                    // Seven days from now, 604,800,000 ms, passed to TempFileProvider as the
                    // file's expiry.
                    final long expirationDate = System.currentTimeMillis() + 7 * 24 * 60
                            * 60 * 1000;

                    localImage = TempFileProvider.createFile(getContext(),
                            expirationDate, "0f5f918b-71b4-4617-9d1c-429aab2c9f05");

                    final OutputStream out = new BufferedOutputStream(new FileOutputStream
                            (localImage));
                    try {
                        final int maxSize = 1024 * 1024; // 1 MiB

                        final InputStream in = conn.getInputStream();
                        final byte[] buff = new byte[8 * 1024];
                        int readBytes;
                        int totalBytes = 0;

                        do {
                            readBytes = in.read(buff);
                            if (readBytes < 0) break;
                            out.write(buff, 0, readBytes);
                            // Reaching 1,048,576 bytes throws, which the outer catch turns into
                            // deleting the partly written file.
                            if ((totalBytes += readBytes) >= maxSize)
                                throw new IllegalArgumentException(String.format(
                                        "%s >> file size exceeds max size allowed (%,d bytes)",
                                        imageUrl, maxSize));
                        } while (true);
                    } finally {
                        out.close();
                    }
                } finally {
                    conn.disconnect();
                }

                // Runs after the stream is closed so the decoder reads the complete file.
                scaleDownImage(localImage);

                operations.add(Operations.newUpdate(feedItemUri)
                        .withValue("local_image_file",
                                localImage.getAbsolutePath())
                        .build());
            } catch (Throwable e) {
                e.printStackTrace();
                if (localImage != null) TempFileProvider.deleteFile(getContext(), localImage);
            }
        }

        /**
         * Shrinks the image file in place so its longer side fits the item image size, rewriting
         * it as JPEG at quality 90; files that do not decode or are already small enough are left
         * as they are.
         */
        private void scaleDownImage(File imageFile) {
            final BitmapFactory.Options opt = new BitmapFactory.Options();

            // The first decode reads only width and height, without allocating pixels; a non-image
            // file yields non-positive sizes and returns.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opt);
            if (opt.outWidth <= 0 || opt.outHeight <= 0) return;

            final float scaledDimen = getResources().getDimension(R.dimen.feed__item__image__size);

            if (opt.outHeight <= scaledDimen && opt.outWidth <= scaledDimen) return;

            // E.g. a 1000x600 image with a 96 px target gives 10.41, truncated to 10;
            // BitmapFactory rounds the sample size down to a power of two, so it decodes at 8,
            // giving 125x75.
            final float sampleSize = Math.max(opt.outWidth, opt.outHeight) / scaledDimen;

            final BitmapFactory.Options decodeOpt = new BitmapFactory.Options();
            decodeOpt.inSampleSize = (int) sampleSize;
            final Bitmap data = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), decodeOpt);
            if (null == data) return;
            try {
                // Sampling only reduces by whole factors, so the 125x75 bitmap is still scaled by
                // 125/96 to about 96x57.
                if (data.getWidth() > scaledDimen || data.getHeight() > scaledDimen) {
                    final float ratio = Math.max(data.getWidth(), data.getHeight()) / scaledDimen;
                    // Math.max keeps each side at least 1 px, since createScaledBitmap rejects a
                    // zero width or height.
                    final int width = (int) Math.max(1.0F, data.getWidth() / ratio);
                    final int height = (int) Math.max(1.0F, data.getHeight() / ratio);
                    final Bitmap scaledData = Bitmap.createScaledBitmap(data, width, height, true);
                    // When no new bitmap was made the file stays unchanged; data is still recycled
                    // by the outer finally.
                    if (scaledData == data) return;
                    try {
                        OutputStream out = null;
                        try {
                            out = new FileOutputStream(imageFile);
                            // Overwrites the downloaded file, so its local path stays the same
                            // whatever its original format.
                            scaledData.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } finally {
                        scaledData.recycle();
                    }
                }
            } finally {
                data.recycle();
            }
        }

        /**
         * Steps run in order: guards, mark as downloading, read feed details, optional time check,
         * download and replace items, then images; the id is removed from downloadingFeedIds on
         * every exit.
         */
        @Override
        public void run() {
            // Skips when the id extra was missing, when the same feed is already downloading, or
            // when the device is offline; none of these notify.
            if (mFeedId == -1 || downloadingFeedIds.contains(mFeedId) ||
                    !NetworkUtils.isOnline(getContext())) {
                return;
            }

            mRssFeedsContentUri = ProviderUris.getContentUri(getContext(), RssFeedsProvider.class,
                    RssFeedsProvider.FeedsContract.class);

            try {
                // Added before the details query so queryState lists the feed for the whole run.
                downloadingFeedIds.add(mFeedId);

                if (!queryFeedDetails()) return;
                try {
                    if (mIntent.getBooleanExtra(EXTRA_CHECK_FOR_TIME, false) &&
                            System.currentTimeMillis() - mFeedLastDownload <= 30 * 60 * 1000) {
                        return;
                    }
                    if (TextUtils.isEmpty(mFeedUrl)) return;

                    if (!downloadFeeds()) return;
                    mOk = true;

                    downloadFeedItemsImages();
                } finally {
                    // Notifies only after a successful item download and only if the thread was
                    // not interrupted.
                    if (!Thread.currentThread().isInterrupted() && mOk)
                        notifyCommandFinished(mIntent);
                }
            } finally {
                downloadingFeedIds.remove(mFeedId);
            }
        }
    }

    @Override
    protected Bundle queryState(final int state) {
        Bundle result;

        switch (state) {
            case 0:
                result = new Bundle();
                // toArray takes one atomic snapshot of the synchronized list, so the copy is not
                // affected by runs that start or finish meanwhile.
                final Long[] ids = downloadingFeedIds.toArray(new Long[0]);
                final long[] primitiveIds = new long[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    primitiveIds[i] = ids[i];
                }
                Arrays.sort(primitiveIds);
                result.putLongArray(EXTRA_DOWNLOADING_FEED_IDS, primitiveIds);
                break;
            default:
                result = super.queryState(state);
                break;
        }

        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int startMode;

        if (intent == null) {
            startMode = super.onStartCommand(intent, flags, startId);
        } else {
            final String action = intent.getAction();

            if (ACTION_DOWNLOAD_FEED.equals(action)) {
                startMode = Service.START_STICKY;

                executeCommand(new FeedDownloader(intent));
            } else {
                startMode = super.onStartCommand(intent, flags, startId);
            }
        }

        return startMode;
    }
}
