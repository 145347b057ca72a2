package com.selsaria.viewerplus.application.newsstand.smartphone;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActions;
import com.selsaria.viewerplus.application.newsstand.issue.OnCoverClickListener;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.ui.tray.item.TrayItemView;

/**
 * Smartphone pager page with up to four slots. An issue shows its cover and label; a tap goes to
 * the cover listener, or without one opens all the issues of its magazine. An action item shows
 * its icon and label and a tap calls its action on the hosting activity. Empty slots are hidden.
 */
public class FourCoversContainer extends FrameLayout {

	private static final Logger log = LoggerFactory.getLogger(FourCoversContainer.class);

	private static final int[] COVER_IDS = { R.id.cover_1, R.id.cover_2, R.id.cover_3, R.id.cover_4 };
	private static final int[] LABEL_IDS = { R.id.label_1, R.id.label_2, R.id.label_3, R.id.label_4 };

	private final DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	private ICatalogKey catalogKey;

	public FourCoversContainer(Context context) {
		super(context);
		inflate(context, R.layout.template_smartphone_icons_container, this);
	}

	/**
	 * Binds the four slots; items may be null (empty slot) and prices may be null.
	 */
	public void setItems(ICatalogKey catalogKey, int firstPosition, int secondPosition, int thirdPosition,
			int fourthPosition, ICatalogSectionItem firstItem, ICatalogSectionItem secondItem,
			ICatalogSectionItem thirdItem, ICatalogSectionItem fourthItem, String firstPrice, String secondPrice,
			String thirdPrice, String fourthPrice, OnCoverClickListener listener) {
		this.catalogKey = catalogKey;
		setSlot(0, firstPosition, firstItem, firstPrice, listener);
		setSlot(1, secondPosition, secondItem, secondPrice, listener);
		setSlot(2, thirdPosition, thirdItem, thirdPrice, listener);
		setSlot(3, fourthPosition, fourthItem, fourthPrice, listener);
	}

	private void setSlot(int slot, final int position, final ICatalogSectionItem item, final String price,
			final OnCoverClickListener listener) {
		final ImageView cover = (ImageView) findViewById(COVER_IDS[slot]);
		TextView label = (TextView) findViewById(LABEL_IDS[slot]);

		if (item == null) {
			cover.setVisibility(View.INVISIBLE);
			cover.setOnClickListener(null);
			label.setVisibility(View.INVISIBLE);
			return;
		}

		cover.setVisibility(View.VISIBLE);
		label.setVisibility(View.VISIBLE);
		label.setText(item.getLabel());

		if (item.isIssue()) {
			cover.setImageResource(R.drawable.issue_placeholder);
			ImageLoader.getInstance().displayImage(item.getCoverSmallUrl(), cover, options);
			cover.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onIssueClick(position, cover, item, price, listener);
				}
			});
		} else {
			cover.setImageResource(item.getIcon());
			cover.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					log.debug("action item " + item.getAction());
					TrayItemView.invokeAction(getContext(), item.getAction(), item.getArgs(), item.getTypes());
				}
			});
		}
	}

	private void onIssueClick(int position, View view, ICatalogSectionItem item, String price, OnCoverClickListener listener) {
		if (listener != null) {
			listener.onCoverClick(position, view, item, price);
		} else if (getContext() instanceof IIssueActions) {
			// As in the pager, a key without app id stands for the current app.
			String appId = catalogKey.getAppId() != null ? catalogKey.getAppId()
					: VPApplication.getInstance().getCatalogManager().getCurrentAppId();
			((IIssueActions) getContext()).showMonohead(view, appId, item, null);
		}
	}
}
