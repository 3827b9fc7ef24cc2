/*
 * Smooth scroller for a carousel whose mode is fixed by the constructor called, since the field is
 * final: the one taking a layout manager gives 0, and the context-only one gives 1.
 */
package app.carousel;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.material.carousel.CarouselLayoutManager;

import androidx.recyclerview.widget.LinearSmoothScroller;

/**
 * Mode 0 returns null and zero offsets from the vector and the dx/dy calculations; mode 1 defers
 * to the superclass there but overrides the speed.
 */
public final class CarouselScroller extends LinearSmoothScroller {
    public final int mode;

    public CarouselScroller(CarouselLayoutManager manager, Context context) {
        super(context);
        mode = 0;
    }

    public CarouselScroller(Context context) {
        super(context);
        mode = 1;
    }

    @Override
    public PointF computeScrollVectorForPosition(int position) {
        switch (this.mode) {
            case 0:
                return null;
            default:
                // In mode 1 the superclass asks the attached layout manager for a direction toward
                // position, which needs that manager to provide scroll vectors.
                return super.computeScrollVectorForPosition(position);
        }
    }

    @Override
    public int calculateDxToMakeVisible(View view, int preference) {
        switch (this.mode) {
            case 0:
                return 0;
            default:
                return super.calculateDxToMakeVisible(view, preference);
        }
    }

    @Override
    public int calculateDyToMakeVisible(View view, int preference) {
        switch (this.mode) {
            case 0:
                return 0;
            default:
                return super.calculateDyToMakeVisible(view, preference);
        }
    }

    @Override
    public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        switch (this.mode) {
            case 1:
                // densityDpi is pixels per inch, so this is 100 ms per inch: at 480 dpi a pixel
                // takes about 0.21 ms, and 1000 pixels take about 208 ms.
                return 100.0f / displayMetrics.densityDpi;
            default:
                return super.calculateSpeedPerPixel(displayMetrics);
        }
    }
}
