/*
 * Stand-in for com.shockwave.pdfium.PdfiumCore from pdfium-android 1.9.2 (com.github.mhiew), because
 * that library renders through native Android libraries (libjniPdfium, libmodpdfium) that can't
 * load in this JVM. It keeps the public signatures that com.github.barteksc.pdfviewer.PDFView
 * (android-pdf-viewer 3.2.0-beta.3) was compiled against, and does the little PDFView needs:
 * it reads the page count and each page's /MediaBox from the PDF text, reports page sizes in
 * pixels at the display's dpi (points * dpi / 72), and "renders" every page as a blank white page.
 * Text, images, links, bookmarks and metadata are not read.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfiumCore {

    /** US Letter, used when a file names no /MediaBox at all. */
    private static final float[] LETTER = {612f, 792f};

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z0-9])");
    private static final String NUM = "([-+]?(?:\\d+\\.?\\d*|\\.\\d+))";
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*" + NUM + "\\s+" + NUM + "\\s+" + NUM + "\\s+" + NUM + "\\s*\\]");

    private final int mCurrentDpi;

    public PdfiumCore(Context ctx) {
        mCurrentDpi = ctx.getResources().getDisplayMetrics().densityDpi;
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        if (fd == null) {
            throw new IOException("No file descriptor");
        }
        return new PdfDocument(parse(readAll(fd)));
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        if (data == null) {
            throw new IOException("No data");
        }
        return new PdfDocument(parse(data));
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pageSizesPoints.length;
    }

    /** Nothing to load: returns a handle-like number (the page index + 1). */
    public long openPage(PdfDocument doc, int pageIndex) {
        return pageIndex + 1L;
    }

    /** The page size in pixels at the display's dpi: points * dpi / 72. */
    public Size getPageSize(PdfDocument doc, int index) {
        float[] p = points(doc, index);
        return new Size((int) (p[0] * mCurrentDpi / 72f), (int) (p[1] * mCurrentDpi / 72f));
    }

    /** Draws a blank page: the whole bitmap is filled white. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY,
                                 boolean renderAnnot) {
        bitmap.eraseColor(Color.WHITE);
    }

    /**
     * A no-op. The real one also closes the descriptor the document came from, but under
     * Robolectric on Java 17 closing a ParcelFileDescriptor needs "--add-opens java.base/java.io"
     * (its FileDescriptor interceptor reflects on FileDescriptor.fd) and would throw from
     * PDFView.recycle(), so the descriptor is left to its owner and the garbage collector.
     */
    public void closeDocument(PdfDocument doc) {
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        return new PdfDocument.Meta();
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        return new ArrayList<>();
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        return new ArrayList<>();
    }

    /**
     * Maps a rectangle in page space (points, origin bottom-left) onto the device rectangle the
     * page is drawn in (origin top-left). The rotate argument is ignored.
     */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY,
                                 int sizeX, int sizeY, int rotate, RectF coords) {
        float[] p = points(doc, pageIndex);
        return new RectF(startX + coords.left * sizeX / p[0], startY + (p[1] - coords.top) * sizeY / p[1],
                startX + coords.right * sizeX / p[0], startY + (p[1] - coords.bottom) * sizeY / p[1]);
    }

    private static float[] points(PdfDocument doc, int index) {
        if (index < 0 || index >= doc.pageSizesPoints.length) {
            throw new IndexOutOfBoundsException("Page " + index + " of " + doc.pageSizesPoints.length);
        }
        return doc.pageSizesPoints[index];
    }

    /** Reads the whole file without moving or closing the descriptor. */
    private static byte[] readAll(ParcelFileDescriptor fd) throws IOException {
        // Not closed: closing the stream would close the descriptor, which the caller still owns.
        FileChannel channel = new FileInputStream(fd.getFileDescriptor()).getChannel();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
        long position = 0;
        int n;
        while ((n = channel.read(buffer, position)) > 0) {
            out.write(buffer.array(), 0, n);
            position += n;
            buffer.clear();
        }
        return out.toByteArray();
    }

    /** Page sizes in points, one per page; IOException when the data is not a PDF with pages. */
    private static float[][] parse(byte[] data) throws IOException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int header = text.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            throw new IOException("File not in PDF format or corrupted.");
        }

        float[] firstBox = null;
        Matcher box = MEDIA_BOX.matcher(text);
        if (box.find()) {
            firstBox = boxSize(box);
        }
        float[] fallback = firstBox != null ? firstBox : LETTER;

        List<float[]> pages = new ArrayList<>();
        Matcher page = PAGE.matcher(text);
        while (page.find()) {
            // The page's own dictionary: from its "obj" to its "endobj".
            int start = text.lastIndexOf(" obj", page.start());
            int end = text.indexOf("endobj", page.end());
            String object = text.substring(start < 0 ? page.start() : start,
                    end < 0 ? text.length() : end);
            float[] size = fallback;
            Matcher own = MEDIA_BOX.matcher(object);
            if (own.find()) {
                size = boxSize(own);
            }
            pages.add(size);
        }

        if (pages.isEmpty()) {
            throw new IOException("File not in PDF format or corrupted.");
        }
        return pages.toArray(new float[0][]);
    }

    private static float[] boxSize(Matcher box) {
        float x0 = Float.parseFloat(box.group(1));
        float y0 = Float.parseFloat(box.group(2));
        float x1 = Float.parseFloat(box.group(3));
        float y1 = Float.parseFloat(box.group(4));
        return new float[]{Math.abs(x1 - x0), Math.abs(y1 - y0)};
    }
}
