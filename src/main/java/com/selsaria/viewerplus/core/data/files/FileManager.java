/*
 * Maps each application file to a path under the app's private files or cache directory, with one
 * subdirectory per issue under issues/. Most path getters only build File objects. A few create
 * missing directories through mkdirs, some only when asked, so callers create other parents
 * themselves. Issue state is kept as empty flag files in the issue directory, and deleting that
 * directory also clears it. unzip extracts archives and refuses entries that would land outside
 * the target.
 */
package com.selsaria.viewerplus.core.data.files;

import android.content.Context;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.DeviceType;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Layout of the application files.
 * <pre>
 * files/                       downloaded archives ({code}_*.zip, .ticket)
 * files/configuration/         configuration descriptors
 * files/resources/             configuration resources
 * files/catalogs/{appId}.db    catalog database
 * files/tags.db                tags database
 * files/issues/{id}/           one issue: databases/ (issue.db, index.json, terms), pdf/, rasters/{size}/,
 *                              articles/, extras/, tools/, and the .canread and .downloaded flags
 * files/screencaptures/{id}/   screen captures of one issue (kept when the issue is deleted)
 * cache/                       covers, ads.json and banner images, conf.tar, logs
 * </pre>
 */
public class FileManager implements IFileManager {

    private static final Logger log = LoggerFactory.getLogger(FileManager.class);

    private static final String CONFIGURATION_DIR = "configuration";
    private static final String RESOURCES_DIR = "resources";
    private static final String CATALOGS_DIR = "catalogs";
    private static final String ISSUES_DIR = "issues";
    private static final String SCREENCAPTURES_DIR = "screencaptures";

    private static final String DATABASES_DIR = "databases";
    private static final String PDF_DIR = "pdf";
    private static final String RASTERS_DIR = "rasters";
    private static final String ARTICLES_DIR = "articles";
    private static final String EXTRAS_DIR = "extras";
    private static final String TOOLS_DIR = "tools";

    private static final String TAGS_DATABASE = "tags.db";
    private static final String ISSUE_DATABASE = "issue.db";
    private static final String BANNER_DESCRIPTOR = "ads.json";

    private static final String CAN_READ_FLAG = ".canread";
    private static final String DOWNLOADED_FLAG = ".downloaded";

    private static final int BUFFER_SIZE = 8192;

    private final Context mContext;

    public FileManager(Context context) {
        // Prefers the application context, so the stored context lives as long as the process
        // rather than one component.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Deletes the file, or the directory with everything in it.
     *
     * @return true when nothing is left
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        // Children go first because File.delete fails on a non-empty directory. Their results are
        // ignored, and only the final check decides.
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // Also true when the path never existed. If any child survived, the directory delete fails
        // and the directory still exists, so the result is false.
        return fileOrDirectory.delete() || !fileOrDirectory.exists();
    }

    private static File mkdirs(File dir) {
        // Checking exists() first keeps an existing directory from counting as a failure, since
        // mkdirs returns false for it. A real failure is only logged, and the directory is
        // returned anyway.
        if (!dir.exists() && !dir.mkdirs()) {
            log.warn("cannot create directory " + dir);
        }
        return dir;
    }

    private File getIssueDir(Object issueId) {
        // String.valueOf lets this take Long ids and the Object ids of getIssuePdfPage alike; a
        // null id yields a directory named null.
        return new File(new File(getBaseFileDir(), ISSUES_DIR), String.valueOf(issueId));
    }

    @Override
    public File getBaseFileDir() {
        return mContext.getFilesDir();
    }

    @Override
    public File getCacheDir() {
        return mContext.getCacheDir();
    }

    @Override
    public File getConfigurationDir() {
        return mkdirs(new File(getBaseFileDir(), CONFIGURATION_DIR));
    }

    @Override
    public File getResourcesDir() {
        return mkdirs(new File(getBaseFileDir(), RESOURCES_DIR));
    }

    @Override
    public File getCatalogDescriptorDatabase(String appId) {
        // Creates the catalogs directory but not the database file; appId "main" gives
        // files/catalogs/main.db.
        return new File(mkdirs(new File(getBaseFileDir(), CATALOGS_DIR)), appId + ".db");
    }

    @Override
    public File getTagsDescriptorDatabase() {
        return new File(getBaseFileDir(), TAGS_DATABASE);
    }

    @Override
    public File getBannerDescriptorFile(boolean createParentDir) {
        if (createParentDir) {
            mkdirs(getCacheDir());
        }
        return new File(getCacheDir(), BANNER_DESCRIPTOR);
    }

    /**
     * One file per set, banner, orientation and device type, e.g. "ads.spring_logo_portrait_tablet".
     */
    @Override
    public File getBannerFile(String bannerSetName, IBanner banner, BannerOrientation orientation, DeviceType deviceType) {
        return new File(getCacheDir(), "ads." + bannerSetName + "_" + banner.getFileName() + "_" + orientation.getName() + "_" + deviceType.getSuffix());
    }

    @Override
    public File getIssueDescriptorDatabase(Long issueId) {
        return new File(getIssueDatabasesDir(issueId), ISSUE_DATABASE);
    }

    @Override
    public File getIssueDatabasesDir(Long issueId) {
        return new File(getIssueDir(issueId), DATABASES_DIR);
    }

    @Override
    public File getIssuePdfDir(Long issueId) {
        return new File(getIssueDir(issueId), PDF_DIR);
    }

    @Override
    public File getIssuePdfPage(Object issueId, int pagePosition, boolean createParentDir) {
        File pdfDir = new File(getIssueDir(issueId), PDF_DIR);
        if (createParentDir) {
            mkdirs(pdfDir);
        }
        // Page 7 becomes pdf/0007.pdf. Up to 9999 pages, name order matches page order.
        return new File(pdfDir, getPaddedPageString(pagePosition) + ".pdf");
    }

