/*
 * Builds in code a vertical card for one issue: a cover that takes the spare height, the magazine
 * name, a label, a progress row and a horizontally scrolling row of action buttons. Each button
 * hands its click to the base class's actions, together with this view, the catalog key's app id
 * and the current item. When an item is set, populateLayout fills the texts and cover, then
 * refreshes the state. onIssueStateChanged hides everything and shows only the buttons and
 * progress that state allows. Progress comes either from the persisted issue data or from
 * setProgress, which posts its update to the UI thread.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.IssueData;
import com.selsaria.viewerplus.core.data.service.IssueDownloadReferee;
import com.selsaria.viewerplus.core.utils.VPUtilities;

/**
 * Big view of the selected issue: cover, names, download progress and the buttons for every
 * action the issue state allows (preview, summary, subscribe, buy, download/resume, read). The
 * views are built in code.
 */
public class MainIssueView extends AbstractIssueView {

	private static final Logger log = LoggerFactory.getLogger(MainIssueView.class,
			LogcatWrapper.LogcatWrapperMode.DEFAULT);

	// Assigned in inflate(), which runs from the super constructor: no field initializers here.
	protected ImageView cover;
	protected TextView magazineName;
	protected TextView label;
	protected ProgressBar progressBar;
	protected TextView progressText;

	protected Button previewButton;
	protected Button summaryButton;
	protected Button subscribeButton;
	protected Button purchaseButton;
	protected Button downloadButton;
	protected Button readButton;

	public MainIssueView(Context context) {
		super(context);
	}

