package com.selsaria.viewerplus.ui.tray.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.selsaria.viewerplus.core.data.catalog.interfaces.ISectionItem;

/**
 * Base of the views the tray builds, by reflection through a (Context) constructor, for its
 * configured items.
 */
public abstract class AbstractTrayItemView extends LinearLayout {

	public AbstractTrayItemView(Context context) {
		super(context);
	}

	public AbstractTrayItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param feature the configured item
	 * @param section label of the tray section holding the item
	 */
	public abstract void setFeature(ISectionItem feature, String section);

	/**
	 * Shows the section label above the item; called for the first item of a labelled section.
	 */
	public abstract void showHeader();

	public abstract void hideHeader();

	public abstract void setSelected();

	public abstract void setUnselected();

	/**
	 * Runs the item's action; called by the tray when the item is tapped.
	 */
	public abstract void handleClick(View v);
}
