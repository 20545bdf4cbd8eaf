/*
 * Replacement for the haibison wake-lock-service library (not served by any registry), written
 * from the calls in RssFeedsDownloaderService.
 */
package haibison.android.wake_lock_service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

public class WakeLockService extends Service {
    private static final String CLASS_NAME = WakeLockService.class.getName();

    /** Query: start the service with this action and EXTRA_STATE; the answer is broadcast so. */
    public static final String ACTION_QUERY_STATE = CLASS_NAME + ".QUERY_STATE";
    public static final String EXTRA_STATE = CLASS_NAME + ".STATE";

    private final List<Thread> mCommands = new ArrayList<Thread>();
    private PowerManager.WakeLock mWakeLock;

    public static class IntentBuilder {
        private final Intent mIntent;

        public IntentBuilder(Context context, Class<? extends WakeLockService> service,
                             String action, Uri data) {
            mIntent = new Intent(action, data, context, service);
        }

        public Intent getIntent() {
            return mIntent;
        }
    }

    protected Context getContext() {
        return this;
    }

    protected void executeCommand(final Runnable command) {
        synchronized (mCommands) {
            if (mWakeLock == null) {
                mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                mWakeLock.acquire();
            }
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        command.run();
                    } finally {
                        synchronized (mCommands) {
                            mCommands.remove(Thread.currentThread());
                            if (mCommands.isEmpty()) {
                                mWakeLock.release();
                                mWakeLock = null;
                                stopSelf();
                            }
                        }
                    }
                }
            });
            mCommands.add(thread);
            thread.start();
        }
    }

    /** Announces, to this app only, that the command of {@code intent} ended well. */
    protected void notifyCommandFinished(Intent intent) {
        sendBroadcast(new Intent(intent).setComponent(null).setPackage(getPackageName()));
    }

    protected Bundle queryState(int state) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_QUERY_STATE.equals(intent.getAction())) {
            final int state = intent.getIntExtra(EXTRA_STATE, -1);
            final Intent answer = new Intent(ACTION_QUERY_STATE).setPackage(getPackageName())
                    .putExtra(EXTRA_STATE, state);
            final Bundle extras = queryState(state);
            if (extras != null) answer.putExtras(extras);
            sendBroadcast(answer);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (mCommands) {
            for (Thread thread : mCommands) thread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
