package app.carousel;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.material.carousel.CarouselLayoutManager;

import k1.x_2;

/**
 * Mode 0 returns null and zero offsets from f, b and c; mode 1 defers to the superclass there but
 * overrides d.
 */
public final class CarouselScroller extends x_2 {
    public final int mode;

    /**
     * The manager argument is not stored; only the mode tells the two constructors apart.
     */
    public CarouselScroller(CarouselLayoutManager manager, Context context) {
        super(context);
        mode = 0;
    }

    public CarouselScroller(Context context) {
        super(context);
        mode = 1;
    }

    @Override
    public PointF f(int position) {
        switch (this.mode) {
            case 0:
                return null;
            default:
                return super.f(position);
        }
    }

    @Override
    public int b(View view, int preference) {
        switch (this.mode) {
            case 0:
                return 0;
            default:
                return super.b(view, preference);
        }
    }

    @Override
    public int c(View view, int preference) {
        switch (this.mode) {
            case 0:
                return 0;
            default:
                return super.c(view, preference);
        }
    }

    @Override
    public float d(DisplayMetrics displayMetrics) {
        switch (this.mode) {
            case 1:
                // At 400 dpi this gives 100 / 400 = 0.25; denser screens get a smaller value.
                return 100.0f / displayMetrics.densityDpi;
            default:
                return super.d(displayMetrics);
        }
    }
}
