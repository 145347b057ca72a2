/*
 * Describes one HTTP call as a builder holding base URL, method, query and POST parameters,
 * headers, an optional body entity, timeouts and an output mode. buildRequest turns this state
 * into an Apache HttpRequestBase and derives a request id as the md5 of a string made from the
 * URL, method, header lists and POST parameters. buildResponse reads the returned HttpResponse
 * into a MyHttpResponse, optionally streaming a 2xx body to a file. MyHttpClient.executeRequest
 * calls these two package-private methods directly. The deprecated async path runs makeRequest on
 * an AsyncTask with its own short-lived client: onBeforeFinish fires on the worker thread, then
 * onRequestSuccess or onRequestError and onRequestFinish fire in onPostExecute. Each instance can
 * be executed asynchronously only once.
 */
package com.selsaria.viewerplus.core.networking;

import android.os.AsyncTask;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Represents an HTTP request.
 *
 */
public class MyHttpRequest {
    // TODO: in teoria, questo parametro non sarebbe da tenere!
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    /**
     * The two timeout defaults seed mConnectionTimeout and mSocketTimeout. Those fields are read
     * only by createDefaultHttpClient, so they affect the async path and not MyHttpClient, which
     * uses its own constants.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 20000;
    private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;
    private static final int DEFAULT_SOCKET_TIMEOUT = 60000;
    private static final Logger log = LoggerFactory.getLogger(MyHttpRequest.class, LogcatWrapper.LogcatWrapperMode.DEFAULT);
    /**
     * Null until executeAsyncRequest creates the task; getStatus reports PENDING while it is null.
     */
    private HttpRequestAsyncTask mRequestTask;
    /**
     * setRequestCallback fills exactly one of these two fields. The notify methods prefer the
     * strong one and fall back to the weak one.
     */
    private MyHttpRequestCallback mMyHttpRequestCallback;
    private WeakReference<MyHttpRequestCallback> mWeakMyHttpRequestCallback;
    private LoggerListener mLoggerListener;
    private String mBaseURL;
    private MyHttpRequestType mRequestType;
    private int mConnectionTimeout;
    private int mSocketTimeout;
    private List<NameValuePair> mQueryStringParamsList;
    private List<NameValuePair> mPostParamsToAppendList;
    private List<Header> mHeadersToAppendList;
    /**
     * Applied after mHeadersToAppendList with setHeader, so a set header replaces every header of
     * that name. This includes appended ones and the Content-Type that createRequest puts on POST.
     */
    private List<Header> mHeadersToSetList;
    /**
     * For POST it takes precedence over the form parameters; for PUT it is the only body source;
     * for GET, HEAD and DELETE it is ignored.
     */
    private HttpEntity mHttpEntity;
    /**
     * Assigned by buildRequest on every build; once non-null it makes executeAsyncRequest throw.
     */
    private HttpRequestBase mHttpRequestBase;
    private String mRequestId;
    private MyHttpRequestOutputMode mOutputMode = MyHttpRequestOutputMode.RESPONSE_DATA;
    private File mFileOut;
    /**
     * Derived by setOutputMode: true only when a file is given and the mode is not RESPONSE_DATA.
     */
    private boolean mEnableOutFile = false;

    // ===========================
    // Factory
    // ===========================
    private MyHttpRequest(String baseURL, MyHttpRequestType requestType, LoggerListener loggerListener) {
        this.mBaseURL = baseURL;
        this.mRequestType = requestType;
        this.mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
        this.mSocketTimeout = DEFAULT_SOCKET_TIMEOUT;
        this.mQueryStringParamsList = new ArrayList<NameValuePair>();
        this.mPostParamsToAppendList = new ArrayList<NameValuePair>();
        this.mHeadersToAppendList = new ArrayList<Header>();
        this.mHeadersToSetList = new ArrayList<Header>();
        this.mWeakMyHttpRequestCallback = null;
        this.mMyHttpRequestCallback = null;
        this.mLoggerListener = loggerListener;
    }

    /**
     * Same as the three-argument factory with no LoggerListener, so messages go only to the class
     * logger.
     */
    public static MyHttpRequest getNewInstance(String baseURL, MyHttpRequestType requestType) {
        return MyHttpRequest.getNewInstance(baseURL, requestType, null);
    }

