/*
 * Stand-in for the platform's android.net.http.AndroidHttpClient, which a device takes from the
 * org.apache.http.legacy library and SDK 35's android-all does not hold. It is a plain
 * DefaultHttpClient with the user agent set; close shuts its connections down.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient() {
    }

    /**
     * Sets only the user agent; the platform's version also sets timeouts.
     */
    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }

    public void close() {
        getConnectionManager().shutdown();
    }
}
