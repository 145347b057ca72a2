package com.selsaria.viewerplus.core.data.service.runnable;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.downloader.DownloadUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * One named HTTP GET into a file, done through DownloadUtils. The response code, the result and
 * the terminated flag are recorded before the callback's onDownloadFinish runs, so the callback
 * can read them. The callback is looked up through getCallback() at each event, so a callback set
 * after construction (the executor wraps it) is the one that is called.
 */
public class DownloadRunnable implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(DownloadRunnable.class);

    private final String mName;
    private final String mUrl;
    private final File mOutputFile;
    private final int[] mSuccessStatusCodes;
    private final Map<String, String> mHeaderParams;

    private OnProgressUpdateCallback mCallback;

    private volatile int mResponseCode = 0;
    private volatile boolean mTerminated = false;
    private volatile DownloadResult mResult = null;

    public DownloadRunnable(String name, String url, File outputFile) {
        this(name, url, outputFile, null, null);
    }

    /**
     * Only HTTP 200 counts as a success code.
     */
    public DownloadRunnable(String name, String url, File outputFile, OnProgressUpdateCallback callback, Map<String, String> headerParams) {
        this(name, url, outputFile, callback, headerParams, new int[]{HttpURLConnection.HTTP_OK});
    }

    /**
     * The header map is copied; null gives an empty map.
     */
    public DownloadRunnable(String name, String url, File outputFile, OnProgressUpdateCallback callback, Map<String, String> headerParams,
                            int[] successStatusCodes) {
        mName = name;
        mUrl = url;
        mOutputFile = outputFile;
        mCallback = callback;
        mHeaderParams = new HashMap<>();
        if (headerParams != null) {
            mHeaderParams.putAll(headerParams);
        }
        mSuccessStatusCodes = successStatusCodes;
    }

    @Override
    public void run() {
        mTerminated = false;
        mResult = null;
        log.debug("download %s: %s -> %s", mName, mUrl, mOutputFile);
        DownloadResult result = DownloadUtils.download(mUrl, mOutputFile, mSuccessStatusCodes, new OnProgressUpdateCallback() {
            @Override
            public void onProgressUpdate(int progressPercentage, long progressSize) {
                OnProgressUpdateCallback callback = getCallback();
                if (callback != null) {
                    callback.onProgressUpdate(progressPercentage, progressSize);
                }
            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
                setResult(result);
                setTerminated(true);
                OnProgressUpdateCallback callback = getCallback();
                if (callback != null) {
                    callback.onDownloadFinish(result, isSuccessResultCode, out);
                }
            }

            @Override
            public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
                mResponseCode = responseCode;
                OnProgressUpdateCallback callback = getCallback();
                if (callback != null) {
                    callback.onBeforeDownloadStart(fileSize, responseCode, headers);
                }
            }

            @Override
            public boolean isCancelledCallback() {
                OnProgressUpdateCallback callback = getCallback();
                return callback != null && callback.isCancelledCallback();
            }
        }, mHeaderParams);
        // DownloadUtils always ends through onDownloadFinish; this only keeps the state right.
        setResult(result);
        setTerminated(true);
        printDownloadStatus();
    }

    /**
     * Asks the server for the size with a HEAD request carrying the same headers. The response
     * code is recorded, so isSuccessResultCode() tells whether the resource is there.
     *
     * @return the Content-Length, or 0 when it is unknown or the request fails
     */
    public long getFileSize() {
        HttpURLConnection urlConn = null;
        long size = 0;
        try {
            urlConn = (HttpURLConnection) new URL(mUrl).openConnection();
            urlConn.setRequestMethod("HEAD");
            urlConn.setConnectTimeout(DownloadUtils.CONNECT_TIMEOUT);
            urlConn.setReadTimeout(DownloadUtils.READ_TIMEOUT);
            for (String headerName : mHeaderParams.keySet()) {
                urlConn.setRequestProperty(headerName, mHeaderParams.get(headerName));
            }
            urlConn.connect();
            mResponseCode = urlConn.getResponseCode();
            size = Math.max(0, urlConn.getContentLength());
        } catch (IOException e) {
            log.warn("HEAD %s failed: %s", mUrl, e.getMessage());
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
        log.debug("file size of %s: %d (response code %d)", mName, size, mResponseCode);
        return size;
    }

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }

    public OnProgressUpdateCallback getCallback() {
        return mCallback;
    }

    public void setCallback(OnProgressUpdateCallback callback) {
        mCallback = callback;
    }

    /**
     * The HTTP status of the last request (HEAD or GET); 0 before any response.
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    public boolean isSuccessResultCode() {
        return DownloadUtils.isSuccessResultCode(mResponseCode, mSuccessStatusCodes);
    }

    public boolean isTerminated() {
        return mTerminated;
    }

    public void setTerminated(boolean terminated) {
        mTerminated = terminated;
    }

    protected void setResult(DownloadResult result) {
        mResult = result;
    }

    /**
     * null until the download has ended.
     */
    public DownloadResult getResult() {
        return mResult;
    }

    public void printDownloadStatus() {
        log.info("Download status of %s - responseCode: %d - result: %s - terminated: %s", mName, mResponseCode, getResult(), mTerminated);
    }

    public Map<String, String> getHeaderParams() {
        return mHeaderParams;
    }

    /**
     * Adds the given headers, replacing values of the same name.
     */
    public void addHeaderParams(Map<String, String> headerParams) {
        mHeaderParams.putAll(headerParams);
    }
}
