/*
 * Adapts a list of VPTab to TextView tabs for the horizontal category bar. Each tab shows its
 * label, and its text colour follows the selected state through one shared colour list.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.List;

/**
 * Adapter of the tab bar of the saved-pages screens: one label per tab, highlighted when selected.
 */
public class SavedPagesTabsAdapter extends BaseAdapter {

	/**
	 * States are matched in order: a selected view gets opaque white, and any other state falls
	 * through to the empty state set and gets white at alpha 0xB3.
	 */
	private static final ColorStateList TAB_TEXT_COLORS = new ColorStateList(
			new int[][] { new int[] { android.R.attr.state_selected }, new int[] {} },
			new int[] { Color.WHITE, 0xB3FFFFFF });

	private List<VPTab> tabs;

	public SavedPagesTabsAdapter(List<VPTab> tabs) {
		this.tabs = tabs;
	}

	@Override
	public int getCount() {
		// A null list counts as empty here, but getItem still expects a real list.
		return tabs != null ? tabs.size() : 0;
	}

	@Override
	public VPTab getItem(int position) {
		return tabs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tabView;
		// Recycled views already carry their padding, size and colours, so only the label is set
		// on them.
		if (convertView instanceof TextView) {
			tabView = (TextView) convertView;
		} else {
			tabView = new TextView(parent.getContext());
			int padding = VPUtilities.dpToPx(parent.getContext(), 16);
			tabView.setPadding(padding, 0, padding, 0);
			tabView.setGravity(Gravity.CENTER);
			tabView.setSingleLine(true);
			tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tabView.setTextColor(TAB_TEXT_COLORS);
			// The tab fills the parent's height and takes its width from the text.
			tabView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		tabView.setText(getItem(position).getLabel());
		return tabView;
	}
}
