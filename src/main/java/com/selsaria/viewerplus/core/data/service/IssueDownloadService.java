/*
 * Runs issue downloads, cancels, deletions and preview downloads as an Android IntentService,
 * driven by intents that carry an action, an issue id and an app id. Static helpers build and
 * start those intents, and onHandleIntent dispatches each one on the service's worker thread. A
 * download is wrapped in an IssueRunnable and handed to IssueDownloadReferee. When it runs, it
 * takes either the full multi-part path (downloadIssueBuild plus downloadIssue) or the pages-only
 * progressive path (buildProgressiveDownloadExecutor plus progressiveDownloadIssue), chosen from
 * the stored issue state. Both paths fetch a ticket, add it as a header to every task, run a
 * DownloadRunnableExecutor and report through broadcasts, referee status updates and persisted
 * IssueData. The executor, failure flag, page byte counters, ticket and progress fields are
 * instance-wide, and each run overwrites them.
 */
package com.selsaria.viewerplus.core.data.service;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfigurationElement;
import com.selsaria.viewerplus.core.data.catalog.IssueData;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnableExecutor;
import com.selsaria.viewerplus.core.data.service.runnable.IssueDownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.service.timer.DownloadTimer;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.ws.ProgressiveDownloadRunnable;
import com.selsaria.viewerplus.core.data.ws.interfaces.IWebService;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles intents one at a time on the worker thread that IntentService provides, so
 * handleDownload and the other handlers never run concurrently for the same intent queue.
 */
public class IssueDownloadService extends IntentService {
    private static final Logger log = LoggerFactory.getLogger(IssueDownloadService.class);

    //================ BEGIN: CONFIGURABLES ========================
    private static final int CONNECTION_TIMEOUT = 15000;

    //================ EOF: CONFIGURABLES ==========================
    private static final String SERVICE_NAME = "IssueDownloadService";
    /**
     * Read once when the class loads, so checkExtrasRequired keeps using this value even if the
     * configuration changes later in the process.
     */
    private static final boolean extrasEnabled = VPApplication.getInstance().getVPConfiguration().areExtrasEnabled();

    /**
     * Concatenated with CONFIG_ENABLE_PROGRESSIVE_DOWNLOAD to form the key that every handler
     * reads; a missing element counts as disabled.
     */
    public static final String VP_CONFIGURATION_KEY = "downloadManager";
    public static final String CONFIG_ENABLE_PROGRESSIVE_DOWNLOAD = ".enableProgressiveDownload";

    /**
     * Extra keys shared by the static helpers that build intents and by the handlers that read
     * them back from the Bundle.
     */
    public static final String EXTRA_ISSUE_ID="issueId",
        EXTRA_APP_ID="appId",
        EXTRA_ACTION="action",
        EXTRA_PROGRESS="progress",
        EXTRA_RESULT="result",
        EXTRA_STATUS="status";


    /**
     * Created anew by downloadIssue and progressiveDownloadIssue for each run and set by the
     * executors' required-failure listeners. checkCanceled reads it, so one failed required task
     * makes every task of the run see itself as canceled.
     */
    protected AtomicBoolean requiredDownloadWasFail;

    /**
     * The issues whose readable notification this service instance has sent in their current download.
     */
    protected final Set<Long> mCanReadIssueNotificationSent = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Read when the instance is constructed; IssueRunnable.run compares an issue's magazine id
     * with it to pick the preview download path.
     */
    protected String mPreviewMagazineId = VPApplication.getInstance().getVPConfiguration().getPreviewMagazineId();
    /**
     * Overwritten from configuration at the start of every handler. downloadIssueBuild reads it to
     * choose between a zip pages task and a ProgressiveDownloadRunnable.
     */
    protected boolean isProgressiveDownloadEnabled = false;


    /**
     * Last percentage broadcast. sendDownloadProgressUpdateNotification compares against it to
     * drop repeats; for example 40, 40, 41 produces two broadcasts.
     */
    long lastProgress = 0;
    /**
     * Set to false by handleDownload and to true by handlePreview, then sent with every broadcast;
     * cancel and delete leave whatever value the last download set.
     */
    boolean downloadingPreview = false;

    DownloadTimer timer;

    /**
     * Outcome sent in the result broadcast and, when not hidden, in the referee's system
     * notification.
     */
    public enum IssueDownloadResult {
        SUCCESS,
        FAILED,
        AUTHENTICATION_ERROR,
        INTERRUPTED,
        FULL_QUEUE,
        ALREADY_RUNNING,
        ISSUE_DOWNLOAD_INQUEUE,
        DELETED,

    }

    /**
     * Status pushed to the referee through updateIssueDownloadStatus at each stage of download and
     * delete.
     */
    public enum IssueDownloadStatus {
        DELETING, //Issue is being deleted
        DOWNLOADING, //Issue is being downloaded
        DOWNLOADED, //Issue is downloaded
        NOT_DOWNLOADED; //Issue is not downloaded
    }

    /**
     * Stored in the intent as a Serializable extra, which enums are, and cast back in
     * onHandleIntent.
     */
    public enum Action {
        ISSUE_DOWNLOAD,
        ISSUE_DOWNLOAD_CANCEL,
        ISSUE_DELETE,
        ISSUE_DOWNLOAD_PREVIEW;
    }

    public IssueDownloadService() {
        super(SERVICE_NAME);
        log.debug((new StringBuilder()).append("create ").append(SERVICE_NAME).append(" service: ").append(this).toString());
        timer = new DownloadTimer(CONNECTION_TIMEOUT, 1000);
    }

