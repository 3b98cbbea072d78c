package com.zalmelix.studentportal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that shows its picture clipped to a circle, with a border drawn around it. Glide
 * loads into it like any ImageView.
 */
public class CircularImageView extends AppCompatImageView {

    private final Path pClip = new Path();
    private final Paint pBorder = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.CENTER_CROP);
        pBorder.setStyle(Paint.Style.STROKE);
        pBorder.setColor(Color.WHITE);
        pBorder.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setBorderColor(int iColor) {
        pBorder.setColor(iColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float fCx = getWidth() / 2f;
        float fCy = getHeight() / 2f;
        float fRadius = Math.min(fCx, fCy);

        pClip.reset();
        pClip.addCircle(fCx, fCy, fRadius, Path.Direction.CW);

        canvas.save();
        canvas.clipPath(pClip);
        super.onDraw(canvas);
        canvas.restore();

        // The stroke is centred on its path, so it is drawn half its width inside the edge.
        canvas.drawCircle(fCx, fCy, fRadius - pBorder.getStrokeWidth() / 2, pBorder);
    }
}
