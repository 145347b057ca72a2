package com.selsaria.viewerplus.core.data.files;

import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.DeviceType;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;

import java.io.File;

/**
 * Where the application keeps its files: downloads and databases under the files dir, temporary
 * and rebuildable data under the cache dir, and one directory per issue.
 */
public interface IFileManager {

    File getBaseFileDir();

    File getCacheDir();

    File getConfigurationDir();

    File getResourcesDir();

    File getCatalogDescriptorDatabase(String appId);

    File getTagsDescriptorDatabase();

    /**
     * @param createParentDir true to create the parent directory if it is missing
     */
    File getBannerDescriptorFile(boolean createParentDir);

    File getBannerFile(String bannerSetName, IBanner banner, BannerOrientation orientation, DeviceType deviceType);

    File getIssueDescriptorDatabase(Long issueId);

    File getIssueDatabasesDir(Long issueId);

    File getIssuePdfDir(Long issueId);

    /**
     * The file of one page of the issue. The flag does not change the path.
     *
     * @param issueId the issue id, as a Long or as anything whose toString() is the id
     * @param createParentDir true to create the page directory if it is missing (before a download)
     */
    File getIssuePdfPage(Object issueId, int pagePosition, boolean createParentDir);

    File getIssuePageRaster(Long issueId, String rasterSize, int pagePosition);

    File getIssueRastersDir(Long issueId, String rasterSize);

    File getIssueExtrasDir(Long issueId);

    File getIssueArticlesDir(Long issueId);

    File getIssueArticleFile(Long issueId, Long articleId);

    File getIssueToolsDir(Long issueId);

    File getIssueToolsFile(Long issueId, String relativePath);

    File getScreencapturesDir(Long issueId);

    /**
     * The page position as used in page file names and page routes, e.g. 7 gives "0007".
     */
    String getPaddedPageString(int pagePosition);

    /**
     * Extracts the archive into the directory, creating it when needed.
     *
     * @param deleteZip true to delete the archive afterwards
     * @return true when every entry was extracted
     */
    boolean unzip(File zipFile, File destinationDir, boolean deleteZip);

    /**
     * Deletes all the files of the issue, flags included.
     */
    void deleteIssue(Long issueId);

    boolean isIssueDownloaded(Long issueId);

    boolean isIssueReadable(Long issueId);

    void setCanReadFlag(Long issueId);

    void resetCanReadFlag(Long issueId);

    void setDownloadedFlag(Long issueId);
}
