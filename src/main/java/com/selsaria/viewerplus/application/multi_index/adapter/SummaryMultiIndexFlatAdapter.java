/*
 * Adapts top-level index items into rows, each showing the item's title above the titles of its
 * children, one per line.
 */
package com.selsaria.viewerplus.application.multi_index.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.multi_index.fragments.EduIndexItem;

import java.util.List;

public class SummaryMultiIndexFlatAdapter extends ArrayAdapter<EduIndexItem> {

	public SummaryMultiIndexFlatAdapter(Context context, int resource,
			List<EduIndexItem> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout ll;

		// A recycled row is reused when one is given. A new one is inflated with no parent, so the
		// layout params of the XML root are ignored.
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ll = (LinearLayout) li.inflate(
					R.layout.view_summary_multi_index_flat_item, null, false);
		} else {
			ll = (LinearLayout) convertView;
		}

		TextView section = (TextView) ll.findViewById(R.id.summary_multi_index_section);
		TextView articles = (TextView) ll.findViewById(R.id.summary_multi_index_articles);

		section.setText(getItem(position).getTitle());
		StringBuilder builder = new StringBuilder();
		// Each child title is followed by a newline, so children "A" and "B" give "A\nB\n". With
		// no children the text is empty.
		for (EduIndexItem item : getItem(position).getChildren()) {
			builder.append(item.getTitle() + "\n");
		}

		articles.setText(builder.toString());
		return ll;
	}
}
