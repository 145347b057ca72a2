/*
 * Draws a tray entry as a vertical stack: a section header, hidden until showHeader, over a row
 * with a 24dp icon and a label. init builds the child views and both constructors call it, so the
 * fields are set before any other method runs. setFeature fills the views from the configured
 * item, and setSelected and setUnselected swap the background tint. handleClick passes the item's
 * action name, arguments and parameter types to invokeAction. invokeAction looks up a public
 * method of that name on the view's Context by reflection and calls it.
 */
package com.selsaria.viewerplus.ui.tray.item;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ISectionItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Default tray entry: an optional section header over an icon and a label. A tap calls, on the
 * hosting activity, the public method named by the item's action with the configured arguments
 * (e.g. "actionArchive", or "actionNews" with its three strings).
 */
public class TrayItemView extends AbstractTrayItemView {

	private static final Logger log = LoggerFactory.getLogger(TrayItemView.class);

	/**
	 * Tint of the selected entry: white at alpha 0x33 (51 of 255, about a fifth opaque), laid over
	 * whatever is behind the tray.
	 */
	private static final int COLOR_SELECTED = 0x33FFFFFF;

	protected TextView header;
	protected ImageView icon;
	protected TextView label;
	protected ISectionItem feature;

	public TrayItemView(Context context) {
		super(context);
		init();
	}

	public TrayItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Builds the child views; subclasses extending it must call super.init().
	 */
	protected void init() {
		setOrientation(VERTICAL);
		setClickable(true);
		// 12dp converted to pixels for this display; the header keeps only half of it below, so it
		// sits close to its row.
		int padding = VPUtilities.dpToPx(getContext(), 12);

		header = new TextView(getContext());
		header.setTextColor(Color.LTGRAY);
		header.setTypeface(Typeface.DEFAULT_BOLD);
		header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		header.setPadding(padding, padding, padding, padding / 2);
		header.setVisibility(View.GONE);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(padding, padding, padding, padding);

		icon = new ImageView(getContext());
		int iconSize = VPUtilities.dpToPx(getContext(), 24);
		row.addView(icon, new LayoutParams(iconSize, iconSize));

		label = new TextView(getContext());
		label.setTextColor(getResources().getColor(R.color.white));
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		label.setPadding(padding, 0, 0, 0);
		// A zero width with weight 1 lets the label take all of the row width left after the icon.
		row.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setFeature(ISectionItem feature, String section) {
		this.feature = feature;
		header.setText(section);
		label.setText(feature.getLabel());
		// A resource id of 0 means the item has no icon; the icon view is then GONE, so the label
		// starts at the row's padding.
		if (feature.getIcon() != 0) {
			icon.setImageResource(feature.getIcon());
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.GONE);
		}
	}

	@Override
	public void showHeader() {
		header.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideHeader() {
		header.setVisibility(View.GONE);
	}

	@Override
	public void setSelected() {
		setBackgroundColor(COLOR_SELECTED);
	}

	@Override
	public void setUnselected() {
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void handleClick(View v) {
		// An item with no action name, or an empty one, does nothing when tapped.
		if (feature == null || feature.getAction() == null || feature.getAction().length() == 0) {
			return;
		}
		// The target is this view's Context, so the method must be public on the activity hosting
		// the tray, with parameter types equal to getTypes.
		invokeAction(getContext(), feature.getAction(), feature.getArgs(), feature.getTypes());
	}

	/**
	 * Calls the public method named action on target with the given arguments; failures are only
	 * logged.
	 */
	public static void invokeAction(Object target, String action, Object[] args, Class<?>[] types) {
		// Null arguments and types both mean a method with no parameters; args must match types in
		// count and order, or invoke throws IllegalArgumentException, which reaches the caller.
		Object[] callArgs = args != null ? args : new Object[0];
		Class<?>[] callTypes = types != null ? types : new Class<?>[0];
		log.debug("invoke action " + action + " on " + target.getClass().getSimpleName());
		try {
			// getMethod finds only public methods, inherited ones included, whose parameter types
			// equal callTypes exactly; for example, three String types need a method taking
			// (String, String, String).
			Method method = target.getClass().getMethod(action, callTypes);
			method.invoke(target, callArgs);
		} catch (NoSuchMethodException e) {
			log.error("action " + action + " not found in " + target.getClass().getName());
		} catch (IllegalAccessException e) {
			log.error("action " + action + " not accessible: " + e.getMessage());
		} catch (InvocationTargetException e) {
			// The action's own exception comes wrapped, so its cause is what gets logged; apart
			// from the log, the tap has no effect.
			log.error("action " + action + " failed: " + e.getCause());
		}
	}
}
