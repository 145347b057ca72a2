package com.selsaria.viewerplus.core.utils;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a list of files into one zip archive, each stored under its own file name. Paths that do
 * not exist (e.g. log rotations not yet written) are skipped.
 */
public class ZipBuilder {

    private static final Logger log = LoggerFactory.getLogger(ZipBuilder.class);

    private static final int BUFFER_SIZE = 8192;

    private final String[] mFiles;
    private final String mZipFile;

    public ZipBuilder(String[] files, String zipFile) {
        mFiles = files;
        mZipFile = zipFile;
    }

    /**
     * Writes the archive, replacing any previous one. Returns false when it cannot be written.
     */
    public boolean zip() {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(mZipFile));
            byte[] buffer = new byte[BUFFER_SIZE];
            for (String path : mFiles) {
                File file = new File(path);
                if (!file.isFile()) {
                    log.debug("zip: skipping missing file " + path);
                    continue;
                }
                InputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
                try {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    out.closeEntry();
                } finally {
                    in.close();
                }
            }
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            log.error("cannot write zip " + mZipFile, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
