package app.carousel;

/**
 * One keyline that CarouselDebugDecoration draws.
 */
public final class CarouselItem {
}
