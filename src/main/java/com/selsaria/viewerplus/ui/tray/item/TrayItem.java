package com.selsaria.viewerplus.ui.tray.item;

import com.selsaria.viewerplus.core.data.catalog.interfaces.ISectionItem;

/**
 * One entry of the tray, read from the "tray.sections" configuration: icon, label, the name of
 * the activity method to call with its arguments, and the view class that draws it.
 */
public class TrayItem implements ISectionItem {

	private final int icon;
	private final String label;
	private final String action;
	private final Class<?> itemClass;
	private final Object[] args;
	private final Class<?>[] types;
	private final boolean allowSelection;
	private String identifier;

	public TrayItem(int icon, String label, String action, Class<?> itemClass, Object[] args, Class<?>[] types,
			boolean allowSelection) {
		this.icon = icon;
		this.label = label;
		this.action = action;
		this.itemClass = itemClass;
		this.args = args;
		this.types = types;
		this.allowSelection = allowSelection;
	}

	@Override
	public int getIcon() {
		return icon;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getAction() {
		return action;
	}

	@Override
	public Object[] getArgs() {
		return args;
	}

	@Override
	public Class<?>[] getTypes() {
		return types;
	}

	/**
	 * View class instantiated by the tray for this item; it needs a (Context) constructor.
	 */
	public Class<?> getItemClass() {
		return itemClass;
	}

	/**
	 * Whether tapping the item makes it the selected tray entry.
	 */
	public boolean allowSelection() {
		return allowSelection;
	}

	/**
	 * Name used to track the item; may be null.
	 */
	public String getIdentifier() {
		return identifier;
	}

	public void setIdenfitifier(String identifier) {
		this.identifier = identifier;
	}
}
