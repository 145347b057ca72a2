package com.selsaria.viewerplus.application.newsstand;

/**
 * One tab of the saved-pages screens: a tag identifying its content (the key of the saved-items
 * map) and the label shown.
 */
public class VPTab {

	protected String tag;
	protected String label;

	public VPTab(String tag, String label) {
		this.tag = tag;
		this.label = label;
	}

	public String getTag() {
		return tag;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}
}
