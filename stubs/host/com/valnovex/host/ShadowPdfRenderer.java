/*
 * Reads the descriptor's bytes once and closes it; the page count and page size come from regex
 * scans of the raw text, with the first MediaBox (else 612 by 792) sizing every page.
 */
package com.valnovex.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Android's PDF renderer, whose native side does not run under Robolectric (it is
 * registered for every run in robolectric.properties). It reads the page count and page size from
 * the PDF's objects and hands the drawing of a page on to PDFBox.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![s\\w])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*[-\\d.]+\\s+[-\\d.]+\\s+([\\d.]+)\\s+([\\d.]+)");

    @RealObject
    private PdfRenderer renderer;

    private String pdf;

    private byte[] bytes;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        input.close();
        bytes = out.toByteArray();
        pdf = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF")) {
            throw new IOException("not a PDF file");
        }
    }

    @Implementation
    protected int getPageCount() {
        Matcher m = PAGE.matcher(pdf);
        int count = 0;
        while (m.find()) {
            count++;
        }
        return count;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Android also throws IllegalStateException while another page is open or after the
        // renderer is closed; this stub checks only the index.
        if (index < 0 || index >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        Matcher m = MEDIA_BOX.matcher(pdf);
        boolean found = m.find();
        int width = found ? (int) Float.parseFloat(m.group(1)) : 612;
        int height = found ? (int) Float.parseFloat(m.group(2)) : 792;
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
        ReflectionHelpers.setField(page, "mWidth", width);
        ReflectionHelpers.setField(page, "mHeight", height);
        return page;
    }

    @Implementation
    protected void close() {
        pdf = null;
    }

    /** The page of the stand-in: its size comes from the MediaBox; PDFBox draws it. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            ReflectionHelpers.setField(realPage, "mIndex", index);
            this.renderer = Shadow.extract(renderer);
            this.index = index;
        }

        @RealObject
        private PdfRenderer.Page realPage;

        private ShadowPdfRenderer renderer;

        private int index;

        /** Draws the whole page scaled to the bitmap (the app passes no clip and no transform). */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            // renderMode is ignored as well, and unlike Android this stub does not require the
            // bitmap to be ARGB_8888.
            int width = destination.getWidth();
            int height = destination.getHeight();
            BufferedImage page;
            try (PDDocument document = Loader.loadPDF(renderer.bytes)) {
                float scale = width / document.getPage(index).getMediaBox().getWidth();
                page = new PDFRenderer(document).renderImage(index, scale);
            }
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = scaled.createGraphics();
            graphics.drawImage(page, 0, 0, width, height, null);
            graphics.dispose();
            destination.setPixels(scaled.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
        }
    }
}