    public static MyHttpRequest getNewInstance(String baseURL, MyHttpRequestType requestType, LoggerListener loggerListener) {
        return new MyHttpRequest(baseURL, requestType, loggerListener);
    }

    public String getBaseUrl() {
        return this.mBaseURL;
    }

    // ===========================
    // Post params
    // ===========================
    public MyHttpRequest addPostParam(String key, String value) {
        if (this.mPostParamsToAppendList == null) {
            this.mPostParamsToAppendList = new ArrayList<NameValuePair>();
        }
        // Entries are kept in call order and duplicates are kept, so adding key "a" twice sends
        // a=…&a=… in the form body.
        this.mPostParamsToAppendList.add(new BasicNameValuePair(key, value));
        return this;
    }

    /**
     * The int is sent as its decimal text, e.g. 42 becomes "42".
     */
    public MyHttpRequest addPostParam(String key, int value) {
        this.addPostParam(key, String.valueOf(value));
        return this;
    }

    public MyHttpRequest addPostParams(List<NameValuePair> postParams) {
        if (this.mPostParamsToAppendList == null) {
            this.mPostParamsToAppendList = new ArrayList<NameValuePair>();
        }
        // A null list is ignored, leaving the existing parameters unchanged.
        if (postParams != null) {
            this.mPostParamsToAppendList.addAll(postParams);
        }
        return this;
    }

    public MyHttpRequest addPostParams(Map<String, String> postParams) {
        throw new UnsupportedOperationException("Operation not yet supported!");
    }

    public MyHttpRequest setPostParams(Map<String, String> postParams) {
        throw new UnsupportedOperationException("Operation not yet supported!");
    }

    public MyHttpRequest setPostParams(List<NameValuePair> postParams) {
        throw new UnsupportedOperationException("Operation not yet supported!");
    }

    public void setEntity(HttpEntity httpEntity) {
        // Overrides the URL-encoded POST parameters when set; see createRequest.
        this.mHttpEntity = httpEntity;
    }

    public List<NameValuePair> getPostParams() {
        // Returns the live list, so changes made by the caller affect the next buildRequest.
        return this.mPostParamsToAppendList;
    }

    // ===========================
    // QueryString params
    // ===========================
    public MyHttpRequest addQueryStringParam(String key, String value) {
        // Stored unencoded; appendQueryStringParamsToUrl encodes them as UTF-8 when the request is
        // built.
        this.mQueryStringParamsList.add(new BasicNameValuePair(key, value));
        return this;
    }

    public MyHttpRequest addQueryStringParam(String key, int value) {
        this.addQueryStringParam(key, String.valueOf(value));
        return this;
    }

    public MyHttpRequest addQueryStringParams(List<NameValuePair> queryStringParams) {
        if (queryStringParams != null) {
            this.mQueryStringParamsList.addAll(queryStringParams);
        }
        return this;
    }

    public MyHttpRequest addQueryStringParams(Map<String, String> queryStringParams) {
        throw new UnsupportedOperationException("Operation not yet supported!");
    }

    public MyHttpRequest setQueryStringParams(Map<String, String> queryStringParams) {
        throw new UnsupportedOperationException("Operation not yet supported!");
    }

    public List<NameValuePair> getQueryStringParams() {
        return this.mQueryStringParamsList;
    }

    // ===========================
    // Header params
    // ===========================
    public MyHttpRequest addHeaderParam(String key, String value) {
        // Uses addHeader at build time, so repeated names produce repeated headers.
        this.mHeadersToAppendList.add(new BasicHeader(key, value));
        return this;
    }

    public MyHttpRequest addHeaderParam(String key, int value) {
        this.addHeaderParam(key, String.valueOf(value));
        return this;
    }

    /**
     * Iteration follows the map's keySet order; a null map throws NullPointerException.
     */
    public MyHttpRequest addHeaderParams(Map<String, String> headers) {
        for (String key : headers.keySet()) {
            this.addHeaderParam(key, headers.get(key));
        }
        return this;
    }

    public MyHttpRequest setHeaderParam(String key, String value) {
        // Replacement happens in buildRequest in list order, so if the same key is set twice, the
        // later value wins.
        this.mHeadersToSetList.add(new BasicHeader(key, value));
        return this;
    }

