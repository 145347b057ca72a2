package com.selsaria.viewerplus.core.networking;

import org.apache.http.Header;
import org.apache.http.StatusLine;

import java.nio.charset.Charset;

/**
 * A fully read HTTP response: status line, headers and (depending on the request's output mode)
 * the body bytes. The connection is already released when this object exists.
 */
public class MyHttpResponse {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private StatusLine mStatusLine;
    private Header[] mHeaders = new Header[0];
    private byte[] mResponseBody;

    public StatusLine getStatusLine() {
        return mStatusLine;
    }

    public void setStatusLine(StatusLine statusLine) {
        mStatusLine = statusLine;
    }

    public void setHeaders(Header[] headers) {
        mHeaders = headers;
    }

    /**
     * First header with the given name, compared ignoring case, or null.
     */
    public Header getFirstHeader(String name) {
        for (Header header : mHeaders) {
            if (header.getName().equalsIgnoreCase(name)) {
                return header;
            }
        }
        return null;
    }

    public void setResponseBody(byte[] responseBody) {
        mResponseBody = responseBody;
    }

    /**
     * The body decoded as UTF-8, or null when no body was kept.
     */
    public String getResponseBodyToString() {
        return mResponseBody != null ? new String(mResponseBody, UTF8) : null;
    }
}
