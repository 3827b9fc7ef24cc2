package app.carousel;

import android.view.View;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class CarouselKeyline {
    public final int index;
    public CarouselLayoutManager manager;
    public int mode;

    public CarouselKeyline(CarouselLayoutManager layoutManager, int mode) {
        // Index is 0 for mode 1 and 1 for every other mode.
        this(mode == 1 ? 0 : 1);
        this.mode = mode;
        this.manager = layoutManager;
    }

    public final int getScrollOffset() {
        switch (this.mode) {
            case 0:
                return 0;
            default:
                CarouselLayoutManager layoutManager = this.manager;
                // Only a non-zero mode with a right-to-left layout yields the width; every other
                // case gives 0.
                return layoutManager.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? layoutManager.getWidth() : 0;
        }
    }

    public CarouselKeyline(int maxVisibleItems) {
        this.index = maxVisibleItems;
    }
}
