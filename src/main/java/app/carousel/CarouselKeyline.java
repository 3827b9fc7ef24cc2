package app.carousel;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class CarouselKeyline {
    public final int orientation;
    public CarouselLayoutManager manager;
    public int mode;

    public CarouselKeyline(CarouselLayoutManager layoutManager, int mode) {
        // Mode 1 is the horizontal helper; every other mode is vertical.
        this(mode == 1 ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL);
        this.mode = mode;
        this.manager = layoutManager;
    }

    public final int getParentStart() {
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

    public CarouselKeyline(int orientation) {
        this.orientation = orientation;
    }
}
