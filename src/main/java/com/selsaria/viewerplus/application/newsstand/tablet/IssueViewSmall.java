/*
 * Binds one catalog issue to a small cover tile. inflate() looks up the child views and reads the
 * price-tag switch. populateLayout() loads the cover image and label, then calls refreshItemState.
 * onIssueStateChanged() turns each IssueState into tag text, tag colour and progress visibility.
 * The selected flag and the listener's position are kept in fields and read later by the state
 * callback and the cover's click handler. setIssueSelected and setProgress post their view
 * changes, so callers off the UI thread can use them.
 */
package com.selsaria.viewerplus.application.newsstand.tablet;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.AbstractIssueView;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.core.VPApplication;

/**
 * Small cover of the tablet cover strips: cover, label, a tag with the issue state or price and a
 * selection shape. View counterpart of IssueViewSmallHolder; a tap on the cover is reported to the
 * OnCoverClickListener with this view.
 */
public class IssueViewSmall extends AbstractIssueView {

	/**
	 * Opaque ARGB colours for the tag text. This one is used for the downloaded-like states
	 * (DOWNLOADED, NEED_UPDATE, READABLE, INCOMPLETE); the other is used for all remaining tagged
	 * states.
	 */
	protected static final int COLOR_DOWNLOADED = 0xFF39B54A;
	protected static final int COLOR_NOT_DOWNLOADED = 0xFFFF0000;

	// Assigned in inflate(), which runs from the super constructor: no field initializers here.
	protected ImageView cover;
	protected TextView label;
	protected ProgressBar downloadInProgress;
	protected TextView issueTag;
	protected View progress;
	protected View selectedShape;
	/**
	 * Read once per inflate from the configuration key. When false, showStateTag hides the tag
	 * instead of writing to it.
	 */
	protected boolean showTag;
	/**
	 * Kept apart from the view so that each onIssueStateChanged can reapply the selection shape
	 * after its other changes.
	 */
	protected boolean selected;

	private OnCoverClickListener onCoverClickListener;
	/**
	 * Reported back to the listener on a tap. It is set only through setOnCoverClickListener, so
	 * it stays 0 until that runs.
	 */
	private int position;

	public IssueViewSmall(Context context) {
		super(context);
	}