    public MyHttpRequest setHeaderParams(Map<String, String> headers) {
        for (String key : headers.keySet()) {
            this.setHeaderParam(key, headers.get(key));
        }
        return this;
    }

    // ===========================
    // Timeout
    // ===========================
    public void setSocketTimeout(int timeoutMillis) {
        // Read only by createDefaultHttpClient, so it changes nothing for requests run through
        // MyHttpClient.
        this.mSocketTimeout = timeoutMillis;
    }

    public void setConnectionTimeout(int timeoutMillis) {
        this.mConnectionTimeout = timeoutMillis;
    }

    public int getSocketTimeout() {
        return this.mSocketTimeout;
    }

    public int getConnectionTimeout() {
        return this.mConnectionTimeout;
    }// ===========================
     // TODO Status?
     // ===========================

    public AsyncTask.Status getStatus() {
        // Mirrors the AsyncTask state; a request that was never started asynchronously, including
        // one run through MyHttpClient, always reports PENDING.
        return (this.mRequestTask == null ? AsyncTask.Status.PENDING : this.mRequestTask.getStatus());
    }

    /**
     * Executes an asynchronous request on the thread pool executor and associates the specified callback. The callback is held with a strong reference.
     *
     * @param myHttpRequestCallback
     * @deprecated
     */
    @Deprecated
    public void executeAsyncRequest(MyHttpRequestCallback myHttpRequestCallback) {
        this.executeAsyncRequest(myHttpRequestCallback, false);
    }

    /**
     * Executes an asynchronous request on the thread pool executor and associates the specified callback.
     *
     * @param myHttpRequestCallback
     * @param weak                  If true is specified, a {@link WeakReference} to the callback is hold; if false is specified the callback is hold with a strong reference.
     * @deprecated
     */
    @Deprecated
    public void executeAsyncRequest(MyHttpRequestCallback myHttpRequestCallback, boolean weak) {
        // THREAD_POOL_EXECUTOR lets several requests run in parallel, each with its own
        // DefaultHttpClient.
        this.executeAsyncRequest(myHttpRequestCallback, AsyncTask.THREAD_POOL_EXECUTOR, weak);
    }

