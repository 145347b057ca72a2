package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

/**
 * An article of an issue; its text is the file FileManager.getIssueArticleFile(issueId, id).
 */
public interface IArticle {

    Long getId();

    Long getIssueId();

    String getTitle();

    String getAuthor();

    String getTeaser();
}