    /**
     * Starts an ISSUE_DOWNLOAD intent only when a connection is available; otherwise it shows a
     * toast and sends nothing. The START tracking event is recorded only when the context can name
     * its app section.
     */
    public static void downloadIssue(Context context, String appId, ICatalogItem issueItem){
        if(VPUtilities.isConnectionAvailable()){
            // The service class comes from the application's class loader helper, so the component
            // started is whatever class that returns.
            Intent i = new Intent(context, VPApplication.getInstance().getVPClassLoader().getIssueDownloadServiceClass());
            i.putExtra(EXTRA_ACTION, Action.ISSUE_DOWNLOAD);
            i.putExtra(EXTRA_ISSUE_ID, issueItem.getId());
            i.putExtra(EXTRA_APP_ID, appId);
            log.debug("starting DownloadManager Service");

            if(context instanceof VPTrackerSectionInterface) {
                VPTrackerSectionInterface obj = (VPTrackerSectionInterface) context;
                VPAppSection appSection = obj.getSectionName();

                log.debug("context is instanceof VPTrackerSectionInterface: %s", context.getClass().getSimpleName());
                VPApplication.getInstance().getVPTracker2().trackIssueBaseDownload(appSection, issueItem, null, VPTrackerInterface2.EventState.START);
            }else {
                log.warn("context is not instanceof VPTrackerSectionInterface: %s. Cannot Track IssueBaseDownload",
                        context.getClass().getSimpleName());
            }



            // Tracking happens before startService, so the START event is recorded even if the
            // referee later rejects the download as already running or queue full.
            context.startService(i);
        }else{
            VPToastUtils.showToast(R.string.connection_not_available);
        }
    }

