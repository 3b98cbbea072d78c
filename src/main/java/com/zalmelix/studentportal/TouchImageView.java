package com.zalmelix.studentportal;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView whose picture starts fitted to the view, can be pinched to zoom up to MAX_ZOOM
 * times and dragged around while zoomed. The picture never leaves the view's edges.
 */
public class TouchImageView extends AppCompatImageView {

    public static final float MAX_ZOOM = 5f;

    private Matrix mMatrix;
    private ScaleGestureDetector sgdScale;
    // The zoom relative to the fitted picture, 1 when not zoomed.
    private float fZoom = 1f;
    private float fLastX, fLastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        sgdScale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float fNewZoom = Math.max(1f, Math.min(MAX_ZOOM, fZoom * detector.getScaleFactor()));
                float fFactor = fNewZoom / fZoom;
                fZoom = fNewZoom;
                mMatrix.postScale(fFactor, fFactor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                return true;
            }
        });
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor can set a drawable before mMatrix exists.
        if (mMatrix != null) resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        sgdScale.onTouchEvent(event);

        // The drag follows the middle point of the fingers still on the screen.
        int iAction = event.getActionMasked();
        int iSkip = (iAction == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;
        float fX = 0, fY = 0;
        int iCount = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == iSkip) continue;
            fX += event.getX(i);
            fY += event.getY(i);
            iCount++;
        }
        if (iCount > 0) {
            fX /= iCount;
            fY /= iCount;
        }

        if (iAction == MotionEvent.ACTION_MOVE && fZoom > 1f) {
            mMatrix.postTranslate(fX - fLastX, fY - fLastY);
            fixTranslation();
        }
        fLastX = fX;
        fLastY = fY;

        // While zoomed, a parent that scrolls must not take the drag away.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(fZoom > 1f);
        return true;
    }

    /**
     * Fits the whole picture in the view, centred, and forgets any zoom.
     */
    private void resetZoom() {
        fZoom = 1f;
        mMatrix.reset();
        Drawable drawable = getDrawable();
        int iViewW = getWidth(), iViewH = getHeight();
        if (drawable != null && iViewW > 0 && iViewH > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            float fScale = Math.min((float) iViewW / drawable.getIntrinsicWidth(), (float) iViewH / drawable.getIntrinsicHeight());
            mMatrix.setScale(fScale, fScale);
            mMatrix.postTranslate((iViewW - drawable.getIntrinsicWidth() * fScale) / 2f,
                    (iViewH - drawable.getIntrinsicHeight() * fScale) / 2f);
        }
        setImageMatrix(mMatrix);
    }

    /**
     * Keeps the picture centred on an axis where it is smaller than the view, and its edges at or
     * beyond the view's edges where it is larger.
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mMatrix.mapRect(rect);
            mMatrix.postTranslate(getFix(rect.left, rect.right, getWidth()), getFix(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(mMatrix);
    }

    private static float getFix(float fStart, float fEnd, int iSize) {
        if (fEnd - fStart <= iSize) return (iSize - (fEnd - fStart)) / 2f - fStart;
        if (fStart > 0) return -fStart;
        if (fEnd < iSize) return iSize - fEnd;
        return 0;
    }
}
