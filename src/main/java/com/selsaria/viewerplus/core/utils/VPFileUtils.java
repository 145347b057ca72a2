package com.selsaria.viewerplus.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File system helpers.
 */
public class VPFileUtils {

    /**
     * Moves everything inside sourceDir into destDir, replacing files of the same name and merging
     * sub-directories, then removes sourceDir. destDir is created when missing. A missing sourceDir
     * moves nothing.
     */
    public static void moveFromDirToDir(File sourceDir, File destDir) throws IOException {
        File[] children = sourceDir.listFiles();
        if (children == null) {
            return;
        }
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw new IOException("cannot create " + destDir);
        }
        for (File child : children) {
            File target = new File(destDir, child.getName());
            if (child.isDirectory()) {
                moveFromDirToDir(child, target);
            } else {
                if (target.exists() && !target.delete()) {
                    throw new IOException("cannot replace " + target);
                }
                // rename fails across file systems, so fall back to copy and delete
                if (!child.renameTo(target)) {
                    copyFile(child, target);
                    if (!child.delete()) {
                        throw new IOException("cannot delete " + child);
                    }
                }
            }
        }
        sourceDir.delete();
    }

    private static void copyFile(File source, File dest) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
