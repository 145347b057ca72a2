/*
 * Renders one issue as a grid card. It inflates the item layout, fills in the name, publisher,
 * label, price and cover image, and chooses which of the purchase, download and read buttons to
 * show from the state passed to onIssueStateChanged. Each click on a button, the cover or a menu
 * entry is forwarded to getActions() together with this view, the catalog app id and the current
 * item. The last applied state is kept in mCurrentIssueState, which populateLayout and the options
 * menus branch on. Download progress is rebuilt from byte counts stored in the catalog and shown
 * as a percentage; the bar spins while IssueDownloadReferee still has the issue queued.
 */
package com.selsaria.viewerplus.application.newsstand.issue.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.AbstractIssueView;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.IssueData;
import com.selsaria.viewerplus.core.data.service.IssueDownloadReferee;

public class IssueCardView extends AbstractIssueView {

    private static final Logger log = LoggerFactory.getLogger(IssueCardView.class,
            LogcatWrapper.LogcatWrapperMode.DEFAULT);

    /**
     * String resource ids for the read button label. The plain read label is used when the issue
     * is downloaded or being deleted, the can-read label when it is only partly downloaded
     * (INCOMPLETE, READABLE), and the downloading label during a download.
     */
    public static final int BUTTON_READ_RES = R.string.read_button;
    public static final int BUTTON_CAN_READ_RES = R.string.can_read_button;
    public static final int BUTTON_DOWNLOADING_RES = R.string.downloading_button;

    protected TextView magazineName;
    protected TextView publisherName;
    protected TextView label;

    protected ImageView cover;

    protected Button purchaseButton;
    protected Button readButton;
    protected Button downloadButton;

    protected TextView progressText;
    protected ProgressBar progressBar;

    protected ImageButton issueOptionsButton;

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Covers are cached on disk and decoded as RGB_565, which uses two bytes per pixel instead of
     * four and drops alpha.
     */
    protected DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    /**
     * Holds the last state given to onIssueStateChanged and stays null until the first call;
     * populateLayout and the subclass menu read it.
     */
    protected IssueState mCurrentIssueState;

    public IssueCardView(Context context) {
        super(context);
    }

    public IssueCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void inflate() {
        // Inflates into this view as the root, so init() must come after it: findViewById finds
        // the children only once they are attached.
        inflate(mContext, R.layout.view_issues_grid_item, this);
        init();
    }

