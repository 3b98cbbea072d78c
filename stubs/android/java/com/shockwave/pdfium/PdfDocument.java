/*
 * Stand-in for com.shockwave.pdfium.PdfDocument from pdfium-android 1.9.2, because pdfium's native
 * Android libraries can't load in this JVM (see PdfiumCore here). Instead of a native document
 * handle it holds the page sizes PdfiumCore read from the PDF text.
 */
package com.shockwave.pdfium;

import android.graphics.RectF;

public class PdfDocument {

    /** Page sizes in PDF points (1/72 inch), one {width, height} pair per page. */
    final float[][] pageSizesPoints;

    PdfDocument(float[][] pageSizesPoints) {
        this.pageSizesPoints = pageSizesPoints;
    }

    /** Empty document information: this stand-in reads no /Info dictionary. */
    public static class Meta {
        public Meta() {
        }
    }

    /** A table-of-contents entry; this stand-in never makes any (getTableOfContents is empty). */
    public static class Bookmark {
        public Bookmark() {
        }
    }

    /** A link on a page; this stand-in never finds any (getPageLinks is empty). */
    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        public Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }

        public RectF getBounds() {
            return bounds;
        }
    }
}
