package app.cyveto.async;

import coil.ImageLoader;

import i3.a_2;

import yt.xem.cyveto.MainActivity;

/**
 * Kind 0 returns v2.j.a; any other kind calls ImageLoader.Builder.a() on every invoke.
 */
public final class ImageLoaderProvider implements a_2 {
    public final int kind;

    public ImageLoaderProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                int initialState = MainActivity.INITIAL_STATE;
                return v2.j.a;
            default:
                return ImageLoader.Builder.a();
        }
    }
}
