package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

/**
 * A place of the app content: magazine, issue code and page position.
 */
public interface IViewSpaceElement {

    /**
     * Whether this place lies within the given pattern. A pattern field that is null or "*"
     * matches anything; any other field must be equal (case ignored).
     */
    boolean match(IViewSpaceElement pattern);

    String getMagazineId();

    String getIssueCode();

    String getPagePosition();
}