	public MainIssueView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainIssueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void inflate() {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		int padding = VPUtilities.dpToPx(mContext, 8);
		setPadding(padding, padding, padding, padding);

		cover = new ImageView(mContext);
		cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
		cover.setAdjustViewBounds(true);
		// A height of 0 with weight 1 lets the cover take whatever height the texts, the progress
		// row and the buttons leave over.
		addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		magazineName = new TextView(mContext);
		magazineName.setGravity(Gravity.CENTER);
		magazineName.setTypeface(Typeface.DEFAULT_BOLD);
		magazineName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		magazineName.setTextColor(Color.WHITE);
		magazineName.setPadding(0, padding, 0, 0);
		addView(magazineName, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		label = new TextView(mContext);
		label.setGravity(Gravity.CENTER);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		label.setTextColor(Color.WHITE);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout progressRow = new LinearLayout(mContext);
		progressRow.setOrientation(HORIZONTAL);
		progressRow.setGravity(Gravity.CENTER_VERTICAL);
		progressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		// A maximum of 100 lets setProgress pass percentages directly.
		progressBar.setMax(100);
		progressRow.addView(progressBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		progressText = new TextView(mContext);
		progressText.setPadding(padding, 0, 0, 0);
		progressRow.addView(progressText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(progressRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(mContext);
		buttons.setOrientation(HORIZONTAL);
		buttons.setGravity(Gravity.CENTER);

		previewButton = addButton(buttons, R.string.preview_button, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every click passes this view, the catalog key's app id and the item current at
				// click time, so the listeners never need replacing when the item changes.
				getActions().previewIssue(MainIssueView.this, getCatalogKey().getAppId(), getItem());
			}
		});
		summaryButton = addButton(buttons, R.string.summary_button, new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActions().showSummary(MainIssueView.this, getCatalogKey().getAppId(), getItem());
			}
		});
		subscribeButton = addButton(buttons, R.string.subscribe_button, new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActions().subscribe(MainIssueView.this, getCatalogKey().getAppId(), getItem());
			}
		});
		purchaseButton = addButton(buttons, R.string.purchase_button, new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActions().purchaseIssue(MainIssueView.this, getCatalogKey().getAppId(), getItem());
			}
		});
		downloadButton = addButton(buttons, R.string.download_button, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An incomplete issue resumes its download, any other state starts it.
				if (getCurrentState() == IssueState.INCOMPLETE) {
					getActions().resumeDownload(MainIssueView.this, getCatalogKey().getAppId(), getItem());
				} else {
					getActions().downloadIssue(MainIssueView.this, getCatalogKey().getAppId(), getItem());
				}
			}
		});
		readButton = addButton(buttons, R.string.read_button, new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActions().readIssue(MainIssueView.this, getCatalogKey().getAppId(), getItem());
			}
		});

		// The scroll view lets the button row grow wider than the card when many buttons show,
		// instead of squeezing them.
		HorizontalScrollView buttonsScroll = new HorizontalScrollView(mContext);
		buttonsScroll.setHorizontalScrollBarEnabled(false);
		buttonsScroll.addView(buttons);
		LayoutParams scrollParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		scrollParams.gravity = Gravity.CENTER_HORIZONTAL;
		addView(buttonsScroll, scrollParams);

		// Nothing is shown until an item is set.
		setVisibility(View.INVISIBLE);
		// hideAll needs the buttons and progress views created above, so it runs last.
		hideAll();
	}

	/**
	 * Buttons wrap their content and sit in the row in the order they are added.
	 */
	private Button addButton(LinearLayout container, int textRes, OnClickListener listener) {
		Button button = new Button(mContext);
		button.setText(textRes);
		button.setOnClickListener(listener);
		container.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return button;
	}

	/**
	 * Resets only visibility. The read button's enabled state and text, and the download button's
	 * text, stay as they were, so every state branch that shows those buttons sets them again.
	 */
	private void hideAll() {
		previewButton.setVisibility(View.GONE);
		summaryButton.setVisibility(View.GONE);
		subscribeButton.setVisibility(View.GONE);
		purchaseButton.setVisibility(View.GONE);
		downloadButton.setVisibility(View.GONE);
		readButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		progressText.setVisibility(View.GONE);
	}

	@Override
	protected void populateLayout() {
		// Without an item, nothing is filled and the state is not refreshed.
		if (getItem() == null) {
			return;
		}
		magazineName.setText(getItem().getMagazineName());
		label.setText(getItem().getLabel());

		// The placeholder shows until the loader replaces it with the cover.
		cover.setImageResource(R.drawable.issue_placeholder);
		// Covers are cached on disk and decoded as RGB_565, which uses two bytes per pixel instead
		// of four and has no alpha channel.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(getItem().getCoverUrl(), cover, options);

		refreshItemState();
	}

	@Override
	protected void onIssueStateChanged(IssueState state) {
		log.debug("onIssueStateChanged " + state);
		hideAll();

		// When a price is known, it follows the label after two spaces; the text is rebuilt on
		// each state change.
		String purchaseLabel = mContext.getResources().getString(R.string.purchase_button);
		purchaseButton.setText(getPrice() != null ? purchaseLabel + "  " + getPrice() : purchaseLabel);

		// The summary button depends only on the item, not on the state.
		summaryButton.setVisibility(getItem() != null && getItem().hasSummary() ? View.VISIBLE : View.GONE);

		switch (state) {
			// Not bought: show buy, subscribe when the configuration enables subscriptions, and
			// preview when the item has one.
			case NOT_PURCHASED:
				purchaseButton.setVisibility(View.VISIBLE);
				if (VPApplication.getInstance().getVPConfiguration().isSubscriptionEnabled()) {
					subscribeButton.setVisibility(View.VISIBLE);
				}
				showPreviewButton();
				break;
			// Owned or free but not on the device: show one download button, reset to its plain
			// text because INCOMPLETE may have renamed it.
			case FREE:
			case PURCHASED:
			case MANAGED:
				downloadButton.setText(R.string.download_button);
				downloadButton.setVisibility(View.VISIBLE);
				showPreviewButton();
				break;
			// While the download runs, the read button is shown disabled as a status label, next
			// to the persisted progress.
			case DOWNLOADING:
				readButton.setVisibility(View.VISIBLE);
				readButton.setEnabled(false);
				readButton.setText(R.string.downloading_button);
				showProgress();
				restoreDownloadProgress();
				break;
			case READABLE:
				readButton.setVisibility(View.VISIBLE);
				readButton.setEnabled(true);
				readButton.setText(R.string.can_read_button);
				showProgress();
				restoreDownloadProgress();
				break;
			// Here the download button reads as resume, and its click listener calls
			// resumeDownload for this state.
			case INCOMPLETE:
				readButton.setVisibility(View.VISIBLE);
				readButton.setEnabled(true);
				readButton.setText(R.string.can_read_button);
				downloadButton.setText(R.string.resume_button);
				downloadButton.setVisibility(View.VISIBLE);
				showProgress();
				restoreDownloadProgress();
				break;
			// An outdated download is shown the same way as a downloaded one.
			case NEED_UPDATE:
			case DOWNLOADED:
				readButton.setVisibility(View.VISIBLE);
				readButton.setEnabled(true);
				readButton.setText(R.string.read_button);
				break;
			// Deleting shows a disabled read button and a spinning bar, and no percentage is
			// restored.
			case DELETING:
				readButton.setVisibility(View.VISIBLE);
				readButton.setEnabled(false);
				readButton.setText(R.string.read_button);
				showProgress();
				setProgressIndeterminate();
				break;
			default:
				break;
		}
	}

	private void showPreviewButton() {
		if (getItem() != null && hasPreview()) {
			previewButton.setVisibility(View.VISIBLE);
		}
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		progressText.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the persisted download percentage of the item, or an indeterminate bar when nothing
	 * was persisted yet.
	 */
	private void restoreDownloadProgress() {
		// The percentage counts issue bytes and page bytes together: 30 MB plus 10 MB out of an 80
		// MB total gives 50. Multiplying by 100L keeps the product in long arithmetic before the
		// division.
		IssueData persistedData = VPApplication.getInstance().getCatalogManager().getCatalog()
				.getIssueData(getItem().getId());
		if (persistedData != null) {
			// A zero total leaves the bar as it was rather than dividing by zero.
			if (persistedData.totalLength != 0) {
				int progressPercentage = (int) ((persistedData.downloadedBytes + persistedData.pagesDownloadedBytes) * 100L
						/ persistedData.totalLength);
				setProgress(progressPercentage);
			}
		} else {
			// Nothing has been persisted yet, so the bar spins without a number.
			setProgressIndeterminate();
		}
	}

	/**
	 * Must run on the UI thread.
	 */
	public void setProgressIndeterminate() {
		progressBar.setIndeterminate(true);
		// Clears any old percentage so the spinning bar shows no stale number.
		progressText.setText("");
	}

	/**
	 * May be called from any thread: the views are updated on the UI thread.
	 */
	@Override
	public void setProgress(final int progress) {
		// post runs the update later on the UI thread, by which time the item may have been
		// cleared, which is why the null check sits inside.
		post(new Runnable() {
			@Override
			public void run() {
				if (getItem() == null) {
					return;
				}
				// Issues still waiting in the download queue keep spinning.
				boolean indeterminate = IssueDownloadReferee.getInstance().isInQueue(getItem().getId());
				progressBar.setIndeterminate(indeterminate);
				if (!indeterminate) {
					// While the issue is queued, the bar keeps its previous value.
					progressBar.setProgress(progress);
				}
				// The percentage text is set even while the bar spins.
				progressText.setText(progress + "%");
			}
		});
	}

	@Override
	public void lockButtons() {
		// Only clickability changes; visibility, enabled state and texts stay as the current state
		// set them.
		setButtonsClickable(false);
	}

	@Override
	public void unlockButtons() {
		setButtonsClickable(true);
	}

	private void setButtonsClickable(boolean clickable) {
		previewButton.setClickable(clickable);
		summaryButton.setClickable(clickable);
		subscribeButton.setClickable(clickable);
		purchaseButton.setClickable(clickable);
		downloadButton.setClickable(clickable);
		readButton.setClickable(clickable);
	}
}
