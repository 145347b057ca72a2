/*
 * Supplies one single-line label per catalog key for the tablet category bar. Each TextView is
 * created and styled once, and on reuse only its text changes. setDataSet can replace the key
 * list, and a label's selected state sets its color.
 */
package com.selsaria.viewerplus.application.newsstand.tablet;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.List;

/**
 * Adapter of the category bar: one label per catalog key, highlighted when selected.
 */
public class CategoryBarAdapter extends BaseAdapter {

	/**
	 * Order matters here: the state_selected set must come before the empty set, because the empty
	 * set matches every state.
	 */
	private static final ColorStateList CATEGORY_TEXT_COLORS = new ColorStateList(
			new int[][] { new int[] { android.R.attr.state_selected }, new int[] {} },
			new int[] { Color.WHITE, 0xB3FFFFFF });

	private List<ICatalogKey> keys;

	public CategoryBarAdapter(List<ICatalogKey> keys) {
		this.keys = keys;
	}

	/**
	 * This only swaps the reference; observers see the new keys after notifyDataSetChanged is
	 * called on this adapter.
	 */
	public void setDataSet(List<ICatalogKey> keys) {
		this.keys = keys;
	}

	@Override
	public int getCount() {
		return keys != null ? keys.size() : 0;
	}

	@Override
	public ICatalogKey getItem(int position) {
		return keys.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id does not follow its key when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView categoryView;
		if (convertView instanceof TextView) {
			categoryView = (TextView) convertView;
		} else {
			categoryView = new TextView(parent.getContext());
			int padding = VPUtilities.dpToPx(parent.getContext(), 16);
			categoryView.setPadding(padding, 0, padding, 0);
			categoryView.setGravity(Gravity.CENTER);
			categoryView.setSingleLine(true);
			categoryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			categoryView.setTextColor(CATEGORY_TEXT_COLORS);
			categoryView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// The key's string form is its label.
		categoryView.setText(String.valueOf(getItem(position)));
		return categoryView;
	}
}
