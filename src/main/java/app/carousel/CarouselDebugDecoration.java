package app.carousel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.CarouselLayoutManager;

import e0.a_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import k1.m0_2;
import k1.p0_2;

import yt.xem.cyveto.R;

public final class CarouselDebugDecoration extends m0_2 {
    public final Paint paint = new Paint();
    public final List<CarouselItem> items = Collections.unmodifiableList(new ArrayList());

    public CarouselDebugDecoration() {
        paint.setStrokeWidth(5.0f);
        paint.setColor(-65281);
    }

    @Override
    public final void b(Canvas canvas, RecyclerView recyclerView) {
        int alpha;
        int red;
        int green;
        int blue;
        // Read on every draw, so the stroke width follows the current resources.
        float dimension = recyclerView.getResources().getDimension(R.dimen.m3_carousel_debug_keyline_width);
        Paint paint = this.paint;
        paint.setStrokeWidth(dimension);
        Iterator<CarouselItem> it = this.items.iterator();
        while (it.hasNext()) {
            // Reset per item, so a mode that skips its assignment starts the line at 0.
            int position = 0;
            CarouselItem next = it.next();
            // Throws NullPointerException on a null item before anything is drawn.
            next.getClass();
            ThreadLocal<double[]> threadLocal = a_2.a;
            // With mask fixed at 0, inverse is 1, so each channel equals the first color's and the
            // second color contributes nothing.
            float mask = 0.0f;
            float inverse = 1.0f - mask;
            alpha = (int) ((Color.alpha(-65281) * inverse) + (Color.alpha(-16776961) * mask));
            red = (int) ((Color.red(-65281) * inverse) + (Color.red(-16776961) * mask));
            green = (int) ((Color.green(-65281) * inverse) + (Color.green(-16776961) * mask));
            blue = (int) ((inverse * Color.blue(-65281)) + (mask * Color.blue(-16776961)));
            paint.setColor(Color.argb(alpha, red, green, blue));
            // When E0() holds, a vertical line is drawn at x = 0; otherwise a horizontal line is
            // drawn at y = 0.
            if (((CarouselLayoutManager) recyclerView.getLayoutManager()).E0()) {
                CarouselKeyline startKeyline = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
                switch (startKeyline.mode) {
                    case 0:
                        break;
                    default:
                        position = startKeyline.manager.F();
                        break;
                }
                // Copied before position is reused below, though here bottom gets its own
                // variable.
                int top = position;
                CarouselKeyline endKeyline = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
                int bottom;
                // Mode 0 ends at the manager's o; other modes subtract C() from o.
                switch (endKeyline.mode) {
                    case 0:
                        bottom = endKeyline.manager.o;
                        break;
                    default:
                        p0_2 layoutManager = endKeyline.manager;
                        bottom = layoutManager.o - layoutManager.C();
                        break;
                }
                canvas.drawLine(0.0f, top, 0.0f, bottom, paint);
            } else {
                CarouselKeyline startKeyline = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
                switch (startKeyline.mode) {
                    case 0:
                        position = startKeyline.manager.D();
                        break;
                    default:
                        break;
                }
                // Copied out because position is overwritten next with the end coordinate.
                int left = position;
                CarouselKeyline endKeyline = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
                // Mode 0 ends at n minus E(); other modes end at n itself.
                switch (endKeyline.mode) {
                    case 0:
                        p0_2 layoutManager = endKeyline.manager;
                        position = layoutManager.n - layoutManager.E();
                        break;
                    default:
                        position = endKeyline.manager.n;
                        break;
                }
                canvas.drawLine(left, 0.0f, position, 0.0f, paint);
            }
        }
    }
}
