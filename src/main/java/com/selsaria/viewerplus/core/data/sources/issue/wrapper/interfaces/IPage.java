package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

/**
 * A page of an issue.
 */
public interface IPage {

    Long getId();

    Long getIssueId();

    /**
     * @return the page number, 1-based
     */
    int getPosition();

    /**
     * @return the printed page label, e.g. "IV" or "12"
     */
    String getLabel();

    /**
     * @return true when the page belongs to the free preview of the issue
     */
    boolean isPreview();

    /**
     * @return the page width, in PDF points
     */
    int getWidth();

    /**
     * @return the page height, in PDF points
     */
    int getHeight();
}
