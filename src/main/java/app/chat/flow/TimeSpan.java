/*
 * Holds two immutable long timestamps, a start and an end, fixed at construction.
 */
package app.chat.flow;

public final class TimeSpan {
    public final long startMillis;
    public final long endMillis;

    public TimeSpan(long startMillis, int unused, long endMillis) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }
}
