/*
 * Draws carousel keyline debug lines over a RecyclerView whose layout manager is a
 * CarouselLayoutManager. onDrawOver walks items and, for each one, sets the shared paint's stroke
 * width from a Material dimension and its colour from a blend, then draws one line along the top
 * or left edge. A CarouselKeyline built by keyline supplies each line's extent, and its mode
 * decides whether padding is applied at each end. The paint is reused across items and frames, so
 * its colour and width are whatever the last draw set.
 */
package app.carousel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.CarouselLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;


public final class CarouselDebugDecoration extends RecyclerView.ItemDecoration {
    public final Paint paint = new Paint();
    public final List<CarouselItem> items = Collections.unmodifiableList(new ArrayList<>());

    public CarouselDebugDecoration() {
        paint.setStrokeWidth(5.0f);
        paint.setColor(Color.MAGENTA);
    }

    @Override
    public final void onDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        int alpha;
        int red;
        int green;
        int blue;
        // The resource is read in pixels on every draw and replaces the 5-pixel width set in the
        // constructor.
        float dimension = recyclerView.getResources().getDimension(com.google.android.material.R.dimen.m3_carousel_debug_keyline_width);
        paint.setStrokeWidth(dimension);
        Iterator<CarouselItem> it = this.items.iterator();
        while (it.hasNext()) {
            int position = 0;
            CarouselItem next = it.next();
            // Throws NullPointerException for a null entry before anything is drawn for it.
            next.getClass();
            float mask = 0.0f;
            float inverse = 1.0f - mask;
            // With mask 0, inverse is 1, so each channel is MAGENTA's own: alpha 255, red 255,
            // green 0, blue 255; a mask of 1 would give BLUE's channels instead.
            alpha = (int) ((Color.alpha(Color.MAGENTA) * inverse) + (Color.alpha(Color.BLUE) * mask));
            red = (int) ((Color.red(Color.MAGENTA) * inverse) + (Color.red(Color.BLUE) * mask));
            green = (int) ((Color.green(Color.MAGENTA) * inverse) + (Color.green(Color.BLUE) * mask));
            blue = (int) ((inverse * Color.blue(Color.MAGENTA)) + (mask * Color.blue(Color.BLUE)));
            paint.setColor(Color.argb(alpha, red, green, blue));
            // When isHorizontal() holds, a vertical line is drawn at x = 0; otherwise a horizontal line is
            // drawn at y = 0.
            if (((CarouselLayoutManager) recyclerView.getLayoutManager()).isHorizontal()) {
                CarouselKeyline startKeyline = keyline(recyclerView);
                switch (startKeyline.mode) {
                    case 0:
                        break;
                    default:
                        position = startKeyline.manager.getPaddingTop();
                        break;
                }
                // Mode 0 keeps the top at 0, while any other mode starts below the top padding;
                // for example, a padding of 16 gives a top of 16.
                int top = position;
                CarouselKeyline endKeyline = keyline(recyclerView);
                int bottom;
                // Mode 0 ends at the height; other modes subtract the bottom padding from it.
                switch (endKeyline.mode) {
                    case 0:
                        bottom = endKeyline.manager.getHeight();
                        break;
                    default:
                        RecyclerView.LayoutManager layoutManager = endKeyline.manager;
                        // For a height of 400 and a bottom padding of 16 this gives 384, so with a
                        // top padding of 16 the line spans y 16 to 384.
                        bottom = layoutManager.getHeight() - layoutManager.getPaddingBottom();
                        break;
                }
                canvas.drawLine(0.0f, top, 0.0f, bottom, paint);
            } else {
                CarouselKeyline startKeyline = keyline(recyclerView);
                switch (startKeyline.mode) {
                    case 0:
                        // Only mode 0 moves the start past the left padding; other modes begin at
                        // x 0.
                        position = startKeyline.manager.getPaddingLeft();
                        break;
                    default:
                        break;
                }
                int left = position;
                CarouselKeyline endKeyline = keyline(recyclerView);
                // Mode 0 ends at the width minus the right padding; other modes end at the width.
                switch (endKeyline.mode) {
                    case 0:
                        RecyclerView.LayoutManager layoutManager = endKeyline.manager;
                        position = layoutManager.getWidth() - layoutManager.getPaddingRight();
                        break;
                    default:
                        position = endKeyline.manager.getWidth();
                        break;
                }
                // position now holds the end x, reusing the variable from the start calculation;
                // for example, a width of 1080 with a right padding of 24 in mode 0 ends at 1056.
                canvas.drawLine(left, 0.0f, position, 0.0f, paint);
            }
        }
    }

    /** The orientation helper of the manager: mode 1 when horizontal, 0 when vertical. */
    private static CarouselKeyline keyline(RecyclerView recyclerView) {
        CarouselLayoutManager manager = (CarouselLayoutManager) recyclerView.getLayoutManager();
        return new CarouselKeyline(manager, manager.getOrientation() == RecyclerView.HORIZONTAL ? 1 : 0);
    }
}