    /**
     * Each listener only delegates to a protected onClick method, so a subclass changes behaviour
     * by overriding that method, as IssueCardViewExtendedMenu does for the cover.
     */
    protected void init() {

        magazineName = (TextView) findViewById(R.id.magazine_name);
        publisherName = (TextView) findViewById(R.id.publisher_name);
        label = (TextView) findViewById(R.id.label);

        purchaseButton = (Button) findViewById(R.id.purchase_button);
        readButton = (Button) findViewById(R.id.read_button);
        downloadButton = (Button) findViewById(R.id.download_button);
        issueOptionsButton = (ImageButton) findViewById(R.id.issue_options_menu);

        cover = (ImageView) findViewById(R.id.cover);

        purchaseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPurchaseButton(v);
            }
        });

        readButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickReadButton(v);
            }
        });

        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDowloadButton(v);
            }
        });

        issueOptionsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOptionsButton(v);
            }
        });

        cover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCover(v);
            }
        });

        // The progress views are looked up here without listeners, because they only display.
        progressText = (TextView) findViewById(R.id.cover_progress_text);
        progressBar = (ProgressBar) findViewById(R.id.cover_progress_bar);
    }

    @Override
    protected void onIssueStateChanged(IssueState state) {
        mCurrentIssueState = state;
        // Every listed state shows exactly one of the purchase, download or read buttons and hides
        // the other two. Only DELETING, DOWNLOADING, INCOMPLETE and READABLE show the progress
        // views.
        switch (state) {
            // While deleting, the read button stays visible but disabled, and the bar spins with
            // an empty label instead of showing stored bytes.
            case DELETING:
                purchaseButton.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);

                readButton.setVisibility(View.VISIBLE);
                readButton.setEnabled(false);
                readButton.setText(BUTTON_READ_RES);

                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                setProgressIndeterminate();
                break;
            // NEED_UPDATE is treated exactly like DOWNLOADED: reading is enabled and no progress
            // is shown.
            case NEED_UPDATE:
            case DOWNLOADED:
                purchaseButton.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);

                readButton.setVisibility(View.VISIBLE);
                readButton.setEnabled(true);
                readButton.setText(BUTTON_READ_RES);

                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                break;
            // Reading is blocked during a download, and the bar starts from the bytes already
            // stored instead of zero.
            case DOWNLOADING:
                purchaseButton.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);

                readButton.setVisibility(View.VISIBLE);
                readButton.setEnabled(false);
                readButton.setText(BUTTON_DOWNLOADING_RES);

                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                restoreDownloadProgress();
                break;
            // FREE, MANAGED and PURCHASED all lead to the same layout, in which only the download
            // button is offered.
            case FREE:
                purchaseButton.setVisibility(View.GONE);
                readButton.setVisibility(View.GONE);

                downloadButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                break;

            // INCOMPLETE and READABLE look identical here, with reading enabled while partial
            // progress is shown; only the extended menu tells them apart (resume versus
            // interrupt).
            case INCOMPLETE:
                purchaseButton.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);

                readButton.setVisibility(View.VISIBLE);
                readButton.setEnabled(true);
                readButton.setText(BUTTON_CAN_READ_RES);

                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                restoreDownloadProgress();
                break;

            case NOT_PURCHASED:
                readButton.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);

                purchaseButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                break;

            case MANAGED:
            case PURCHASED:
                purchaseButton.setVisibility(View.GONE);
                readButton.setVisibility(View.GONE);

                downloadButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                break;

            case READABLE:
                purchaseButton.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);

                readButton.setVisibility(View.VISIBLE);
                readButton.setEnabled(true);
                readButton.setText(BUTTON_CAN_READ_RES);

                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                restoreDownloadProgress();
                break;
            // Any state not listed leaves every view as it was set before.
            default:
                break;
        }
    }

    @Override
    protected void populateLayout() {
        // With no item bound, nothing is filled in and the state is not refreshed.
        if (getItem() != null) {
            magazineName.setText(getItem().getMagazineName());
            label.setText(getItem().getLabel());
            publisherName.setText(getItem().getPublisherName());

            // The button shows the purchase label, then two spaces and the price, or the label
            // alone when there is no price.
            String res = mContext.getResources().getString(R.string.purchase_button);
            if (getPrice() != null) {
                purchaseButton.setText(res + "  " + getPrice());
            } else {
                purchaseButton.setText(res);
            }

            // The placeholder is shown until the image loader delivers the small cover for this
            // item.
            cover.setImageResource(R.drawable.issue_placeholder);
            imageLoader.displayImage(getItem().getCoverSmallUrl(), cover, options);

            refreshItemState();

            // Runs after refreshItemState() so the bar reflects stored bytes once the state is
            // applied. Deleting keeps the spinning bar with an empty label.
            if (mCurrentIssueState != IssueState.DELETING) {
                restoreDownloadProgress();
            }
        }

    }

    /**
     * Looks up the stored IssueData by item id and sets the bar from it. With no stored data the
     * bar spins. A stored total of zero changes nothing.
     */
    public void restoreDownloadProgress() {

        IssueData persistedData = VPApplication.getInstance().getCatalogManager().getCatalog()
                .getIssueData(getItem().getId());

        if (persistedData != null) {
            // Skipping a zero total avoids a division by zero; the bar keeps whatever it showed
            // before.
            if (persistedData.totalLength != 0) {
                log.verb("Restoring download progress...");
                log.verb("downloaded bytes:" + persistedData.downloadedBytes + " of "
                        + persistedData.totalLength);
                log.verb("pages downloaded bytes:" + persistedData.pagesDownloadedBytes + " of "
                        + persistedData.pagesLength);
                // The multiplier 100L forces long arithmetic, so large byte counts do not overflow
                // before the division. Example: 30000 file bytes plus 20000 page bytes out of
                // 200000 gives 5000000 / 200000 = 25, shown as "25%".
                int progressPercentage = (int) ((persistedData.downloadedBytes + persistedData.pagesDownloadedBytes) * 100L
                        / persistedData.totalLength);
                log.verb("percentage:" + progressPercentage);
                setProgress(progressPercentage);
            }
        } else {
            setProgressIndeterminate();
        }

    }

    /**
     * Unlike setProgress, this runs immediately on the calling thread, so it should be called from
     * the UI thread.
     */
    public void setProgressIndeterminate() {
        log.verb("refresh progresss indeterminate");
        progressBar.setIndeterminate(true);
        progressText.setText("");
    }

    @Override
    public void setProgress(final int progress) {

        // The update is posted to the view's thread, so download callbacks may call this from
        // other threads; the runnable runs later, not before this method returns.
        post(new Runnable() {
            @Override
            public void run() {
                log.verb("refresh progress: " + progress);

                // Queue membership is checked when the runnable runs, not when it was posted. A
                // queued issue gets a spinning bar, and the new value is not written into it.
                boolean indeterminate = IssueDownloadReferee.getInstance().isInQueue(
                        getItem().getId());
                log.verb("setProgress indeterminate: " + indeterminate);

                progressBar.setIndeterminate(indeterminate);

                if (!indeterminate) {
                    progressBar.setProgress(progress);
                }

                // The percentage text is updated even when the bar is indeterminate.
                progressText.setText(progress + "%");
            }
        });
    }

    /**
     * Only the three action buttons are blocked, and only their clickability changes; visibility,
     * enabled state, the options button and the cover are untouched.
     */
    @Override
    public void lockButtons() {
        readButton.setClickable(false);
        purchaseButton.setClickable(false);
        downloadButton.setClickable(false);
    }

    @Override
    public void unlockButtons() {
        readButton.setClickable(true);
        purchaseButton.setClickable(true);
        downloadButton.setClickable(true);
    }

    protected void showMonohead() {
        // Opens the monohead screen for this item, passing null as the final argument.
        getActions().showMonohead(this, getCatalogKey().getAppId(), getItem(), null);
    }

    protected PopupMenu onCreateIssueOptionsMenu(View v) {
        // The menu is anchored to the options button, not to the clicked view v. It is rebuilt on
        // each call, so overrides see the current state.
        final PopupMenu popupMenu = new PopupMenu(getContext(), issueOptionsButton);
        popupMenu.getMenuInflater().inflate(R.menu.issue_kiosk_options_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                // Only the all-issues entry is handled and consumed; any other item returns false.
                if (itemId == R.id.all_issues_option) {
                    showMonohead();
                    return true;
                }

                return false;
            }
        });
        return popupMenu;
    }

    protected void onClickOptionsButton(View v) {
        PopupMenu popupMenu = onCreateIssueOptionsMenu(v);
        popupMenu.show();
    }

    /**
     * The three action buttons forward to getActions() with this view, the app id and the item;
     * what follows is decided by that actions object.
     */
    protected void onClickReadButton(View v) {
        getActions().readIssue(this, getCatalogKey().getAppId(), getItem());
    }

    protected void onClickDowloadButton(View v) {
        getActions().downloadIssue(this, getCatalogKey().getAppId(), getItem());
    }

    protected void onClickPurchaseButton(View v) {
        getActions().purchaseIssue(this, getCatalogKey().getAppId(), getItem());
    }

    /**
     * A tap on the cover opens the same screen as the all-issues menu entry.
     */
    protected void onClickCover(View v) {
        showMonohead();
    }

}
