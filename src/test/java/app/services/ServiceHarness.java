/*
 * Shared setup for the service tests and RunFeeds: it records every download announcement and
 * state answer broadcast within this app, adds source rows, queries the service's state, and waits
 * for the service to stop. Broadcasts reach the receiver on the main looper, which Robolectric
 * runs only when idled. Each helper that needs them idles it first. Rows are read back through the
 * content resolver as column=value strings for easy comparison.
 */
package app.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import app.providers.RssFeedsProvider;
import app.providers.RssNewsProvider;

import haibison.android.simpleprovider.ProviderUris;
import haibison.android.wake_lock_service.WakeLockService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** What the host and a client of the service do, for the tests and RunFeeds. */
abstract class ServiceHarness {
    final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * URIs of the two tables, built from each provider's manifest authority and its contract's
     * simple name.
     */
    final Uri mNewsUri = ProviderUris.getContentUri(mContext,
            RssNewsProvider.class, RssNewsProvider.NewsContract.class);
    final Uri mFeedsUri = ProviderUris.getContentUri(mContext,
            RssFeedsProvider.class, RssFeedsProvider.FeedsContract.class);
    /**
     * Every broadcast received, in order; test code reads it only after the main looper has been
     * idled.
     */
    final List<Intent> mBroadcasts = new ArrayList<Intent>();

    @Before
    public void registerReceiver() {
        // The announcement carries the command's data, a URI without a scheme
        final IntentFilter filter = new IntentFilter(RssFeedsDownloaderService.ACTION_DOWNLOAD_FEED);
        // State answers carry no data. A filter with a scheme treats absent data as the empty
        // scheme, so the empty scheme lets them through too.
        filter.addAction(WakeLockService.ACTION_QUERY_STATE);
        filter.addDataScheme("");
        // Not exported, so only broadcasts from within this app arrive.
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Adds a source row; content_type stays null until a download sets it.
     */
    void addSource(long feedId, String url, long lastDownload) {
        final ContentValues values = new ContentValues();
        values.put("feed_id", feedId);
        values.put("url", url);
        values.put("last_download", lastDownload);
        mContext.getContentResolver().insert(mNewsUri, values);
    }

    /** Asks the service for its state 0, as a client does. */
    long[] downloadingFeedIds(RssFeedsDownloaderService service) {
        // The query goes in as a start command with start id 0, and its answer comes back as a
        // broadcast.
        service.onStartCommand(new Intent(mContext, RssFeedsDownloaderService.class)
                .setAction(WakeLockService.ACTION_QUERY_STATE)
                .putExtra(WakeLockService.EXTRA_STATE, 0), 0, 0);
        // Delivers the answer to the receiver; without this idle, the last recorded broadcast
        // would be an older one.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the newest broadcast as the answer; a missing extra gives null.
        return mBroadcasts.get(mBroadcasts.size() - 1)
                .getLongArrayExtra(RssFeedsDownloaderService.EXTRA_DOWNLOADING_FEED_IDS);
    }

    /** Runs the main looper until the service has stopped itself, that is its last command ended. */
    void awaitStop(RssFeedsDownloaderService service) throws InterruptedException {
        // Waits at most 60 s, polling every 10 ms.
        final long deadline = System.currentTimeMillis() + 60 * 1000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Delivers broadcasts sent before the stop, such as download announcements, so tests see
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Each row as "column=value" strings joined by ", ", in _id order. */
    List<String> rows(Uri uri, String selection, String... columns) {
        final List<String> rows = new ArrayList<String>();
        // No selection arguments are passed. Rows come sorted by _id, and try-with-resources
        // closes the cursor.
        try (Cursor cursor = mContext.getContentResolver().query(uri, columns, selection, null,
                "_id")) {
            while (cursor.moveToNext()) {
                final StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    // A null value is appended as the text null.
                    row.append(i > 0 ? ", " : "").append(columns[i]).append('=')
                            .append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
