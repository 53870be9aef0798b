/*
 * Each draw fits the shapes inside the view, inset by half the thicker stroke. It paints either a
 * fixed arc for progress or, while spinning, a moving arc plus the text. Spinning drives itself:
 * each onDraw advances the angle and schedules the next frame, and clearing the flag ends the loop
 * because no further frame is posted.
 */
package com.fenvozo.messenger.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

// A round progress: filled circle, rim, and a bar of `progress` degrees from the top; while
// spinning, a bar of barLength degrees turns and the text shows in the middle.
public class ProgressWheel extends View {
    private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF bounds = new RectF();
    private int barLength = 60;
    private int progress;
    private int spinAngle;
    private boolean spinning;
    private String text = "";

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(Color.parseColor("#0094FF"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Bar length, bar width and the circle and rim colors do not invalidate, so they show only
     * from the next draw.
     */
    public void setBarLength(int barLength) {
        this.barLength = barLength;
    }

    public void setBarWidth(int barWidth) {
        barPaint.setStrokeWidth(barWidth);
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
    }

    public void setRimColor(int color) {
        rimPaint.setColor(color);
    }

    public void setRimWidth(int rimWidth) {
        rimPaint.setStrokeWidth(rimWidth);
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    /**
     * Resetting progress to 0 means the wheel shows no arc after a spin ends, until setProgress is
     * called again.
     */
    public void stopSpinning() {
        spinning = false;
        progress = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Strokes are centered on the oval's edge, so insetting by half the thicker width keeps
        // them inside the view. A 10 px bar and a 4 px rim give an inset of 5.
        float pad = Math.max(barPaint.getStrokeWidth(), rimPaint.getStrokeWidth()) / 2;
        bounds.set(pad, pad, getWidth() - pad, getHeight() - pad);
        canvas.drawOval(bounds, circlePaint);
        canvas.drawOval(bounds, rimPaint);
        if (spinning) {
            canvas.drawArc(bounds, spinAngle, barLength, false, barPaint);
            // ascent is negative, so this baseline centers the text vertically: height 100, ascent
            // -13 and descent 3 give 55.
            canvas.drawText(text, getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
            spinAngle = (spinAngle + 10) % 360;
            // At 10 degrees every 20 ms, a turn takes 36 frames, so at least about 0.72 seconds.
            postInvalidateDelayed(20);
        } else {
            // Canvas angles start at three o'clock and run clockwise, so -90 starts the arc at the
            // top; progress is the sweep in degrees.
            canvas.drawArc(bounds, -90, progress, false, barPaint);
        }
    }
}
