/*
 * Downloads one file of an issue and reports its events to IssueDownloadService. init() installs a
 * callback that persists the executor's total and downloaded byte counts on each progress step and
 * on finish. On finish the same callback unzips a successful download and decides whether the
 * issue can be read. It also keeps a "ticket" response header and asks the service whether the
 * issue was cancelled. When the runnable is given to DownloadRunnableExecutor.putDownloadRunnable,
 * the executor's wrapper forwards to this callback after updating its own counters, so the
 * persisted downloaded bytes already include a file that has just finished successfully.
 */
package com.selsaria.viewerplus.core.data.service.runnable;

import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class IssueDownloadRunnable extends DownloadRunnable {

    private IssueDownloadService mIssueDownloadService;

    /**
     * Set again on every finish: true after success, or after a failure whose response code
     * counted as success but was not HTTP 200.
     */
    private boolean canRead;
    /**
     * Last "ticket" header seen; a response without that header leaves the earlier value in place.
     */
    private String mTicket;

    private UnzipCallback mUnzipCallback = null;

    public interface UnzipCallback {
        void unzip(File downloadedFile);
    }

    public IssueDownloadRunnable(final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable, UnzipCallback unzipCallback, String name,
            String sourceUrl, File destFile) {
        super(name, sourceUrl, destFile);
        mUnzipCallback = unzipCallback;
        canRead = false;
        mTicket = null;
        init(serviceInstance, mainRunnable);
    }

    /**
     * Unlike the other constructors this one does not assign mTicket, which keeps its default
     * null.
     */
    public IssueDownloadRunnable(final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable, UnzipCallback unzipCallback, String name,
            String sourceUrl, File destFile, Map<String, String> headerParams) {
        super(name, sourceUrl, destFile, null, headerParams);
        mUnzipCallback = unzipCallback;
        canRead = false;
        init(serviceInstance, mainRunnable);
    }

    public IssueDownloadRunnable(final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable, UnzipCallback unzipCallback, String name,
            String sourceUrl, File destFile, Map<String, String> headerParams, int[] successStatusCodes) {
        super(name, sourceUrl, destFile, null, headerParams, successStatusCodes);
        mUnzipCallback = unzipCallback;
        canRead = false;
        mTicket = null;
        init(serviceInstance, mainRunnable);
    }

    /**
     * Used by all three constructors to link the download to the service and to the issue's main
     * runnable.
     */
    private void init(final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable) {
        mIssueDownloadService = serviceInstance;
        setCallback(new OnProgressUpdateCallback() {

            @Override
            public void onProgressUpdate(int progressPercentage, long progressSize) {
                serviceInstance.persistIssueDownloadData(mainRunnable.getIssueId(), serviceInstance.getDownloadRunnableExecutor().getTotalLength().get(),
                                                         serviceInstance.getDownloadRunnableExecutor().getDownloadedBytes());
            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
                // The service is sent a pause notification with false when this is the only
                // runnable in the executor still reporting not terminated.
                if (serviceInstance.getDownloadRunnableExecutor().checkIfOnlyOneTaskIsRunning()) {
                    serviceInstance.sendDownloadPauseNotification(mainRunnable.getAppId(), mainRunnable.getIssue(), false);
                }
                if (result == DownloadResult.SUCCESS) {
                    // The file is unzipped before canRead is set, so canRead turns true only after
                    // unzip returns.
                    mUnzipCallback.unzip(out);
                    canRead = true;
                } else {
                    // A failure still allows reading when the response code was a success code
                    // other than 200; a failure with 200, or with a non-success code, leaves
                    // canRead false.
                    if (isSuccessResultCode && IssueDownloadRunnable.this.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        canRead = true;
                    } else {
                        canRead = false;
                    }
                }
                // Runs after every finish, success or failure; the readable callback and
                // notification fire only when the service's check passes.
                if (serviceInstance.canReadCheck(mainRunnable.getCanReadCheckCallback())) {
                    mainRunnable.getCanReadCheckCallback().onCanRead();
                    serviceInstance.sendIssueReadableNotification(mainRunnable.getAppId(), mainRunnable.getIssue(), mainRunnable.isPreview());
                }
                serviceInstance.persistIssueDownloadData(mainRunnable.getIssueId(), serviceInstance.getDownloadRunnableExecutor().getTotalLength().get(),
                                                         serviceInstance.getDownloadRunnableExecutor().getDownloadedBytes());
            }

            @Override
            public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
                // Only a non-null header value replaces the stored ticket.
                String ticket = headers.get("ticket");
                if (ticket != null) {
                    mTicket = ticket;
                }
            }

            @Override
            public boolean isCancelledCallback() {
                // Cancellation is decided entirely by the service for the main runnable.
                return serviceInstance.checkCanceled(mainRunnable);
            }
        });
    }

    public boolean getCanRead() {
        return canRead;
    }

    public String getTicket() {
        return mTicket;
    }

    /**
     * Returns the executor-wide percentage, not this file's own progress.
     */
    public int getCurrentRunnableProgress() {
        return mIssueDownloadService.getDownloadRunnableExecutor().getCurrentProgressPercentage();
    }
}
