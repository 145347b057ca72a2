/*
 * Shows a summary screen for one catalog issue: a list of entries, the small cover image, the
 * magazine name and its label, with an optional blurred copy of the cover faded in behind the
 * cover area. onCreate reads the issue and app ids from the intent, then init inflates the layout,
 * looks the issue up in the catalog and fills the views; init runs again on each configuration
 * change. Subclasses supply a different list by overriding createSummaryAdapter, which init calls
 * after item is set. The inner Task computes the blur off the main thread and applies it when
 * done, and the activity keeps the last background so that each new one fades in from it.
 */
package com.selsaria.viewerplus.ui.summary;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;

public class SummaryActivity extends VPActivity implements VPTrackerSectionInterface {

    /**
     * Intent extra keys: EXTRA_ISSUE_ID holds a long and EXTRA_APP_ID a string.
     */
    public static final String EXTRA_ISSUE_ID = "item";
    public static final String EXTRA_APP_ID = "appId";

    private static final Logger log = LoggerFactory.getLogger(SummaryActivity.class);

    private ListView content;
    private View summaryCoverContainer;
    protected ICatalogItem item;

    /**
     * Stays -1 when the intent carries no issue id; it is used for the catalog lookup here and for
     * the index directory in the multi-index subclass.
     */
    protected long issueId = -1;
    protected String appId;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Holds the most recent blur task, so that a new cover request can cancel one that is still
     * running.
     */
    private AsyncTask<String, Void, Bitmap> blurEffectTask;

    /**
     * The drawable currently shown behind the cover, from which the next transition starts; it is
     * null until the first blur completes.
     */
    private Drawable oldBackground;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // show the 'back' button in actionBar
        ActionBar actionBar = getActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        issueId = getIntent().getExtras().getLong(EXTRA_ISSUE_ID, -1);
        appId = getIntent().getExtras().getString(EXTRA_APP_ID);

        // Without the extra, the issue is looked up under the app currently selected in the
        // catalog manager.
        if (appId == null) {
            appId = VPApplication.getInstance().getCatalogManager().getCurrentAppId();
        }

        log.debug("onCreate summary: issueId " + issueId);

        init();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tracking
        log.info("onResume");
        VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(VPAppSection.SUMMARY, item);
    }

    @Override
    public void onPause() {
        super.onPause();

        log.info("onPause");
    }

    private void init() {
        setContentView(R.layout.activity_summary);

        // item must be assigned before createSummaryAdapter runs, because the default adapter is
        // built from it.
        item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(appId, issueId, true);
        summaryCoverContainer = findViewById(R.id.summary_cover_container);

        // Prepare the summary content (LIST VIEW)
        content = (ListView) findViewById(R.id.summary_content);
        // Overridable hook; MultiIndexFlatSummaryActivity builds its adapter from a JSON file
        // instead.
        content.setAdapter(createSummaryAdapter());

        // Cover
        ImageView cover = (ImageView) findViewById(R.id.summary_cover);
        // Disk caching lets repeated loads, such as after a configuration change, be served from
        // the disk cache.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
        imageLoader.displayImage(item.getCoverSmallUrl(), cover, options);
        applyBlurEffect(this, item.getCoverSmallUrl());


        // Title
        TextView issueTitle = (TextView) findViewById(R.id.summary_magazine_name);
        issueTitle.setText(item.getMagazineName());

        // Label
        TextView issueLabel = (TextView) findViewById(R.id.summary_magazine_label);
        issueLabel.setText(item.getLabel());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-inflating replaces every view, so the list, cover, texts and blur are all rebuilt for
        // the new configuration; the blurEffectTask field survives and is cancelled if still
        // running.
        init();
    }


    /**
     * Finishes the activity; the View parameter gives it the signature of a click handler.
     */
    public void close(View v) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled=false;

        switch (item.getItemId()) {
            case android.R.id.home: // back
                finish();
                handled=true;
                break;

            default:
                handled=super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private Task getNewBlurTask(Context context) {
        return new Task();
    }

    /**
     * Does nothing when the kiosk blur setting is off. An AsyncTask can be executed only once, so
     * every call builds a new task; a previous one that is neither cancelled nor finished is
     * cancelled first, so its onPostExecute never runs and cannot apply an older cover.
     */
    private void applyBlurEffect(Context context, String coverUrl) {

        if (VPApplication.getInstance().getVPConfiguration().isKioskBlurEffectEnabled()) {
            if (blurEffectTask == null) {
                blurEffectTask = getNewBlurTask(context);
            } else if (!blurEffectTask.isCancelled() && !blurEffectTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                blurEffectTask.cancel(true);
                blurEffectTask = getNewBlurTask(context);
            } else {
                blurEffectTask = getNewBlurTask(context);
            }

            // The thread pool executor lets this run alongside other AsyncTasks instead of waiting
            // behind them on the default serial executor.
            blurEffectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, coverUrl);
        }
    }

    @Override
    public VPAppSection getSectionName() {
        return null;
    }

    /**
     * Loads the blurred cover in the background and fades it in behind the cover container on the
     * main thread.
     */
    class Task extends AsyncTask<String, Void, Bitmap> {
        protected Bitmap doInBackground(String... imageUrl) {
            // get the bitmap of the blurred image.
            VPApplication.getInstance().getImageCache();
            // Blurred bitmap for the first URL passed to execute; the line before calls
            // getImageCache without using the result.
            final Bitmap bmp = VPApplication.getInstance().getImageCache().getBlurImage(imageUrl[0]);

            return bmp;
        }

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        protected void onPostExecute(Bitmap result) {
            // On the first run there is no earlier background, so the fade starts from a
            // transparent resource.
            if (oldBackground == null) {
                oldBackground = getResources().getDrawable(R.drawable.transparent_bg_resource);
            }

            Drawable background = new BitmapDrawable(getResources(), result);
            Drawable[] layers = new Drawable[]{oldBackground, background};
            TransitionDrawable transitionBackground = new TransitionDrawable(layers);


            try {
                // setBackgroundDrawable is tried first; if it throws, setBackground is tried, and
                // if that throws too the container keeps its old background.
                summaryCoverContainer.setBackgroundDrawable(transitionBackground);
            } catch (Exception e) { // fall back to setBackground
                try {
                    summaryCoverContainer.setBackground(transitionBackground);
                } catch (Exception ex) {
                    // the blur effect is skipped
                }
            }

            transitionBackground.startTransition(300);
            // The next blur fades from this bitmap, so after a rotation the new cover fades in
            // from the previous blurred one instead of from transparent.
            oldBackground = background;
        }
    }

    /**
     * Default list built from the catalog item; subclasses override this to show other content.
     */
    protected ListAdapter createSummaryAdapter() {
        return new SummaryAdapter(this, item);
    }


}
