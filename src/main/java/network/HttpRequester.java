package network;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

/**
 * Posts form parameters off the main thread; the handler hears back on the caller's looper.
 */
public class HttpRequester {

    /**
     * protocol 1 is https: the server's certificate is checked against the trusted ones (the
     * system's, or the JVM's under Robolectric); 0 is plain http.
     */
    public void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler, int protocol) {
        AsyncHttpClient client = new AsyncHttpClient();
        if (protocol == 1) {
            client.setSSLSocketFactory(SSLSocketFactory.getSystemSocketFactory());
        }
        client.post(context, url, params, handler);
    }
}
