/*
 * A no-argument Kotlin function whose result depends only on the kind fixed at construction;
 * invoke has no side effects.
 */
package app.cyveto.async;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Kind 0 returns Unit; any other kind returns null.
 */
public final class ImageLoaderProvider implements Function0<Object> {
    public final int kind;

    public ImageLoaderProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return Unit.INSTANCE;
            default:
                return null;
        }
    }
}
