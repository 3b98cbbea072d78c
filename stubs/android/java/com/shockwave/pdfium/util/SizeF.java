/*
 * Stand-in for com.shockwave.pdfium.util.SizeF from pdfium-android 1.9.2, because pdfium's native
 * Android libraries can't load in this JVM (see PdfiumCore here). A float width and height.
 */
package com.shockwave.pdfium.util;

public class SizeF {
    private final float width;
    private final float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SizeF
                && Float.compare(((SizeF) o).width, width) == 0
                && Float.compare(((SizeF) o).height, height) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(width) + Float.floatToIntBits(height);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
