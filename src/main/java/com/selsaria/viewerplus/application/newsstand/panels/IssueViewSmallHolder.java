/*
 * Binds one catalog issue to a small cover thumbnail in a RecyclerView row. setItem starts loading
 * the cover image asynchronously and sets the label. It then calls refreshItemState, which reads
 * the issue state and price again from the application's catalog and purchase managers and passes
 * them to updateTag. updateTag maps the state to the corner tag's text and color and to the
 * visibility of the progress view. The selection highlight is a separate child view.
 * refreshItemState shows or hides it at once, while setIssueSelected posts the change to the
 * view's queue. setItem must run before refreshItemState, because the refresh reads item.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

public class IssueViewSmallHolder extends RecyclerView.ViewHolder {
    /**
     * The logger is forced off, so the debug call in setIssueSelected prints nothing.
     */
    private static final Logger log = LoggerFactory.getLogger(IssueViewSmallHolder.class,
                                                              LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);
    /**
     * Opaque ARGB tag text colors (alpha byte FF). COLOR_DOWNLOADED is used for the
     * downloaded-like states and COLOR_NOT_DOWNLOADED for every other state that shows a tag.
     */
    protected static final int COLOR_DOWNLOADED = 0xFF39B54A;
    protected static final int COLOR_NOT_DOWNLOADED = 0xFFFF0000;

    protected ICatalogItem item;
    /**
     * The price passed to setItem is replaced in refreshItemState by a fresh purchase-manager
     * lookup before updateTag reads it.
     */
    protected String price;
    /**
     * Stays NOT_PURCHASED until the first refreshItemState call replaces it.
     */
    protected IssueState currentState = IssueState.NOT_PURCHASED;
    protected boolean showTag = true;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    private View view;

    /**
     * Decides whether the selected_shape overlay is visible; it is applied by refreshItemState and
     * setIssueSelected.
     */
    protected boolean selected;

    VPConfiguration vpConf;

    protected static final String FREE = "FREE";

    public ImageView cover;
    public TextView label;
    public ProgressBar downloadInProgress;
    public TextView issueTag;
    protected View progress;

    public IssueViewSmallHolder(View view) {
        super(view);
        this.view = view;
        this.vpConf = VPApplication.getInstance().getVPConfiguration();
        // Read once per holder, so a later change to this configuration value only affects holders
        // created afterwards.
        this.showTag = this.vpConf.getValueForKey("newsstand.enableThumbnailPriceTag").boolValue();
        /* get references to lateral cover miniatures */
        this.cover = (ImageView) view.findViewById(R.id.cover);
        this.label = (TextView) view.findViewById(R.id.label);
        this.downloadInProgress = (ProgressBar) view.findViewById(R.id.cover_miniature_progress);
        this.issueTag = (TextView) view.findViewById(R.id.cover_tag);
        this.progress = view.findViewById(R.id.cover_progress_bar);
        this.selected = false;
    }

    public void setItem(ICatalogItem item, String price, boolean selected) {
        this.item = item;
        this.price = price;
        this.selected = selected;
        // The placeholder is set before the load starts, so a recycled holder does not show the
        // previous issue's cover while the new one arrives.
        this.cover.setImageResource(R.drawable.issue_placeholder);

        // Caches the cover in memory and on disk and follows EXIF orientation. It decodes as
        // RGB_565 (2 bytes per pixel, no alpha), which halves bitmap memory compared with
        // ARGB_8888.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                                               .bitmapConfig(Bitmap.Config.RGB_565).build();

        imageLoader.displayImage(item.getCoverSmallUrl(), cover, options);
        // Shows the tag again in case an earlier binding set it GONE; updateTag hides it once more
        // when showTag is off.
        issueTag.setVisibility(View.VISIBLE);
        this.label.setText(item.getLabel());

        this.refreshItemState();
    }

    public void setOnCoverClickListener(View.OnClickListener onClickListener) {
        this.cover.setOnClickListener(onClickListener);

    }

    public ICatalogItem getItem() {
        return this.item;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Needs item to be set. The selection overlay is updated synchronously here, unlike the posted
     * update in setIssueSelected.
     */
    public void refreshItemState() {
        this.currentState = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueState(vpConf.getAppId(), item);
        this.price = VPApplication.getInstance().getPurchaseManager().getPrice(this.getItem());
        this.updateTag();
        if (selected) {
            this.view.findViewById(R.id.selected_shape).setVisibility(View.VISIBLE);
        } else {
            this.view.findViewById(R.id.selected_shape).setVisibility(View.GONE);
        }
    }

    /**
     * NEED_UPDATE, READABLE and INCOMPLETE share the "downloaded" text and color with DOWNLOADED.
     * The progress view is visible only for DELETING, DOWNLOADING and READABLE. When showTag is
     * off, every listed state hides the tag. Any unlisted state leaves all views unchanged.
     */
    protected void updateTag() {
        switch (this.getCurrentState()) {
        case NEED_UPDATE:
        case DOWNLOADED:
            if (this.showTag) {
                this.issueTag.setText(this.view.getContext().getResources().getString(R.string.tag_issue_downloaded));
                this.issueTag.setTextColor(IssueViewSmallHolder.COLOR_DOWNLOADED);
            } else {
                this.issueTag.setVisibility(View.GONE);
            }
            this.progress.setVisibility(View.GONE);
            break;
        case FREE:
            if (this.showTag) {
                this.issueTag.setText(R.string.tag_issue_free);
                this.issueTag.setTextColor(IssueViewSmallHolder.COLOR_NOT_DOWNLOADED);
            } else {
                this.issueTag.setVisibility(View.GONE);
            }
            this.progress.setVisibility(View.GONE);
            break;
        case NOT_PURCHASED:
            if (this.showTag) {
                // A non-empty price such as "1,99" is shown as it is. A null or empty price falls
                // back to the generic not-purchased string.
                if (this.price != null && this.price.equals("") == false) {
                    this.issueTag.setText(this.price);
                } else {
                    this.issueTag.setText(R.string.tag_not_purchased_if_price_not_available);
                }
                this.issueTag.setTextColor(IssueViewSmallHolder.COLOR_NOT_DOWNLOADED);
            } else {
                this.issueTag.setVisibility(View.GONE);
            }
            this.progress.setVisibility(View.GONE);
            break;

        case MANAGED:
            if (this.showTag) {
                this.issueTag.setText(this.view.getContext().getResources().getString(R.string.tag_managed));
                this.issueTag.setTextColor(IssueViewSmallHolder.COLOR_NOT_DOWNLOADED);
            } else {
                this.issueTag.setVisibility(View.GONE);
            }
            this.progress.setVisibility(View.GONE);
            break;
        case PURCHASED:
            if (this.showTag) {
                this.issueTag.setText(this.view.getContext().getResources().getString(R.string.tag_issue_purchased));
                this.issueTag.setTextColor(IssueViewSmallHolder.COLOR_NOT_DOWNLOADED);
            } else {
                this.issueTag.setVisibility(View.GONE);
            }
            this.progress.setVisibility(View.GONE);
            break;
        // With the tag enabled, DELETING and DOWNLOADING keep whatever text and color the tag
        // already had and only show progress.
        case DELETING:
            if (!this.showTag) {
                this.issueTag.setVisibility(View.GONE);
            }
            this.progress.setVisibility(View.VISIBLE);
            break;
        case DOWNLOADING:
            if (!this.showTag) {
                this.issueTag.setVisibility(View.GONE);
            }
            this.progress.setVisibility(View.VISIBLE);
            break;
        case READABLE:
            if (this.showTag) {
                this.issueTag.setText(this.view.getContext().getResources().getString(R.string.tag_issue_downloaded));
                this.issueTag.setTextColor(IssueViewSmallHolder.COLOR_DOWNLOADED);
            } else {
                this.issueTag.setVisibility(View.GONE);
            }
            this.progress.setVisibility(View.VISIBLE);
            break;
        case INCOMPLETE:
            if (this.showTag) {
                this.issueTag.setText(this.view.getContext().getResources().getString(R.string.tag_issue_downloaded));
                this.issueTag.setTextColor(IssueViewSmallHolder.COLOR_DOWNLOADED);
            } else {
                this.issueTag.setVisibility(View.GONE);
            }
            this.progress.setVisibility(View.GONE);
            break;
        default:
            break;
        }

    }

    /**
     * The field changes immediately, but the visibility change is posted to the view's message
     * queue, so it runs later on the UI thread. The runnable reads the captured parameter, not the
     * field, so each posted change applies the value it was given.
     */
    public void setIssueSelected(final boolean selected) {
        log.debug("setIssueSelected");
        this.selected = selected;
        this.view.post(new Runnable() {
            @Override
            public void run() {
                if (selected) {
                    IssueViewSmallHolder.this.view.findViewById(R.id.selected_shape).setVisibility(View.VISIBLE);
                } else {
                    IssueViewSmallHolder.this.view.findViewById(R.id.selected_shape).setVisibility(View.GONE);
                }
            }
        });
    }

    public IssueState getCurrentState() {
        return this.currentState;
    }

    public View getView() {
        return this.view;
    }

}