    /**
     * Executes an asynchronous request on the specified executor and associates the specified callback.
     *
     * @param myHttpRequestCallback
     * @param executor
     * @param weak                  If true is specified, a {@link WeakReference} to the callback is hold; if false is specified the callback is hold with a strong reference.
     * @deprecated
     */
    @Deprecated
    public void executeAsyncRequest(MyHttpRequestCallback myHttpRequestCallback, Executor executor, boolean weak) {
        // The guard checks the task created here and the built request, which is assigned on the
        // worker thread or by MyHttpClient.executeRequest.
        if (mHttpRequestBase != null || mRequestTask != null) {
            throw new IllegalStateException("Cannot support multiple execution");
        }

        // The callback is stored before the task starts, so the worker and onPostExecute both see
        // it.
        this.setRequestCallback(myHttpRequestCallback, weak);
        this.mRequestTask = new HttpRequestAsyncTask();
        // No parameters are passed; doInBackground reads all its input from this instance's
        // fields.
        this.mRequestTask.executeOnExecutor(executor);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public MyHttpResponse executeSyncRequest() {
        // TODO
        throw new UnsupportedOperationException("Operation not yet supported!");
    }// ===========================

    // Support method
    // ===========================

    /**
     * @deprecated
     */
    @Deprecated
    private DefaultHttpClient createDefaultHttpClient() {
        // Unlike MyHttpClient, this client uses the per-request timeouts from setConnectionTimeout
        // and setSocketTimeout.
        DefaultHttpClient httpClient;
        httpClient = new DefaultHttpClient();
        HttpParams httpClientParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpClientParams, this.mConnectionTimeout);
        HttpConnectionParams.setSoTimeout(httpClientParams, this.mSocketTimeout);
        HttpConnectionParams.setTcpNoDelay(httpClientParams, true);
        HttpConnectionParams.setSocketBufferSize(httpClientParams, MyHttpRequest.DEFAULT_SOCKET_BUFFER_SIZE);
        HttpProtocolParams.setVersion(httpClientParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(httpClientParams, "Android");
        return httpClient;
    }

    /**
     * Runs on the worker thread in this order: build request, execute, build response,
     * onBeforeFinish. The result is then delivered to notifyRequestResult through onPostExecute.
     */
    private MyHttpResponse makeRequest(DefaultHttpClient httpClient) {
        // Http request
        this.buildRequest();

        // Execute Request
        HttpResponse httpResponse = null;
        // The first logged duration covers only the network execution; body reading is timed
        // separately below.
        long startTime = System.currentTimeMillis();
        log.debug(this.log("Start request..."));
        try {
            // EXECUTE REQUEST
            if (this.mHttpRequestBase != null) {
                // Skipped when buildRequest failed, leaving httpResponse null so the callback
                // receives onRequestError.
                httpResponse = httpClient.execute(this.mHttpRequestBase);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        long durationTime = System.currentTimeMillis() - startTime;
        log.debug(this.log("Request finished! (Duration: " + durationTime / 1000f + " sec)"));

        // Build Response
        startTime = System.currentTimeMillis();
        log.debug(this.log("Start preparing response..."));
        MyHttpResponse myResponse = this.buildResponse(httpResponse);
        durationTime = System.currentTimeMillis() - startTime;
        log.debug(this.log("Preparing response done! (Duration: " + durationTime / 1000f + " sec)"));

        // Called on the background thread, so onBeforeFinish may do slow work on the response
        // before the main-thread callbacks run.
        this.notifyBeforeRequestResult(myResponse);

        return myResponse;
    }

    /**
     * Package-private so MyHttpClient can call it. Each call rebuilds the request and id from the
     * current fields. For base URL B with query x=1, method GET, no headers and no POST
     * parameters, the hashed string is "B?x=1GET[][][]": each list is non-null and contributes its
     * toString, "[]" when empty.
     */
    HttpRequestBase buildRequest() {
        String url = this.appendQueryStringParamsToUrl(this.mBaseURL, this.mQueryStringParamsList);
        log.debug(this.log("*** Request URL: " + url));
        log.debug(this.log("Request TYPE: " + this.mRequestType));

        String requestStringToHash = url;
        // Append Request Type
        requestStringToHash += this.mRequestType;

        // createRequest returns null on any failure. The early return below then leaves mRequestId
        // at its previous value, which is null if the request was never built.
        this.mHttpRequestBase = this.createRequest(url);

        if (this.mHttpRequestBase == null) {
            log.error(this.log("Error creating HTTP request!"));
            return null;
        }

        // Append headers
        if (this.mHeadersToAppendList != null) {
            for (Header headerToAppend : this.mHeadersToAppendList) {
                this.mHttpRequestBase.addHeader(headerToAppend);
            }
            requestStringToHash += this.mHeadersToAppendList.toString();
        }

        // Set headers
        if (this.mHeadersToSetList != null) {
            // Runs after the append loop, so these headers replace appended ones with the same
            // name.
            for (Header headerToSet : this.mHeadersToSetList) {
                this.mHttpRequestBase.setHeader(headerToSet);
            }
            requestStringToHash += this.mHeadersToSetList.toString();
        }

        // Print header list
        Header[] requestHeaderList = this.mHttpRequestBase.getAllHeaders();
        for (int i = 0; i < requestHeaderList.length; i++) {
            log.debug(this.log("HTTP Request Header | " + requestHeaderList[i].getName() + " : " + requestHeaderList[i].getValue()));
        }

        // POST parameters are part of the id for every method, including GET, where they are not
        // sent.
        if (this.mPostParamsToAppendList != null) {
            requestStringToHash += this.mPostParamsToAppendList.toString();
        }

        // Generate request id
        log.debug("requestStringToHash: " + requestStringToHash);
        // Identical inputs give identical ids. A body supplied through setEntity is not part of
        // the string, so two POSTs differing only in that entity share an id.
        this.mRequestId = this.buildRequestId(requestStringToHash);
        log.debug("requestId: " + this.mRequestId);

        return this.mHttpRequestBase;
    }

    /**
     * Null input yields null. Otherwise the status line and headers are always set, and the body
     * only in the two data modes. A body that cannot be read to its end (an IOException, e.g. a
     * dropped connection) yields null, as a failed request does; other read failures are printed
     * and the partly filled response is still returned.
     */
    MyHttpResponse buildResponse(HttpResponse httpResponse) {
        // Create a new response
        MyHttpResponse myResponse = null;

        if (httpResponse != null) {
            myResponse = new MyHttpResponse();

            // Set Status Code
            StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine != null) {
                log.debug(this.log("HTTP Response status code: " + statusLine.getStatusCode()));
                // Left unset when the status line is null; the headers and body are still filled.
                myResponse.setStatusLine(statusLine);
            }// TODO: in caso null?

            // Set Headers
            Header[] headerList = httpResponse.getAllHeaders();
            for (int i = 0; i < headerList.length; i++) {
                log.debug(this.log("HTTP Response Header | " + headerList[i].getName() + " : " + headerList[i].getValue()));
            }
            // The header array is passed as is, so a response with no headers gets an empty array.
            myResponse.setHeaders(headerList);

            // Sets response body
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                try {
                    BufferedInputStream bis = new BufferedInputStream(entity.getContent());
                    if (bis != null) {
                        long contentLength = entity.getContentLength();
                        // For example, a declared length of 3,000,000,000 exceeds 2,147,483,647.
                        // The IllegalArgumentException is caught below, so the response keeps its
                        // status and headers but gets no body.
                        if (contentLength > Integer.MAX_VALUE) {
                            throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
                        }
                        // A length of -1 (unknown) or 0 starts the buffer at 1024 bytes; 5000
                        // starts it at 5000. ByteArrayBuffer grows if more bytes arrive than
                        // announced.
                        int buffersize = (contentLength <= 0) ? DEFAULT_BUFFER_SIZE : (int) contentLength;

                        try {
                            OutputStream output = null;
                            ByteArrayBuffer buffer = new ByteArrayBuffer(buffersize);
                            try {
                                // Save response into file
                                int code = statusLine.getStatusCode();// TODO: move before (so to cancel)
                                // Only 2xx responses are saved; a 404 body is still read into
                                // memory but no file is created or overwritten.
                                if (this.mEnableOutFile && (code >= 200 && code < 300)) {
                                    log.debug("save response into file: " + this.mFileOut.getAbsolutePath());
                                    output = new FileOutputStream(this.mFileOut);
                                }

                                // Read
                                byte[] data = new byte[MyHttpRequest.DEFAULT_BUFFER_SIZE];
                                int count;
                                while ((count = bis.read(data)) != -1) {
                                    // Only if file is in success (2xx)
                                    // TODO: cancella se non success
                                    if (output != null) {
                                        output.write(data, 0, count);
                                    }

                                    // Maintain byte read
                                    buffer.append(data, 0, count);
                                }

                                if (this.mOutputMode == MyHttpRequestOutputMode.RESPONSE_DATA || this.mOutputMode == MyHttpRequestOutputMode.FILE_AND_RESPONSE_DATA) {
                                    log.debug("set response body");
                                    myResponse.setResponseBody(buffer.toByteArray());
                                }
                            } finally {
                                try {
                                    // The nested finally blocks run in order: release the entity,
                                    // then flush and close the file, then close the input stream.
                                    // Each step still runs if an earlier one throws.
                                    entity.consumeContent();
                                } finally {
                                    try {
                                        if (output != null) {
                                            try {
                                                output.flush();
                                            } finally {
                                                output.close();
                                            }
                                        }
                                    } finally {
                                        bis.close();
                                    }
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            // Memory exhaustion becomes an IOException, which the outer catch
                            // prints, leaving no response.
                            System.gc();
                            throw new IOException("File too large to fit into available memory");
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed body read is treated like a failed request: the async path reports
                    // it through onRequestError.
                    myResponse = null;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        } else {
            log.warn(this.log("HTTP Response is null!"));
        }
        return myResponse;
    }

    /**
     * The id is just VPUtilities.md5 applied to the concatenated request description built in
     * buildRequest.
     */
    private String buildRequestId(String requestStringToHash) {
        // Generate request id
        String requestId = VPUtilities.md5(requestStringToHash);
        return requestId;
    }

    /**
     * Any exception, including one thrown while reading a body for logging, is printed and turns
     * into a null return, which buildRequest reports as an error.
     */
    private HttpRequestBase createRequest(String url) {
        try {
            HttpRequestBase request;
            // Create a new request
            switch (this.mRequestType) {
                case GET:
                    // ...GET
                    HttpGet get = new HttpGet(url);
                    request = get;
                    break;
                case POST:
                    // ...POST
                    HttpPost httpPost = new HttpPost(url);
                    // Set even when a custom entity is supplied; setHeaderParam("Content-Type", …)
                    // overrides it in buildRequest, while addHeaderParam would add a second one.
                    httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

                    if (this.mHttpEntity != null) {
                        httpPost.setEntity(this.mHttpEntity);
                    } else if (this.mPostParamsToAppendList != null) {
                        log.debug(this.log("Request POST params: " + this.mPostParamsToAppendList.toString()));
                        httpPost.setEntity(new UrlEncodedFormEntity(this.mPostParamsToAppendList, "UTF-8"));
                    }

                    HttpEntity postHttpEntity = httpPost.getEntity();
                    if (postHttpEntity != null) {
                        // A repeatable body is read here only to be logged, before the request is sent.
                        log.debug(this.log("Request BODY: " + (postHttpEntity.isRepeatable() ? VPUtilities.inputStreamToString(postHttpEntity.getContent()) : "(not repeatable)")));
                    } else {
                        log.debug(this.log("No Request BODY"));
                    }

                    request = httpPost;
                    break;
                // PUT never sends the form parameters; without setEntity it has no body.
                case PUT: // TODO: not tested yet!
                    // ...PUT
                    HttpPut httpPut = new HttpPut(url);
                    request = httpPut;
                    if (this.mHttpEntity != null) {
                        httpPut.setEntity(this.mHttpEntity);
                    }

                    HttpEntity putHttpEntity = httpPut.getEntity();
                    if (putHttpEntity != null) {
                        // As for POST, only a repeatable entity is read for the log, so a one-shot
                        // stream is not consumed before sending.
                        log.debug(this.log("Request BODY: " + (putHttpEntity.isRepeatable() ? VPUtilities.inputStreamToString(putHttpEntity.getContent()) : "(not repeatable)")));
                    } else {
                        log.debug(this.log("No Request BODY"));
                    }

                    break;
                case HEAD:
                    // ...HEAD
                    HttpHead httpHead = new HttpHead(url);
                    request = httpHead;
                    break;
                case DELETE:
                    // ...DELETE
                    HttpDelete httpDelete = new HttpDelete(url);
                    request = httpDelete;
                    break;
                // Every enum constant has a case, so this branch is not reached by any constant. A
                // null mRequestType throws NullPointerException at the switch, which the last
                // catch turns into a null return.
                default:
                    // ...invalid type
                    throw new Exception("Unsupported request type: " + this.mRequestType);
            }

            return request;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * For example, base B with a=1 and b="x y" gives "B?a=1&b=x+y", because URLEncodedUtils
     * form-encodes spaces as "+".
     */
    private String appendQueryStringParamsToUrl(String url, List<NameValuePair> queryStringParamsList) {
        // Append to the url the query string params if any
        if (queryStringParamsList == null || queryStringParamsList.size() == 0) {
            return url;
        }

        // A base that already ends in "?" gets no second one: "B?" with a=1 becomes "B?a=1".
        if (!url.endsWith("?")) {
            url += "?";
        }

        String paramString = URLEncodedUtils.format(queryStringParamsList, "UTF-8");
        url += paramString;

        return url;
    }// ===========================

    // Callback
    // ===========================

    public void setRequestCallback(MyHttpRequestCallback myHttpRequestCallback, boolean weak) {
        // Both fields are cleared first, so switching between weak and strong never leaves a stale
        // callback behind.
        this.mWeakMyHttpRequestCallback = null;
        this.mMyHttpRequestCallback = null;

        if (weak) {
            // If nothing else holds the callback, it may be garbage-collected before the response
            // arrives; the notify methods then only log a warning.
            this.mWeakMyHttpRequestCallback = new WeakReference<MyHttpRequestCallback>(myHttpRequestCallback);
        } else {
            this.mMyHttpRequestCallback = myHttpRequestCallback;
        }
    }

    public void removeRequestCallback() {
        // Clearing before the task finishes suppresses both onBeforeFinish and the final
        // notifications.
        this.mMyHttpRequestCallback = null;
        this.mWeakMyHttpRequestCallback = null;
    }

    /**
     * Runs on the main thread via onPostExecute. A null response calls onRequestError(null),
     * anything else calls onRequestSuccess, and onRequestFinish follows in both cases.
     */
    private void notifyRequestResult(MyHttpResponse response) {
        // Retrieve callback
        MyHttpRequestCallback callback = this.mMyHttpRequestCallback;
        if (callback == null && this.mWeakMyHttpRequestCallback != null) {
            callback = this.mWeakMyHttpRequestCallback.get();
        }

        // Notify
        if (callback != null) {
            if (response == null) {
                callback.onRequestError(response);
            } else {
                callback.onRequestSuccess(response);
            }
            callback.onRequestFinish(response);
        } else {
            log.warn("MyHttpRequestCallback is null!");
        }
    }

    /**
     * Uses the same strong-then-weak lookup as notifyRequestResult, but runs on the worker thread
     * and calls only onBeforeFinish.
     */
    private void notifyBeforeRequestResult(MyHttpResponse response) {
        // Retrieve callback
        MyHttpRequestCallback callback = this.mMyHttpRequestCallback;
        if (callback == null && this.mWeakMyHttpRequestCallback != null) {
            callback = this.mWeakMyHttpRequestCallback.get();
        }

        // Notify
        if (callback != null) {
            callback.onBeforeFinish(response);
        } else {
            log.warn("MyHttpRequestCallback is null!");
        }
    }// ===========================

    // TODO: Get
    // ===========================

    public File getFileOut() {
        return this.mFileOut;
    }

    public String getRequestId() {
        // Null until buildRequest has completed once; after that it is recomputed on every
        // successful build.
        return this.mRequestId;
    }// ===========================

    // TODO: Set
    // ===========================
    public void setOutputMode(MyHttpRequestOutputMode outputMode, File fileOut) {
        // FILE and FILE_AND_RESPONSE_DATA require a non-null file. With RESPONSE_DATA, a given
        // file is stored but never written, since mEnableOutFile stays false.
        this.mOutputMode = outputMode;

        if ((this.mOutputMode == MyHttpRequestOutputMode.FILE || this.mOutputMode == MyHttpRequestOutputMode.FILE_AND_RESPONSE_DATA) && fileOut == null) {
            throw new IllegalArgumentException("fileOut cannot be null");
        }

        if (fileOut != null && this.mOutputMode != MyHttpRequestOutputMode.RESPONSE_DATA) {
            this.mEnableOutFile = true;
        } else {
            this.mEnableOutFile = false;
        }

        this.mFileOut = fileOut;
    }

    public MyHttpRequestOutputMode getOutputMode() {
        return this.mOutputMode;
    }

    // Logger
    private String log(String str) {
        // Returns its argument unchanged so it can wrap a message inline inside log.debug while
        // also forwarding it to the listener.
        if (this.mLoggerListener != null) {
            this.mLoggerListener.onLog(str);
        }
        return str;
    }

    public static enum MyHttpRequestType {
        HEAD, GET, POST, PUT, DELETE
    }

    public static enum MyHttpRequestOutputMode {
        /**
         * FILE saves a 2xx body to mFileOut without attaching it to the response;
         * FILE_AND_RESPONSE_DATA does both; RESPONSE_DATA only attaches it.
         */
        FILE, RESPONSE_DATA, FILE_AND_RESPONSE_DATA
    }

    public interface LoggerListener {
        public void onLog(String message);
    }

    // For async request
    private class HttpRequestAsyncTask extends AsyncTask<String, Integer, MyHttpResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected MyHttpResponse doInBackground(String... params) {
            // Http client
            DefaultHttpClient httpClient = createDefaultHttpClient();// TODO: thread safe? e se li mando i paralleli?

            try {
                return makeRequest(httpClient);
            } finally {
                // Runs even if makeRequest throws, so the per-request client's connections are
                // always released.
                httpClient.getConnectionManager().shutdown();
            }
        }

        @Override
        protected void onPostExecute(MyHttpResponse httpResponse) {
            super.onPostExecute(httpResponse);
            // onPostExecute runs on the main thread, so the success, error and finish callbacks
            // can touch UI state.
            notifyRequestResult(httpResponse);

        }
    }
}
