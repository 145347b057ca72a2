package com.selsaria.viewerplus.core.data.service.runnable;

import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

import java.io.File;
import java.util.HashMap;

/**
 * Events of one download, in the order they happen: onBeforeDownloadStart once the response
 * headers are in, onProgressUpdate for each chunk written, onDownloadFinish at the end.
 * isCancelledCallback is polled between chunks.
 */
public interface OnProgressUpdateCallback {

    /**
     * @param progressPercentage percentage of the announced length
     * @param progressSize bytes written so far
     */
    void onProgressUpdate(int progressPercentage, long progressSize);

    /**
     * @param isSuccessResultCode true when the response code is one of the accepted codes
     * @param out the target file
     */
    void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out);

    /**
     * @param fileSize the announced Content-Length, -1 when unknown
     * @param responseCode the HTTP status
     * @param headers response headers by name (case as sent by the server)
     */
    void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers);

    boolean isCancelledCallback();
}
