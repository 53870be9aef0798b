/*
 * addView stores design coordinates in ScaleParams. Each onMeasure picks one factor, rewrites
 * those params and the registered text sizes in pixels, then measures itself at the scaled grid
 * size, which keeps its aspect ratio.
 */
package com.fenvozo.stovesdkcore.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Places children on a scaleWidth x scaleHeight design grid and scales them to the size it gets.
 */
public class ScalableLayout extends FrameLayout {
    private final float scaleWidth, scaleHeight;
    /**
     * Strong references keyed by view; sizes are in design units.
     */
    private final Map<TextView, Float> textSizes = new HashMap<>();

    public ScalableLayout(Context context, float scaleWidth, float scaleHeight) {
        super(context);
        this.scaleWidth = scaleWidth;
        this.scaleHeight = scaleHeight;
    }

    public void addView(View child, float left, float top, float width, float height) {
        addView(child, new ScaleParams(left, top, width, height));
    }

    public void setScale_TextSize(TextView view, float size) {
        textSizes.put(view, size);
        // Triggers a measure pass so the new size applies now.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With a bounded width, width is fitted first: a 720x1280 grid and a width of 360 give
        // factor 0.5.
        float factor = 1f;
        if (widthMode != MeasureSpec.UNSPECIFIED) {
            factor = MeasureSpec.getSize(widthMeasureSpec) / scaleWidth;
        }
        // Height wins if width is unbounded or the scaled height overflows: 1280*0.5=640 > 500 px
        // gives 500/1280 ≈ 0.39, and the width becomes round(281.25)=281.
        if (heightMode != MeasureSpec.UNSPECIFIED
                && (widthMode == MeasureSpec.UNSPECIFIED || scaleHeight * factor > height)) {
            factor = height / scaleHeight;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children with other params keep their own sizes.
            if (child.getLayoutParams() instanceof ScaleParams) {
                ScaleParams lp = (ScaleParams) child.getLayoutParams();
                // Each value rounds on its own, so neighbours can end up a pixel apart.
                lp.leftMargin = Math.round(lp.left * factor);
                lp.topMargin = Math.round(lp.top * factor);
                lp.width = Math.round(lp.scaledWidth * factor);
                lp.height = Math.round(lp.scaledHeight * factor);
            }
        }
        for (Map.Entry<TextView, Float> entry : textSizes.entrySet()) {
            // Pixel unit, so 40 at factor 0.5 is 20 px on any density.
            entry.getKey().setTextSize(TypedValue.COMPLEX_UNIT_PX, entry.getValue() * factor);
        }
        // EXACTLY specs make FrameLayout measure children with the params just set.
        super.onMeasure(MeasureSpec.makeMeasureSpec(Math.round(scaleWidth * factor), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(scaleHeight * factor), MeasureSpec.EXACTLY));
    }

    private static class ScaleParams extends FrameLayout.LayoutParams {
        final float left, top, scaledWidth, scaledHeight;

        ScaleParams(float left, float top, float width, float height) {
            // The zero sizes last only until onMeasure replaces them.
            super(0, 0);
            this.left = left;
            this.top = top;
            this.scaledWidth = width;
            this.scaledHeight = height;
        }
    }
}
