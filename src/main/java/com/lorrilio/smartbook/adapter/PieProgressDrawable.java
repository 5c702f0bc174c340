/*
 * Draws a ring and, inside the same oval, a filled wedge that starts at twelve o'clock and sweeps
 * clockwise by the drawable's level, read as a percent. One paint and one colour serve both
 * shapes, and a change of colour or level requests a redraw.
 */
package com.lorrilio.smartbook.adapter;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A pie filled to its level, read as a percent (0-100), inside a ring.
 */
public class PieProgressDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        // Returning true tells Drawable that the appearance changed with the level.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // The stroke is a sixteenth of the width, at least 2 px, so 64 px gives 4. Insetting the
        // oval by a full stroke keeps the ring, which straddles its path, inside the bounds.
        float stroke = Math.max(2f, getBounds().width() / 16f);
        box.set(getBounds());
        box.inset(stroke, stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        canvas.drawOval(box, paint);
        paint.setStyle(Paint.Style.FILL);
        // Levels above 100 clamp to a full circle. Example: level 25 sweeps 360 × 25 / 100 = 90
        // degrees clockwise from -90, the top.
        canvas.drawArc(box, -90, 360f * Math.min(getLevel(), 100) / 100, true, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
