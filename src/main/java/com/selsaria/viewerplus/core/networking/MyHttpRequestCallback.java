package com.selsaria.viewerplus.core.networking;

/**
 * Result of an asynchronous MyHttpRequest. onBeforeFinish runs on the request thread right after
 * the response is read; the others run on the main thread: onRequestSuccess when a response
 * exists (whatever its status code), onRequestError when none does (response is null), and
 * onRequestFinish after either.
 */
public interface MyHttpRequestCallback {

    void onBeforeFinish(MyHttpResponse response);

    void onRequestSuccess(MyHttpResponse response);

    void onRequestError(MyHttpResponse response);

    void onRequestFinish(MyHttpResponse response);
}
