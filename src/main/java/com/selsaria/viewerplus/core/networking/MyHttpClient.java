/*
 * Wraps one Apache DefaultHttpClient that is reused for every request passed to executeRequest.
 * The client is built once in the constructor, with fixed connect and read timeouts, and
 * optionally with a thread-safe connection manager so that several threads can share it.
 * executeRequest asks the MyHttpRequest to build its HttpRequestBase, runs it, then hands the raw
 * HttpResponse back to that same MyHttpRequest to turn it into a MyHttpResponse. An optional
 * OnRequestListener is told when each request starts and finishes. destroy shuts down the shared
 * connection manager, and getCookieStore exposes the cookies the client keeps between requests.
 */
package com.selsaria.viewerplus.core.networking;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class MyHttpClient {
    private static final Logger log = LoggerFactory.getLogger(MyHttpClient.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

    /**
     * These values are in milliseconds for the timeouts and bytes for the buffer: 20 s to connect,
     * 60 s of read inactivity, and an 8 KiB socket buffer.
     */
    private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;
    private static final int DEFAULT_CONNECTION_TIMEOUT = 20000;
    private static final int DEFAULT_SOCKET_TIMEOUT = 60000;

    /**
     * Built once in the constructor and shared by every executeRequest call; it is safe to call
     * from several threads only when built with threadSafe set to true.
     */
    private DefaultHttpClient mClient;

    private OnRequestListener mOnRequestListener;

    public MyHttpClient() {
        this(false);
    }

    /**
     * Passing true gives a pooled ThreadSafeClientConnManager with HTTP/1.1 and a fixed user
     * agent. Passing false keeps the default single-connection manager.
     */
    public MyHttpClient(boolean threadSafe) {
        mClient = createHttpClient(threadSafe);
    }

    private DefaultHttpClient createHttpClient(boolean threadSafe) {
        DefaultHttpClient client = new DefaultHttpClient();
        ClientConnectionManager mgr = client.getConnectionManager();

        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);
        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setSocketBufferSize(params, DEFAULT_SOCKET_BUFFER_SIZE);

        if (threadSafe) {
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setUserAgent(params, "Android");
            // The first client is used only for its params object and scheme registry. The new
            // client shares both, so the timeouts set above still apply.
            client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
        }

        return client;
    }

    /**
     * On an IOException or IllegalStateException, httpResponse stays null. buildResponse then
     * returns null, and the listener and the caller both receive null.
     */
    public MyHttpResponse executeRequest(MyHttpRequest request) {
        long startTime = System.currentTimeMillis();
        log.debug("Start request...");
        // buildRequest also computes the request id stored on the MyHttpRequest, so getRequestId
        // is only meaningful after this call.
        HttpRequestBase req = request.buildRequest();
        if (mOnRequestListener != null) {
            mOnRequestListener.onRequestStart(req, startTime);
        }
        HttpResponse httpResponse = null;
        try {
            if (mClient == null) {
                mClient = createHttpClient(true);
            }
            httpResponse = mClient.execute(req);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        MyHttpResponse response = request.buildResponse(httpResponse);

        // Duration covers building the request, executing it and reading the body; for example,
        // 1500 ms is logged as 1.5 sec.
        long duration = System.currentTimeMillis() - startTime;
        log.debug("Request finished! (Duration: " + duration / 1000f + " sec)");
        if (mOnRequestListener != null) {
            mOnRequestListener.onRequestFinish(response, duration);
        }

        return response;
    }

    /**
     * Releases the connections held by mClient's manager; mClient itself is kept, so the null
     * check in executeRequest does not rebuild it.
     */
    public void destroy() {
        mClient.getConnectionManager().shutdown();
    }

    /**
     * Cookies collected by mClient persist across all requests made through this instance.
     */
    public CookieStore getCookieStore() {
        return mClient.getCookieStore();
    }

    /**
     * startTime and duration are wall-clock milliseconds; onRequestFinish receives null when the
     * request or body read failed.
     */
    public interface OnRequestListener {
        public void onRequestStart(HttpRequestBase req, long startTime);

        public void onRequestFinish(MyHttpResponse response, long duration);
    }
}
