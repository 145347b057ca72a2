/*
 * Supplies the list rows for a set of Tool items: each row is inflated from the tool item layout,
 * and its text view shows the tool's default name.
 */
package com.selsaria.viewerplus.application.viewer.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;

import java.util.List;

public class ToolsAdapter extends ArrayAdapter<Tool>
{
	private static final Logger log = LoggerFactory.getLogger(ToolsAdapter.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

	public ToolsAdapter(Context context, int resource, List<Tool> objects)
	{
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row is inflated on every call and convertView is never reused. Because no parent
		// is passed, the layout params of the row's root are not applied from parent.
		LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout ll = (LinearLayout) li.inflate(R.layout.view_tool_item, null);

		TextView text = (TextView) ll.findViewById(R.id.view_tool_item_text);
		// The same default name is logged first and then shown as the row text.
		log.debug("getView - Tool:%s", getItem(position).getName().getDefaultName());
		text.setText(getItem(position).getName().getDefaultName());

		return ll;
	}
}
