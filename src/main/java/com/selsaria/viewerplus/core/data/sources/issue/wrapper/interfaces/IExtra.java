package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

/**
 * A multimedia extra placed on a page of an issue (video, audio, gallery, link, ...).
 */
public interface IExtra {

    Long getPageId();

    /**
     * @return e.g. "video", "audio", "fileAttachment", "digitest", "html", "gallery", "pageLink"
     */
    String getExtraType();

    String getTitle();

    /**
     * @return what the extra opens: a web URL or, when embedded, a path relative to
     *         FileManager.getIssueExtrasDir(issueId); for "pageLink" the 1-based target page
     */
    String getUrl();

    /**
     * @return true when the extra's files come in the issue extras zip
     */
    boolean isEmbedded();

    /**
     * @return true when the extra is only for restricted users
     */
    boolean isRestricted();

    /**
     * @return left edge of the tap area, as a fraction (0..1) of the page width
     */
    float getX();

    /**
     * @return top edge of the tap area, as a fraction (0..1) of the page height
     */
    float getY();

    /**
     * @return width of the tap area, as a fraction of the page width
     */
    float getWidth();

    /**
     * @return height of the tap area, as a fraction of the page height
     */
    float getHeight();
}