    @Override
    public File getIssuePageRaster(Long issueId, String rasterSize, int pagePosition) {
        // Same scheme with .jpg: size "large", page 12 gives rasters/large/0012.jpg; nothing is
        // created.
        return new File(getIssueRastersDir(issueId, rasterSize), getPaddedPageString(pagePosition) + ".jpg");
    }

    @Override
    public File getIssueRastersDir(Long issueId, String rasterSize) {
        return new File(new File(getIssueDir(issueId), RASTERS_DIR), rasterSize);
    }

    @Override
    public File getIssueExtrasDir(Long issueId) {
        return new File(getIssueDir(issueId), EXTRAS_DIR);
    }

    @Override
    public File getIssueArticlesDir(Long issueId) {
        return new File(getIssueDir(issueId), ARTICLES_DIR);
    }

    /**
     * The article text as downloaded. It is kept apart from "{articleId}.html" in the same
     * directory, which the rich-text view writes from it.
     */
    @Override
    public File getIssueArticleFile(Long issueId, Long articleId) {
        return new File(getIssueArticlesDir(issueId), "article_" + articleId + ".html");
    }

    @Override
    public File getIssueToolsDir(Long issueId) {
        return new File(getIssueDir(issueId), TOOLS_DIR);
    }

    @Override
    public File getIssueToolsFile(Long issueId, String relativePath) {
        return new File(getIssueToolsDir(issueId), relativePath);
    }

    /**
     * Created when missing, so captures can be written at once.
     */
    @Override
    public File getScreencapturesDir(Long issueId) {
        return mkdirs(new File(new File(getBaseFileDir(), SCREENCAPTURES_DIR), String.valueOf(issueId)));
    }

    @Override
    public String getPaddedPageString(int pagePosition) {
        // Locale.US keeps ASCII digits whatever the device locale. Four digits is a minimum, not a
        // limit: 12345 stays 12345 and -3 gives -003.
        return String.format(Locale.US, "%04d", pagePosition);
    }

    @Override
    public boolean unzip(File zipFile, File destinationDir, boolean deleteZip) {
        boolean success = true;
        mkdirs(destinationDir);
        ZipInputStream zis = null;
        try {
            // The canonical form resolves ".." and links. The trailing separator stops a sibling
            // such as dest2 from passing the prefix test for dest.
            String destinationPath = destinationDir.getCanonicalPath() + File.separator;
            zis = new ZipInputStream(new FileInputStream(zipFile));
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(destinationDir, entry.getName());
                // entries must stay inside the destination directory
                if (!out.getCanonicalPath().startsWith(destinationPath)) {
                    // A rejected entry such as ../x makes the whole result false, but extraction
                    // goes on with the next entry.
                    log.warn("skipping zip entry outside destination: " + entry.getName());
                    success = false;
                    continue;
                }
                if (entry.isDirectory()) {
                    mkdirs(out);
                } else {
                    // Parents are made per file because an archive need not list directory entries
                    // before the files inside them.
                    mkdirs(out.getParentFile());
                    OutputStream os = new FileOutputStream(out);
                    try {
                        int count;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // this loop copies one entry.
                        while ((count = zis.read(buffer)) != -1) {
                            os.write(buffer, 0, count);
                        }
                    } finally {
                        // Closed in finally so a failed write does not leave the stream open; the
                        // IOException still reaches the outer catch.
                        os.close();
                    }
                }
                zis.closeEntry();
            }
        } catch (IOException e) {
            // An I/O error stops at the current entry, and entries already written stay on disk.
            log.error("unzip of " + zipFile + " into " + destinationDir + " failed", e);
            success = false;
        } finally {
            VPUtilities.closeQuietly(zis);
        }
        // Runs whether or not extraction succeeded, so with deleteZip the archive is gone even
        // when false is returned; the delete result is ignored.
        if (deleteZip && zipFile.exists()) {
            zipFile.delete();
        }
        log.debug("unzip %s -> %s: %s", zipFile, destinationDir, success);
        return success;
    }

    @Override
    public void deleteIssue(Long issueId) {
        log.debug("deleting issue " + issueId);
        // The flags live in this directory, so afterwards isIssueDownloaded and isIssueReadable
        // both give false.
        deleteRecursive(getIssueDir(issueId));
    }

    @Override
    public boolean isIssueDownloaded(Long issueId) {
        // Only the flag's presence is checked, not the issue files.
        return new File(getIssueDir(issueId), DOWNLOADED_FLAG).exists();
    }

    @Override
    public boolean isIssueReadable(Long issueId) {
        return new File(getIssueDir(issueId), CAN_READ_FLAG).exists();
    }

    @Override
    public void setCanReadFlag(Long issueId) {
        createFlag(issueId, CAN_READ_FLAG);
    }

    @Override
    public void resetCanReadFlag(Long issueId) {
        // A missing flag is a no-op, and the delete result is ignored.
        new File(getIssueDir(issueId), CAN_READ_FLAG).delete();
    }

    @Override
    public void setDownloadedFlag(Long issueId) {
        createFlag(issueId, DOWNLOADED_FLAG);
    }

    private void createFlag(Long issueId, String flag) {
        // The issue directory is created first so a flag can be set before any issue file exists.
        File flagFile = new File(mkdirs(getIssueDir(issueId)), flag);
        try {
            // createNewFile returns false when the flag already exists, which leaves it set; only
            // an I/O error is logged.
            flagFile.createNewFile();
        } catch (IOException e) {
            log.error("cannot create " + flagFile, e);
        }
    }
}
