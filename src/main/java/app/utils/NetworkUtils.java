/*
 * Helpers for network access: opening an HTTP connection with 30-second limits, and checking
 * whether an active network is connected.
 */
package app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {
    private static final int TIMEOUT = 30 * 1000;

    /**
     * A URL of another scheme, such as file:, makes the cast throw ClassCastException. A malformed
     * one throws MalformedURLException.
     */
    public static HttpURLConnection openConnection(String url) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Both limits are in milliseconds; exceeding either throws SocketTimeoutException.
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    public static boolean isOnline(Context context) {
        final NetworkInfo info = ((ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the info is null, so this gives false; the tests set it to null
        // to act offline.
        return info != null && info.isConnected();
    }
}