    /**
     * Asks for confirmation first; the cancel intent is built and started only from the OK button,
     * and the negative button just dismisses. Unlike the download helpers, it does not check
     * connectivity.
     */
    public static void cancelDownloadIssue(final Context context, final String appId, final ICatalogItem issueItem){
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                Intent i = new Intent(context, VPApplication.getInstance().getVPClassLoader().getIssueDownloadServiceClass());
                i.putExtra(EXTRA_ACTION, Action.ISSUE_DOWNLOAD_CANCEL);
                i.putExtra(EXTRA_ISSUE_ID, issueItem.getId());
                i.putExtra(EXTRA_APP_ID, appId);
                log.debug("starting DownloadManager Service");
                context.startService(i);
            }
        });

        alert.setNegativeButton(context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.setCancelable(true);


        // The label is wrapped in double quotes and used as the single format argument of the
        // interrupt message string.
        String issueLabel = "\"" + issueItem.getLabel() + "\"";
        String alertMessage = String.format(context.getString(R.string.interrupt_downloading_issue_msg), issueLabel);
        alert.setMessage(alertMessage);

        alert.show();

    }

    /**
     * Same connectivity gate as downloadIssue but with the preview action and no tracking event.
     */
    public static void downloadIssuePreview(Context context, String appId, ICatalogItem issueItem){
        if(VPUtilities.isConnectionAvailable()){
            Intent i = new Intent(context,VPApplication.getInstance().getVPClassLoader().getIssueDownloadServiceClass());
            i.putExtra(EXTRA_ACTION, Action.ISSUE_DOWNLOAD_PREVIEW);
            i.putExtra(EXTRA_ISSUE_ID, issueItem.getId());
            i.putExtra(EXTRA_APP_ID, appId);
            log.debug("starting DownloadManager Service");
            context.startService(i);
        }else{
            VPToastUtils.showToast(R.string.connection_not_available);
        }
    }

    /**
     * Sends the delete intent without a connectivity check, then records a deletion tracking event
     * only when the context implements VPTrackerSectionInterface.
     */
    public static void deleteIssue(Context context, String appId, ICatalogItem issueItem){
        Intent i = new Intent(context, VPApplication.getInstance().getVPClassLoader().getIssueDownloadServiceClass());
        i.putExtra(EXTRA_ACTION, Action.ISSUE_DELETE);
        i.putExtra(EXTRA_ISSUE_ID, issueItem.getId());
        i.putExtra(EXTRA_APP_ID, appId);
        log.debug("starting DownloadManager Service");
        context.startService(i);

        if(context instanceof VPTrackerSectionInterface) {
            VPTrackerSectionInterface obj = (VPTrackerSectionInterface) context;
            VPAppSection appSection = obj.getSectionName();
            log.debug("context is instanceof VPTrackerSectionInterface: %s", context.getClass().getSimpleName());

            VPApplication.getInstance().getVPTracker2().trackIssueDeletion(appSection, issueItem);
        }
    }

    /**
     * Returns the executor of the most recent run on this instance, or null before any run has
     * started.
     */
    public DownloadRunnableExecutor getDownloadRunnableExecutor() {
        return mDownloadIssueExecutor;
    }

    @Override
    public void onDestroy() {
        log.debug((new StringBuilder()).append("stop service ").append(SERVICE_NAME).append(" service: ").append(this).toString());
        super.onDestroy();
    }

    /**
     * The intent must carry extras and the action; a missing action leaves action null and the
     * enum switch throws NullPointerException.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        log.debug("onHandleIntent");
        Action action = (Action)intent.getExtras().getSerializable(EXTRA_ACTION);

        switch (action){
            case ISSUE_DOWNLOAD:
                handleDownload(intent);
                break;
            case ISSUE_DOWNLOAD_CANCEL:
                handleDownloadCancel(intent);
                break;
            case ISSUE_DELETE:
                handleDelete(intent);
                break;
            case ISSUE_DOWNLOAD_PREVIEW:
                handlePreview(intent);
                break;
        }
    }

    /**
     * Loads the issue, wraps it in a non-preview IssueRunnable and lets the referee decide.
     * Rejections become hidden result broadcasts. Acceptance sends a pause broadcast and
     * DOWNLOADING status, presenting the issue as queued until the runnable reports start. Other
     * referee responses send nothing here.
     */
    private void handleDownload(Intent i){
        VPConfigurationElement element = VPApplication.getInstance().getVPConfiguration().getValueForKey(VP_CONFIGURATION_KEY + CONFIG_ENABLE_PROGRESSIVE_DOWNLOAD);
        isProgressiveDownloadEnabled = (element == null) ? false : element.boolValue();

        Bundle extras = i.getExtras();
        long issueId = extras.getLong(EXTRA_ISSUE_ID);
        String appId = extras.getString(EXTRA_APP_ID);
        // Reset before any broadcast of this download so receivers are told it is a full download,
        // not a preview.
        downloadingPreview = false;

        log.debug("Launching download - issueId:" + issueId + " appId:" + appId);
        ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        ICatalogItem issue = catalog.getIssue(appId, issueId, true);

        IssueRunnable issueRunnable = new IssueRunnable(appId, catalog, issue, false);
        IssueDownloadReferee.RefereeResponse response = IssueDownloadReferee.getInstance().runIssueDownloadTask(issueId, issueRunnable);
        switch(response){
            case ALREADY_RUNNING:
                sendDownloadResultNotification(appId, issue, IssueDownloadResult.ALREADY_RUNNING, true);
                break;
            case SUCCESS:
                sendDownloadPauseNotification(appId, issue, true);
                updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADING);
                break;
            case FULL_QUEUE:
                sendDownloadResultNotification(appId, issue, IssueDownloadResult.FULL_QUEUE, true);
                break;
        }

    }

    /**
     * Asks the referee to cancel. REMOVED_FROM_QUEUE means the runnable never ran, so status and
     * the INTERRUPTED result are sent here. For CANCELED nothing is sent, because the running
     * download reports its own outcome once its IssueRunnable reports canceled.
     */
    private void handleDownloadCancel(Intent i){
        VPConfigurationElement element = VPApplication.getInstance().getVPConfiguration().getValueForKey(VP_CONFIGURATION_KEY + CONFIG_ENABLE_PROGRESSIVE_DOWNLOAD);
        isProgressiveDownloadEnabled = (element == null) ? false : element.boolValue();

        Bundle extras = i.getExtras();
        long issueId = extras.getLong(EXTRA_ISSUE_ID);
        String appId = extras.getString(EXTRA_APP_ID);
        log.debug("Cancel download - issueId:" + issueId + " appId:" + appId);


        ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        ICatalogItem issue = catalog.getIssue(appId, issueId, true);
        IssueDownloadReferee.RefereeResponse response = IssueDownloadReferee.getInstance().cancelIssueDownloadTask(issueId);
        switch (response){
            case REMOVED_FROM_QUEUE:
                updateIssueDownloadStatus(issueId, IssueDownloadStatus.NOT_DOWNLOADED);
                sendDownloadResultNotification(appId, issue, IssueDownloadResult.INTERRUPTED, true);
                log.debug("handleDownloadCancel() removed from queue: " + issueId);
                break;
            case CANCELED:
                log.debug("handleDownloadCancel() canceled download: " + issueId);
                break;
            case ALREADY_CANCELED:
                log.debug("handleDownloadCancel() already canceled: " + issueId);
                break;
        }
    }

    /**
     * Deletes the issue files off the worker thread through an AsyncTask. onPreExecute runs
     * synchronously inside executeOnExecutor, so DELETING status and the pause broadcast go out
     * before this method returns. The stored byte counts are reset before NOT_DOWNLOADED and
     * DELETED, so a later progressive resume restores zeros.
     */
    private void handleDelete(Intent i){
        VPConfigurationElement element = VPApplication.getInstance().getVPConfiguration().getValueForKey(VP_CONFIGURATION_KEY + CONFIG_ENABLE_PROGRESSIVE_DOWNLOAD);
        isProgressiveDownloadEnabled = (element == null) ? false : element.boolValue();

        Bundle extras = i.getExtras();
        long issueId = extras.getLong(EXTRA_ISSUE_ID);
        String appId = extras.getString(EXTRA_APP_ID);
        log.debug("Cancel download - issueId:" + issueId + " appId:" + appId);
        ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        ICatalogItem issue = catalog.getIssue(appId, issueId, true);

        AsyncTask<Void, Void, Void> asyncTask =
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DELETING);
                        sendDownloadPauseNotification(appId, issue, true);
                    }

                    @Override
                    protected Void doInBackground(Void[] params) {
                        VPApplication.getInstance().getFileManager().deleteIssue(issue.getId());
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        //Reset stored download data
                        resetIssueDownloadData(issue.getId());
                        updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
                        sendDownloadResultNotification(appId, issue, IssueDownloadResult.DELETED, true);
                    }
                };

        // THREAD_POOL_EXECUTOR lets several deletions run in parallel rather than through
        // AsyncTask's default serial executor; this method returns without waiting for the
        // deletion.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Same setup as handleDownload but marks the run as a preview and ignores the referee's
     * response, so a rejected preview produces no broadcast.
     */
    private void handlePreview(Intent i){
        VPConfigurationElement element = VPApplication.getInstance().getVPConfiguration().getValueForKey(VP_CONFIGURATION_KEY + CONFIG_ENABLE_PROGRESSIVE_DOWNLOAD);
        isProgressiveDownloadEnabled = (element == null) ? false : element.boolValue();

        Bundle extras = i.getExtras();
        long issueId = extras.getLong(EXTRA_ISSUE_ID);
        String appId = extras.getString(EXTRA_APP_ID);
        downloadingPreview = true;

        log.debug("Launching download - issueId:" + issueId + " appId:" + appId);
        ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        ICatalogItem issue = catalog.getIssue(appId, issueId, true);

        IssueRunnable issueRunnable = new IssueRunnable(appId, catalog, issue, true);
        IssueDownloadReferee.getInstance().runIssueDownloadTask(issueId, issueRunnable);
    }

    /**
     * Broadcasts only when the percentage differs from lastProgress, then stores it. The system
     * notification is shown only when hideSystemNotification is false, which the download paths
     * pass as the preview flag.
     */
    public void sendDownloadProgressUpdateNotification(String appId, ICatalogItem issue, int percentage, boolean hideSystemNotification){
        if(percentage != lastProgress){
            log.debug("Sending update progress for : " + appId + " - issueId: " + issue.getId() + " - " + percentage);
            IssueDownloadProgressReceiver.sendBroadcast(VPApplication.staticContext, percentage, appId, issue.getId(), downloadingPreview);
            lastProgress = percentage;

            if(!hideSystemNotification){
                IssueDownloadReferee.getInstance().displayDownloadUpdateNotification(issue, percentage);
            }
        }

    }

    /**
     * Started broadcast to in-app receivers; the system notification is optional.
     */
    public void sendDownloadStartedNotification(String appId, ICatalogItem issue, boolean hideSystemNotification){
        log.debug("Sending download started : " + appId + " - issueId: " + issue.getId());
        IssueDownloadStartedReceiver.sendBroadcast(VPApplication.staticContext, appId, issue.getId(), downloadingPreview);

        if(!hideSystemNotification){

            IssueDownloadReferee.getInstance().displayDownloadStartedNotification(issue);
        }
    }

    /**
     * Pause broadcast; when not hidden, it reuses the referee's started notification, as there is
     * no separate pause notification call.
     */
    public void sendDownloadPauseNotification(String appId, ICatalogItem issue, boolean hideSystemNotification){
        log.debug("Sending download pause : " + appId + " - issueId: " + issue.getId());
        IssueDownloadPauseReceiver.sendBroadcast(VPApplication.staticContext, appId, issue.getId(), downloadingPreview);

        if(!hideSystemNotification) {
            IssueDownloadReferee.getInstance().displayDownloadStartedNotification(issue);
        }
    }

    /**
     * Always broadcasts the result. For INTERRUPTED it records a CANCEL end event only when no
     * readable notification was sent for the issue in this run, so an issue already tracked as
     * SUCCESS is not also tracked as canceled.
     */
    public void sendDownloadResultNotification(String appId, ICatalogItem issue, IssueDownloadResult result, boolean hideSystemNotification){
        log.debug("Sending download result : " + appId + " - issueId: " + issue.getId() +" result:"+ result);
        IssueDownloadResultReceiver.sendBroadcast(VPApplication.staticContext, appId, issue.getId(), result, downloadingPreview);

        if(result == IssueDownloadResult.INTERRUPTED) {
            if(!this.mCanReadIssueNotificationSent.contains(issue.getId()))
                VPApplication.getInstance().getVPTracker2().trackIssueBaseDownload(null, issue,
                        VPTrackerEvent2.VPTrackerEventResult.CANCEL, VPTrackerInterface2.EventState.END);
        }

        if(!hideSystemNotification){
            IssueDownloadReferee.getInstance().displayDownloadResultNotification(issue, result);
        }
    }

    /**
     * The can-read flag, the readable broadcast and the SUCCESS tracking event happen at most once
     * per download of an issue: each download run first clears the issue from
     * mCanReadIssueNotificationSent. Synchronized so two runnables finishing together cannot both
     * pass the check.
     */
    public synchronized void sendIssueReadableNotification(String appId, ICatalogItem issue, boolean preview){
        if(!mCanReadIssueNotificationSent.contains(issue.getId())) {
            // The can-read flag is written before the readable broadcast, so receivers that check
            // the flag on receipt find it set.
            VPApplication.getInstance().getFileManager().setCanReadFlag(issue.getId());
            IssueReadableReceiver.sendBroadcast(appId, issue.getId(), preview);

            mCanReadIssueNotificationSent.add(issue.getId());
            VPApplication.getInstance().getVPTracker2().trackIssueBaseDownload(null, issue,
                    VPTrackerEvent2.VPTrackerEventResult.SUCCESS, VPTrackerInterface2.EventState.END);
        }
    }

    /**
     * Status is held by the referee; this service only forwards updates.
     */
    public void updateIssueDownloadStatus(long issueId, IssueDownloadStatus status){
        IssueDownloadReferee.getInstance().updateIssueDownloadStatus(issueId, status);
    }


    /**
     * Combines the caller's executor totals with the pagesLength and pagesDownloadedBytes fields
     * as they are at call time. Being synchronized on the service, concurrent progress callbacks
     * from different tasks write whole records one after another.
     */
    public synchronized void persistIssueDownloadData(long issueId, long totalLength, long downloadedBytes){
        IssueData data = new IssueData();
        data.issueId = issueId;
        data.totalLength = totalLength;
        data.pagesLength = pagesLength;
        data.downloadedBytes = downloadedBytes;
        data.pagesDownloadedBytes = pagesDownloadedBytes;
        VPApplication.getInstance().getCatalogManager().getCatalog().setIssueData(data);
    }

    /**
     * Writes a zeroed record rather than deleting it, so progressiveDownloadIssue still finds data
     * and restores all counters to 0.
     */
    public synchronized void resetIssueDownloadData(long issueId){
        IssueData data = new IssueData();
        data.issueId = issueId;
        data.totalLength = 0;
        data.pagesLength = 0;
        data.downloadedBytes = 0;
        data.pagesDownloadedBytes = 0;
        VPApplication.getInstance().getCatalogManager().getCatalog().setIssueData(data);
    }



    /**
     * A run counts as canceled for any of three reasons: user cancel, referee cancel, or a failed
     * required task of the current run.
     */
    public boolean checkCanceled(IssueRunnable issueRunnable) {
        return issueRunnable.canceled || issueRunnable.canceledByReferee || requiredDownloadWasFail.get();
    }

    /**
     * Articles are required only when the issue has at least one article; with 0 articles the
     * articles task is added as optional.
     */
    public boolean checkArticlesRequired(ICatalogItem issue){
        int articles = VPApplication.getInstance().getIssueManager().getIssue().getArticles(issue.getId()).size();
        if(articles > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Extras are required only when extras are enabled in configuration and at least one extra of
     * the issue is embedded; the loop returns on the first embedded one.
     */
    public boolean checkExtrasRequired(ICatalogItem issue){
        if(extrasEnabled){
            List<IExtra> extras = VPApplication.getInstance().getIssueManager().getIssue().getAllExtras(issue.getId());
            for(IExtra e:extras){
                if(e.isEmbedded()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ticket header value, updated by ticket and pages callbacks and by the full-download finish
     * listener. It is read once per run to build the header map, so if no response carried a
     * ticket, the previous run's value or null is sent.
     */
    protected String mTicket;

    //==============================================================================================
    // progressive: can read check
    //==============================================================================================

    public static interface CanReadCheckCallback {
        /**
         * will be called when all data is downloaded and we can read issue
         */
        public void onCanRead();
    }

    /**
     * Scans the current executor and returns false at the first IssueDownloadRunnable whose
     * can-read flag is false. An executor with no such runnables yields true.
     */
    public boolean canReadCheck(CanReadCheckCallback canReadCheckCallback) {

        for(DownloadRunnable runnable : mDownloadIssueExecutor.getDownloadRunnables()) {
            if (runnable instanceof IssueDownloadRunnable) {
                IssueDownloadRunnable dbr = (IssueDownloadRunnable) runnable;
                // every issue download must have its can-read flag set
                if (!dbr.getCanRead()) {
                    return false;
                }
            }
        }

        return true;
    }

    //==============================================================================================
    // END: progressive: can read check
    //==============================================================================================

    public class IssueRunnable implements Runnable{
        /**
         * Stored for getPriority and setPriority; nothing in this class reads it.
         */
        private int priority = 0;
        Long issueId;
        ICatalogItem issue;
        String appId;
        ICatalog catalog;
        /**
         * User cancel and referee cancel are kept apart because they end differently: user cancel
         * reports INTERRUPTED and NOT_DOWNLOADED, while referee cancel keeps DOWNLOADING and sends
         * a pause broadcast.
         */
        boolean canceled = false;
        boolean canceledByReferee = false;
        boolean preview = false;
        //==========================================================================================
        // progressive: can read check
        //==========================================================================================

        CanReadCheckCallback canReadCheckCallback;
        /**
         * The issue must be non-null, since its id is copied into issueId here.
         */
        public IssueRunnable(String appId, ICatalog catalog, ICatalogItem issue, boolean isPreview){
            this.appId = appId;
            this.issueId = issue.getId();
            this.issue = issue;
            this.preview = isPreview;
        }

        public ICatalogItem getIssue() {
            return issue;
        }

        public Long getIssueId() {
            return issueId;
        }

        public String getAppId() {
            return appId;
        }

        public int getPriority() {
            return priority;
        }
        public void setPriority(int priority) {
            this.priority = priority;
        }

        /**
         * Delegates to checkCanceled, so a failed required task also reads as canceled.
         */
        public boolean isCanceled() {
            return checkCanceled(this);
        }

        /**
         * Only sets the flag; running tasks notice it when they poll isCancelledCallback or
         * isCanceled.
         */
        public void cancelByUser() {
            canceled = true;
        }

        public void cancelByReferee() {
            canceledByReferee = true;
        }

        /**
         * Picks the path from the stored state. INCOMPLETE, READABLE or DOWNLOADED issues resume
         * pages only through progressiveDownloadIssue. Other states get the full downloadIssue,
         * except a preview of an issue outside the preview magazine, which also goes progressive.
         */
        @Override
        public void run() {
            if(preview){
                IssueState state = getIssueState();
                switch(state){
                    case INCOMPLETE:
                    case READABLE:
                    case DOWNLOADED:
                        progressiveDownloadIssue(appId, issue, this, preview);
                        break;
                    default:
                        // For example, a preview of an issue in a state outside the three listed,
                        // whose magazine id equals mPreviewMagazineId, takes the full multi-part
                        // download.
                        if(issue.getMagazineId().equals(mPreviewMagazineId)){
                            downloadIssue(appId, issue, this, preview);
                        }else{
                            progressiveDownloadIssue(appId, issue, this,preview);
                        }
                        break;
                }
            }else {
                IssueState state = getIssueState();

                switch (state) {
                    case INCOMPLETE:
                    case READABLE:
                    case DOWNLOADED:
                        progressiveDownloadIssue(appId, issue, this,preview);
                        break;
                    default:
                        downloadIssue(appId, issue, this,preview);
                }
            }
        }

        /**
         * Queried from the catalog on every call, so the path reflects the state at the moment run
         * starts, not when the runnable was built.
         */
        public IssueState getIssueState(){
            return VPApplication.getInstance().getCatalogManager().getCatalog().getIssueState(appId, issue);
        }

        public CanReadCheckCallback getCanReadCheckCallback() {
            return canReadCheckCallback;
        }

        public void setCanReadCheckCallback(CanReadCheckCallback canReadCheckCallback) {
            this.canReadCheckCallback = canReadCheckCallback;
        }

        public void setPreview(boolean preview) {
            this.preview = preview;
        }

        public boolean isPreview(){
            return this.preview;
        }

        /**
         * Reads the service's current executor, which is the most recent run's and not necessarily
         * this runnable's; returns 0 before any run.
         */
        public int getCurrentProgressPercentage(){
            if(mDownloadIssueExecutor != null){
                return mDownloadIssueExecutor.getCurrentProgressPercentage();
            }
            return 0;
        }

    }

    /**
     * Size of the pages file, set by the pages task's before-start callback or restored from
     * IssueData; persistIssueDownloadData stores it.
     */
    protected long pagesLength = 0;
    /**
     * Page bytes received so far, updated from progressive progress callbacks and stored with
     * every persist.
     */
    protected long pagesDownloadedBytes = 0;
    /**
     * Object which holds all download runnables
     * and manages their progress
     */
    private DownloadRunnableExecutor mDownloadIssueExecutor;

    /**
     * Builds an executor holding every part of an issue: tools, descriptor, rasters, search data,
     * articles, extras and pages. The pages task is a zip download unless progressive download is
     * enabled, in which case a ProgressiveDownloadRunnable persists progress and can announce
     * readability early. Listeners forward total progress, flag required failures and clear the
     * need-update flag.
     */
    protected DownloadRunnableExecutor downloadIssueBuild(String appId, ICatalogItem issue, IssueRunnable issueRunnable, boolean preview){
        IWebService ws = VPApplication.getInstance().getWebservice();
        final DownloadRunnableExecutor downloadIssueExecutor = new DownloadRunnableExecutor(1);

        DownloadRunnable tools =
                ws.downloadIssueTools(issue, this, issueRunnable);
        DownloadRunnable descriptor =
                ws.downloadIssueDescriptor(issue, this, issueRunnable);
        DownloadRunnable rasters =
                ws.downloadIssueRaster(issue, "30", this, issueRunnable);
        DownloadRunnable articles =
                ws.downloadIssueArticles(issue, this, issueRunnable);
        DownloadRunnable searchData =
                ws.downloadIssueSearchData(issue, this, issueRunnable);
        DownloadRunnable extras =
                ws.downloadIssueExtras(issue, this, issueRunnable);

        DownloadRunnable pages;

        // The flag was set from configuration by the handler that started this run.
        if (!isProgressiveDownloadEnabled) {
            pages = ws.downloadIssuePagesZip(issue, this, issueRunnable);
        } else {
            pages =
                new ProgressiveDownloadRunnable(this, appId, issue, new OnProgressUpdateCallback() {
                    @Override
                    public void onProgressUpdate(int progressPercentage, long progressSize) {
                        log.debug("progressiveDownloadProgressSize: " + progressSize);
                        // The field is updated before persisting because persistIssueDownloadData
                        // reads it rather than taking it as an argument.
                        pagesDownloadedBytes = progressSize;

                        persistIssueDownloadData(issue.getId(), downloadIssueExecutor.getTotalLength().get(), downloadIssueExecutor.getDownloadedBytes());
                    }

                    @Override
                    public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
                        if (result.equals(DownloadResult.SUCCESS)) {
                            // On a successful pages download, a pause broadcast is sent when the
                            // executor reports only one task still running.
                            if (downloadIssueExecutor.checkIfOnlyOneTaskIsRunning()) {
                                sendDownloadPauseNotification(appId, issue, preview);
                            }
                        }


                        // Readability is announced only when every IssueDownloadRunnable of the
                        // current executor has its can-read flag set;
                        // sendIssueReadableNotification then ensures it happens once per run.
                        if(canReadCheck(issueRunnable.getCanReadCheckCallback())) {
                            sendIssueReadableNotification(appId, issue, preview);
                            issueRunnable.getCanReadCheckCallback().onCanRead();
                        }
                    }

                    @Override
                    public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
                        // A missing ticket header leaves the earlier ticket in place.
                        String ticket = headers.get("ticket");

                        if (ticket != null) {
                            mTicket = ticket;
                        }

                        log.debug("ProgressiveDownloadRunnable - onBeforeDownloadStartCallback - pagesLength " + fileSize);
                        // The pages size reported before transfer is stored at once, so a resume
                        // after interruption knows the expected pages length.
                        pagesLength = fileSize;

                        persistIssueDownloadData(issue.getId(), downloadIssueExecutor.getTotalLength().get(), downloadIssueExecutor.getDownloadedBytes());
                    }

                    @Override
                    public boolean isCancelledCallback() {
                        // Polled by the progressive task so user cancel, referee cancel and
                        // required failure all stop it.
                        return checkCanceled(issueRunnable);
                    }
                }, preview);
        }

        // The second argument is the required flag: five tasks are always required, articles and
        // extras only when the checks above say so.
        downloadIssueExecutor.putDownloadRunnable(tools, true);
        downloadIssueExecutor.putDownloadRunnable(descriptor, true);
        downloadIssueExecutor.putDownloadRunnable(rasters, true);
        downloadIssueExecutor.putDownloadRunnable(searchData, true);
        downloadIssueExecutor.putDownloadRunnable(articles, checkArticlesRequired(issue));
        downloadIssueExecutor.putDownloadRunnable(extras, checkExtrasRequired(issue));
        downloadIssueExecutor.putDownloadRunnable(pages, true);

        // On each total-progress change, logs every task's status and the totals in megabytes
        // (5242880 bytes prints as 5.00Mb), then broadcasts the percentage.
        downloadIssueExecutor.setOnProgressUpdate(new DownloadRunnableExecutor.OnTotalProgressChangedListener()
        {
            @Override
            public void onProgressChanged(int progress)
            {
                IssueDownloadService.log.info("-----------------DOWNLOAD STATUS------------------------");
                for (DownloadRunnable r : downloadIssueExecutor.getDownloadRunnables())
                    r.printDownloadStatus();
                IssueDownloadService.log.info("-----------------TOTAL DOWNLOAD STATUS------------------");
                // The downloaded figure adds the executor's downloaded bytes and its common
                // progress size.
                IssueDownloadService.log.info(String.format("Total Size: %.2fMb Downloaded: %.2fMb",
                        downloadIssueExecutor.getTotalLength().get() / 1024f / 1024f, (downloadIssueExecutor.getDownloadedBytes() + downloadIssueExecutor.getCommonProgressSize()
                                .get()) / 1024f / 1024f));

                IssueDownloadService.log.info("-----------------EOF DOWNLOAD STATUS--------------------");
                // The preview flag is passed as hideSystemNotification, so only full downloads get
                // system progress notifications.
                sendDownloadProgressUpdateNotification(appId, issue, progress, preview);
            }
        });
        // Setting the shared flag makes checkCanceled true for the rest of this run, and
        // downloadIssue then takes its failure branch.
        downloadIssueExecutor.setOnRequiredDownloadWasFailListener(new DownloadRunnableExecutor.OnRequiredDownloadWasFailListener()
        {
            @Override
            public void onRequiredDownloadWasFail(DownloadRunnable runnable)
            {
                requiredDownloadWasFail.set(true);
            }
        });
        // Called per finished task. It clears the issue's need-update flag and takes the ticket
        // from IssueDownloadRunnable tasks.
        downloadIssueExecutor.setOnDownloadFinishListener(new DownloadRunnableExecutor.OnDownloadFinishListener()
        {
            @Override
            public void onDownloadFinish(DownloadRunnable runnable)
            {
                log.debug("reset need update flag");
                VPApplication.getInstance().getCatalogManager().getCatalog().setNeedUpdateForIssue(appId, issue.getId(), false);
                if (runnable instanceof IssueDownloadRunnable) {
                    mTicket = ((IssueDownloadRunnable)runnable).getTicket();
                }
            }
        });

        return downloadIssueExecutor;
    }

    /**
     * Runs one full download on the calling thread. It builds the executor, clears failure and
     * readable state, zeroes stored data and sets DOWNLOADING. It fetches a ticket synchronously,
     * attaches it to every task, calls head, broadcasts started and pause, then runs the executor.
     * It classifies the outcome as failure, success, partial or cancel.
     */
    public void downloadIssue(final String appId, final ICatalogItem issue,IssueRunnable runnable, boolean preview){
        IFileManager fm = VPApplication.getInstance().getFileManager();
        mDownloadIssueExecutor = downloadIssueBuild(appId, issue, runnable, preview);
        // The listener reads this field when it fires, so creating it after building the executor
        // is enough.
        requiredDownloadWasFail = new AtomicBoolean(false);
        // Removing the id lets sendIssueReadableNotification fire again for this run.
        mCanReadIssueNotificationSent.remove(issue.getId());

        // Stored counters start at zero for a full download, so nothing from an earlier run is
        // resumed.
        resetIssueDownloadData(issue.getId());
        updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADING);

        DownloadRunnable ticketRunnable = VPApplication.getInstance().getWebservice().getTicket(issue,
                new OnProgressUpdateCallback() {
                    @Override
                    public void onProgressUpdate(int progressPercentage, long progressSize) {

                    }

                    @Override
                    public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {

                    }

                    @Override
                    public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
                        String ticket = headers.get("ticket");

                        if (ticket != null) {
                            mTicket = ticket;
                        }
                    }

                    @Override
                    public boolean isCancelledCallback() {
                        return false;
                    }
                });

        // Runs on this thread before any task starts, so mTicket already holds this response's
        // ticket when the header map is built.
        ticketRunnable.run();

        HashMap<String, String> params = new HashMap<>();
        // A null mTicket is put into the map as a null value.
        params.put("ticket", mTicket);
        for (DownloadRunnable task : mDownloadIssueExecutor.getDownloadRunnables()) {
            task.addHeaderParams(params);
        }

        // Called before any broadcast or run, on the same executor whose tasks already carry the
        // ticket header.
        mDownloadIssueExecutor.head();

        sendDownloadStartedNotification(appId, issue, preview);
        sendDownloadPauseNotification(appId, issue, preview);
        mDownloadIssueExecutor.run();
        // Because of the lastProgress check, this 0 is broadcast only when the last percentage
        // sent was not already 0.
        sendDownloadProgressUpdateNotification(appId, issue, 0, preview);

        // Failed run: the can-read flag is reset and the result is AUTHENTICATION_ERROR when any
        // task got HTTP 403, FAILED otherwise.
        if (requiredDownloadWasFail.get()) {
            //FAILED
            updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
            fm.resetCanReadFlag(issue.getId());
            boolean authError = false;
            for(DownloadRunnable downloadTask: mDownloadIssueExecutor.getDownloadRunnables()){
                if(downloadTask.getResponseCode()== HttpURLConnection.HTTP_FORBIDDEN){
                    authError=true;
                    break;
                }
            }
            sendDownloadResultNotification(appId, issue, authError ? IssueDownloadResult.AUTHENTICATION_ERROR : IssueDownloadResult.FAILED, false);
        } else {
            // Only tasks with a success result code and HTTP 200 are checked. A 200 with a
            // non-SUCCESS result marks a progressive pages task as partial and continues, but
            // marks any other task as a failure and stops. Example: all parts SUCCESS but pages
            // INTERRUPTED gives NOT_DOWNLOADED with an INTERRUPTED result, and no downloaded flag.
            if (!runnable.isCanceled()) {
                boolean s = true, successProgressive = true;
                tasks:
                for (DownloadRunnable downloadTask : mDownloadIssueExecutor.getDownloadRunnables()) {
                    if (downloadTask.isSuccessResultCode()) {
                        // The switch has one case, so success codes other than 200, such as 206,
                        // are not checked at all.
                        switch (downloadTask.getResponseCode()) {
                            case HttpURLConnection.HTTP_OK:
                                if (downloadTask.getResult() != DownloadResult.SUCCESS) {
                                    log.debug("%s - responseCode %d - DownloadResult %s", downloadTask.getName(),
                                            downloadTask.getResponseCode(), downloadTask.getResult());
                                    if (downloadTask instanceof ProgressiveDownloadRunnable) {
                                        successProgressive = false;
                                        continue;
                                    } else {
                                        s = false;
                                        break tasks;
                                    }
                                }
                        }
                    }
                }

                if (s) {
                    // The downloaded flag is set only when the pages also completed; a partial
                    // pages download keeps whatever can-read flag it earned.
                    if (successProgressive) {
                        fm.setDownloadedFlag(issue.getId());
                    }

                    updateIssueDownloadStatus(issue.getId(), successProgressive ? IssueDownloadStatus.DOWNLOADED : IssueDownloadStatus.NOT_DOWNLOADED);
                    sendDownloadResultNotification(appId, issue, successProgressive ? IssueDownloadResult.SUCCESS : IssueDownloadResult.INTERRUPTED, false);
                } else {
                    // A non-progressive part that answered 200 without SUCCESS clears the can-read
                    // flag, so the issue cannot be opened half-built.
                    fm.resetCanReadFlag(issue.getId());
                    updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
                    sendDownloadResultNotification(appId, issue, IssueDownloadResult.FAILED, false);
                }

            } else {
                log.debug("runnable canceled");
                // User cancel: reports NOT_DOWNLOADED and INTERRUPTED. It wipes stored progress
                // and the can-read flag only when the issue was not yet readable, so a readable
                // partial issue keeps its resume data.
                if(!(runnable.canceledByReferee)){
                    log.debug("canceledByUser");
                    updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
                    sendDownloadResultNotification(appId, issue, IssueDownloadResult.INTERRUPTED, preview);
                    log.debug("canReadCheck:%s",canReadCheck(runnable.getCanReadCheckCallback()));
                    if(!canReadCheck(runnable.getCanReadCheckCallback())){
                        resetIssueDownloadData(issue.getId());
                        fm.resetCanReadFlag(issue.getId());
                    }
                }else{
                    //Canceled by referee
                    log.debug("canceledByReferee");
                    // Referee cancel keeps DOWNLOADING and sends a pause broadcast, presenting the
                    // issue as paused rather than stopped.
                    updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADING);
                    sendDownloadPauseNotification(appId, issue, preview);
                }

            }
        }
    }


    //************************************************************************************************************

    protected DownloadRunnableExecutor buildProgressiveDownloadExecutor(String appId, ICatalogItem issue, IssueRunnable issueRunnable, boolean preview){
        // Builds an executor holding only the pages task, marked required. It is used to resume or
        // preview an issue whose other parts the full path already fetched.
        final DownloadRunnableExecutor downloadRunnableExecutor = new DownloadRunnableExecutor(1);

        DownloadRunnable pagesRunnable = new ProgressiveDownloadRunnable(this, appId, issue, new OnProgressUpdateCallback() {
            @Override
            public void onProgressUpdate(int progressPercentage, long progressSize) {
                log.debug("on progress update: " + progressSize);
                // Only full downloads persist page progress; previews leave the stored IssueData
                // untouched.
                if(!preview) {
                    log.debug("progressiveDownloadProgressSize: " + progressSize);
                    pagesDownloadedBytes = progressSize;

                    log.debug("onProgressUpdate - persistIssueDownloadData - downloadedBytes: %sMb", (downloadRunnableExecutor.getDownloadedBytes() / 1024 / 1024));
                    persistIssueDownloadData(issue.getId(), downloadRunnableExecutor.getTotalLength().get(), downloadRunnableExecutor.getDownloadedBytes());
                }

            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
                log.debug("download of " + out + " finish with result " + result);
                // A preview is readable once its pages are in; the issue gets no can-read flag.
                if (preview && result.equals(DownloadResult.SUCCESS)) {
                    IssueReadableReceiver.sendBroadcast(appId, issue.getId(), true);
                }
            }

            @Override
            public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
                // As in the other ticket callbacks, a missing header keeps the previous ticket.
                String ticket = headers.get("ticket");

                if (ticket != null) {
                    mTicket = ticket;
                }
            }

            @Override
            public boolean isCancelledCallback() {
                // Same cancel sources as the full path, including a required failure of this run.
                return checkCanceled(issueRunnable);
            }
        }, preview);

        // Forwards total progress with no per-task logging; the preview flag again hides system
        // notifications for previews.
        downloadRunnableExecutor.setOnProgressUpdate(new DownloadRunnableExecutor.OnTotalProgressChangedListener()
        {
            @Override
            public void onProgressChanged(int progress)
            {
                sendDownloadProgressUpdateNotification(appId, issue, progress, preview);
            }
        });
        // The only task is required, so its failure sets the flag for this run.
        downloadRunnableExecutor.setOnRequiredDownloadWasFailListener(new DownloadRunnableExecutor.OnRequiredDownloadWasFailListener() {
            @Override
            public void onRequiredDownloadWasFail(DownloadRunnable runnable) {
                requiredDownloadWasFail.set(true);
            }
        });
        downloadRunnableExecutor.putDownloadRunnable(pagesRunnable, true);

        return downloadRunnableExecutor;
    }

    /**
     * Resumes or previews by downloading pages only. It sends a pause broadcast, restores stored
     * byte counts into a new executor and the page counters, and clears failure and readable
     * state. The finish listener reports the result. It fetches the ticket synchronously, attaches
     * it, and runs the executor without the head step that downloadIssue performs.
     */
    public void progressiveDownloadIssue(final String appId, final ICatalogItem issue, final IssueRunnable runnable, final boolean preview){
        final long issueId = issue.getId();

        // Sent before any work, so receivers see the issue as pending while stored data is loaded
        // and the ticket is fetched.
        sendDownloadPauseNotification(appId, issue, preview);

        final ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        log.debug("restoring progress for issue:" + issueId);
        IssueData data = catalog.getIssueData(issueId);

        mDownloadIssueExecutor = buildProgressiveDownloadExecutor(appId, issue, runnable,preview);

        log.debug("restored data:" + data);

        // Restoring lets totals continue from earlier progress; for example, stored totalLength
        // 100 and downloadedBytes 40 start the executor at 40 of 100. With no stored data only the
        // page counters are zeroed.
        if(data != null) {
            mDownloadIssueExecutor.setTotalLength(data.totalLength);
            mDownloadIssueExecutor.setDownloadedBytes(data.downloadedBytes);
            pagesLength = data.pagesLength;
            pagesDownloadedBytes = data.pagesDownloadedBytes;

        }else{
            pagesLength = 0;
            pagesDownloadedBytes = 0;
        }

        requiredDownloadWasFail = new AtomicBoolean(false);
        mCanReadIssueNotificationSent.remove(issue.getId());

        // Previews do not change the issue's download status.
        if(!preview) {
            updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADING);
        }

        mDownloadIssueExecutor.setOnDownloadFinishListener(new DownloadRunnableExecutor.OnDownloadFinishListener() {
            @Override
            public void onDownloadFinish(DownloadRunnable downloadRunnable) {
                // Only the progressive pages task is handled; other runnable types are ignored.
                if(downloadRunnable instanceof ProgressiveDownloadRunnable) {
                    ProgressiveDownloadRunnable pdRunnable = (ProgressiveDownloadRunnable) downloadRunnable;
                    log.debug("downloadFinish " + downloadRunnable + " result " + pdRunnable.getResult());
                    IFileManager fm = VPApplication.getInstance().getFileManager();

                    if(!preview) {
                        // For full downloads: SUCCESS sets the downloaded flag and reports
                        // DOWNLOADED, and FAILED reports NOT_DOWNLOADED with INTERRUPTED.
                        // INTERRUPTED reports only when the runnable is canceled, split by user
                        // versus referee as in downloadIssue.
                        switch(pdRunnable.getResult()){
                            case SUCCESS:
                                fm.setDownloadedFlag(issue.getId());

                                updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADED);
                                sendDownloadResultNotification(appId, issue, IssueDownloadResult.SUCCESS, preview);
                                break;

                            case FAILED:
                                updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
                                sendDownloadResultNotification(appId, issue, IssueDownloadResult.INTERRUPTED, preview);
                                break;

                            case INTERRUPTED:
                                // An interruption without a cancel sends no status change or
                                // broadcast.
                                if (runnable.isCanceled()) {
                                    //canceledByUser
                                    if (!(runnable.canceledByReferee)) {
                                        updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
                                        sendDownloadResultNotification(appId, issue, IssueDownloadResult.INTERRUPTED, preview);

                                    } else {
                                        //Canceled by referee
                                        updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADING);
                                        sendDownloadPauseNotification(appId, issue, preview);
                                    }
                                }

                                break;
                        }
                    }

                    // Persisting after every finish, whatever the result, lets the next
                    // progressive run restore the latest byte counts.
                    if(!preview)
                        persistIssueDownloadData(issue.getId(), mDownloadIssueExecutor.getTotalLength().get(), mDownloadIssueExecutor.getDownloadedBytes());
                }
            }
        });

        DownloadRunnable ticketRunnable = VPApplication.getInstance().getWebservice().getTicket(issue,
                new OnProgressUpdateCallback() {
                    @Override
                    public void onProgressUpdate(int progressPercentage, long progressSize) {

                    }

                    @Override
                    public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {

                    }

                    @Override
                    public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
                        String ticket = headers.get("ticket");

                        if (ticket != null) {
                            mTicket = ticket;
                        }
                    }

                    @Override
                    public boolean isCancelledCallback() {
                        return false;
                    }
                });

        // Synchronous, as in downloadIssue, so the header map below uses this response's ticket if
        // it sent one.
        ticketRunnable.run();

        HashMap<String, String> params = new HashMap<>();
        params.put("ticket", mTicket);
        for (DownloadRunnable task : mDownloadIssueExecutor.getDownloadRunnables()) {
            task.addHeaderParams(params);
        }


        // Runs the single pages task; every outcome is reported through the listeners set above,
        // not after this call.
        mDownloadIssueExecutor.run();
    }



}
