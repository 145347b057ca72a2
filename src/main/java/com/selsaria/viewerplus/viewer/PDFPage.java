package com.selsaria.viewerplus.viewer;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.io.File;

/**
 * One page of an issue as the reader shows it: the one-page PDF, the low-resolution raster used as
 * a placeholder until the PDF is drawn, the page size and the 1-based page number.
 */
public class PDFPage {

    public final File file;
    public final File thumbFile;
    public final Size size;
    public final int number;
    public final IPage pageData;

    public PDFPage(File file, File thumbFile, Size size, int number, IPage pageData) {
        this.file = file;
        this.thumbFile = thumbFile;
        this.size = size;
        this.number = number;
        this.pageData = pageData;
    }
}