	public IssueViewSmall(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IssueViewSmall(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void inflate() {
		inflate(mContext, R.layout.view_newsstand_issue_small_holder, this);
		cover = (ImageView) findViewById(R.id.cover);
		label = (TextView) findViewById(R.id.label);
		downloadInProgress = (ProgressBar) findViewById(R.id.cover_miniature_progress);
		issueTag = (TextView) findViewById(R.id.cover_tag);
		progress = findViewById(R.id.cover_progress_bar);
		selectedShape = findViewById(R.id.selected_shape);
		// The key is looked up on every inflate, and the configuration must already hold it.
		showTag = VPApplication.getInstance().getVPConfiguration().getValueForKey("newsstand.enableThumbnailPriceTag").boolValue();

		cover.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap before both setOnCoverClickListener and setItem have run is dropped. The
				// listener gets this view, so it can work on the tapped tile.
				if (onCoverClickListener != null && getItem() != null) {
					onCoverClickListener.onCoverClick(position, IssueViewSmall.this, getItem(), getPrice());
				}
			}
		});
	}

	/**
	 * @param listener told about taps on the cover
	 * @param position position of this cover in its strip
	 */
	public void setOnCoverClickListener(OnCoverClickListener listener, int position) {
		this.onCoverClickListener = listener;
		this.position = position;
	}

	@Override
	protected void populateLayout() {
		if (getItem() == null) {
			return;
		}
		// The placeholder is set before the load starts, so a reused tile never shows the previous
		// issue's cover while the new one is fetched.
		cover.setImageResource(R.drawable.issue_placeholder);
		// Images are cached in memory and on disk. RGB_565 uses 2 bytes per pixel instead of 4,
		// with no alpha, which halves the bitmap memory of the covers.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(getItem().getCoverSmallUrl(), cover, options);
		label.setText(getItem().getLabel());
		// This is the only place here that makes the tag visible again. showStateTag and the
		// DELETING/DOWNLOADING branch only hide it, so a reused tile would otherwise keep a hidden
		// tag.
		issueTag.setVisibility(View.VISIBLE);
		refreshItemState();
	}

	@Override
	protected void onIssueStateChanged(IssueState newState) {
		switch (newState) {
			case NEED_UPDATE:
			case DOWNLOADED:
				showStateTag(getResources().getString(R.string.tag_issue_downloaded), COLOR_DOWNLOADED);
				progress.setVisibility(View.GONE);
				break;
			case FREE:
				showStateTag(getResources().getString(R.string.tag_issue_free), COLOR_NOT_DOWNLOADED);
				progress.setVisibility(View.GONE);
				break;
			case NOT_PURCHASED:
				// An empty or null price falls back to a fixed string, so the tag never shows
				// blank text.
				if (getPrice() != null && !getPrice().equals("")) {
					showStateTag(getPrice(), COLOR_NOT_DOWNLOADED);
				} else {
					showStateTag(getResources().getString(R.string.tag_not_purchased_if_price_not_available), COLOR_NOT_DOWNLOADED);
				}
				progress.setVisibility(View.GONE);
				break;
			case MANAGED:
				showStateTag(getResources().getString(R.string.tag_managed), COLOR_NOT_DOWNLOADED);
				progress.setVisibility(View.GONE);
				break;
			case PURCHASED:
				showStateTag(getResources().getString(R.string.tag_issue_purchased), COLOR_NOT_DOWNLOADED);
				progress.setVisibility(View.GONE);
				break;
			case DELETING:
			case DOWNLOADING:
				// The tag keeps the text of the previous state.
				if (!showTag) {
					issueTag.setVisibility(View.GONE);
				}
				progress.setVisibility(View.VISIBLE);
				break;
			// The downloaded tag is shown together with a visible progress bar.
			case READABLE:
				showStateTag(getResources().getString(R.string.tag_issue_downloaded), COLOR_DOWNLOADED);
				progress.setVisibility(View.VISIBLE);
				break;
			case INCOMPLETE:
				showStateTag(getResources().getString(R.string.tag_issue_downloaded), COLOR_DOWNLOADED);
				progress.setVisibility(View.GONE);
				break;
			default:
				break;
		}
		// This runs for every state, including the default branch, so a state change never drops
		// the selection.
		selectedShape.setVisibility(selected ? View.VISIBLE : View.GONE);
	}

	/**
	 * When the tag is disabled, text and colour are not written, so the tag keeps whatever it last
	 * showed until the next populateLayout makes it visible.
	 */
	private void showStateTag(String text, int color) {
		if (showTag) {
			issueTag.setText(text);
			issueTag.setTextColor(color);
		} else {
			issueTag.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows or hides the selection shape; may be called from any thread.
	 */
	public void setIssueSelected(final boolean selected) {
		// The field is set at once, not inside the Runnable, so an onIssueStateChanged that runs
		// before the post still sees the new value.
		this.selected = selected;
		post(new Runnable() {
			@Override
			public void run() {
				selectedShape.setVisibility(selected ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void setProgress(final int progressValue) {
		post(new Runnable() {
			@Override
			public void run() {
				// findViewById returns null if the layout has no view with that id; the check
				// skips the update in that case.
				if (downloadInProgress != null) {
					downloadInProgress.setProgress(progressValue);
				}
			}
		});
	}

	@Override
	public void lockButtons() {
		// Making the cover not clickable stops its click handler from running, so no cover taps
		// reach the listener until unlockButtons.
		cover.setClickable(false);
	}

	@Override
	public void unlockButtons() {
		cover.setClickable(true);
	}
}
