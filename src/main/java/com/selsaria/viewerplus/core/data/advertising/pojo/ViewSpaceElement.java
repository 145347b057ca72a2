/*
 * Describes one place of app content by magazine id, issue code and page position. Jackson binds
 * it from a descriptor pattern, and the three-argument constructor builds the place the app is
 * currently at. match tests such a place against a pattern field by field, where a null or "*"
 * field in the pattern acts as a wildcard.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpaceElement;

/**
 * A place of the app content, as the descriptor names it ({"magazineId", "issueCode",
 * "pagePosition"}) or as the app reports where it is.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViewSpaceElement implements IViewSpaceElement {

    /**
     * Checked only on the pattern side; a "*" in this element's own fields is compared as plain
     * text.
     */
    private static final String ANY = "*";

    private String magazineId;
    private String issueCode;
    private String pagePosition;

    /**
     * No-argument constructor, which Jackson needs to bind the descriptor.
     */
    public ViewSpaceElement() {
    }

    public ViewSpaceElement(String magazineId, String issueCode, String pagePosition) {
        this.magazineId = magazineId;
        this.issueCode = issueCode;
        this.pagePosition = pagePosition;
    }

    @Override
    public boolean match(IViewSpaceElement pattern) {
        if (pattern == null) return false;
        return fieldMatch(pattern.getMagazineId(), magazineId)
                && fieldMatch(pattern.getIssueCode(), issueCode)
                && fieldMatch(pattern.getPagePosition(), pagePosition);
    }

    private static boolean fieldMatch(String pattern, String value) {
        // A null or "*" pattern accepts any value, even null; otherwise the value must be non-null
        // and equal ignoring case, so "a07" matches "A07".
        if (pattern == null || pattern.equals(ANY)) return true;
        return value != null && pattern.equalsIgnoreCase(value);
    }

    @Override
    public String getMagazineId() {
        return magazineId;
    }

    public void setMagazineId(String magazineId) {
        this.magazineId = magazineId;
    }

    @Override
    public String getIssueCode() {
        return issueCode;
    }

    public void setIssueCode(String issueCode) {
        this.issueCode = issueCode;
    }

    @Override
    public String getPagePosition() {
        return pagePosition;
    }

    public void setPagePosition(String pagePosition) {
        this.pagePosition = pagePosition;
    }

    @Override
    public String toString() {
        // Null fields print as "null", e.g. 12/null/3.
        return magazineId + "/" + issueCode + "/" + pagePosition;
    }
}
