/*
 * Supplies one single-line text label per panel to a list-style widget. getView creates and styles
 * each TextView only once, and on reuse it changes only the text, so the styling set at creation
 * carries over from panel to panel. The selected state is shown only through the text color list,
 * which switches when the widget marks a label as selected.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.List;

/**
 * Adapter of the panel bar: one label per configured panel, highlighted when selected.
 */
public class CategoryBarPanelAdapter extends BaseAdapter {

	/**
	 * State sets are matched in order and the empty set matches any state, so the selected set
	 * must come first or it would never win.
	 */
	private static final ColorStateList PANEL_TEXT_COLORS = new ColorStateList(
			new int[][] { new int[] { android.R.attr.state_selected }, new int[] {} },
			new int[] { Color.WHITE, 0xB3FFFFFF });

	private List<VPPanel> panels;

	public CategoryBarPanelAdapter(List<VPPanel> panels) {
		this.panels = panels;
	}

	@Override
	public int getCount() {
		// A null list reads as an empty bar, but getItem still needs a non-null list and a
		// position below getCount.
		return panels != null ? panels.size() : 0;
	}

	@Override
	public VPPanel getItem(int position) {
		return panels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView panelView;
		if (convertView instanceof TextView) {
			panelView = (TextView) convertView;
		} else {
			panelView = new TextView(parent.getContext());
			int padding = VPUtilities.dpToPx(parent.getContext(), 16);
			panelView.setPadding(padding, 0, padding, 0);
			panelView.setGravity(Gravity.CENTER);
			panelView.setSingleLine(true);
			panelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			panelView.setTextColor(PANEL_TEXT_COLORS);
			panelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// The panel's string form is its label, as in the spinner adapter.
		panelView.setText(String.valueOf(getItem(position)));
		return panelView;
	}
}
