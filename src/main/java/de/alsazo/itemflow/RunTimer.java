/*
 * Measures elapsed nanoseconds, adding to a total only while active. Each real state change closes
 * or opens an interval, and nanos adds any open interval to the total.
 */
package de.alsazo.itemflow;

import java.util.Locale;
import java.util.function.LongSupplier;

/** Monotonic duration that is counted only while the timer is active. */
public final class RunTimer {
    private final LongSupplier clock;
    private long accumulated;
    private long since;
    private boolean active;

    public RunTimer() {
        this(System::nanoTime);
    }

    RunTimer(LongSupplier clock) {
        this.clock = clock;
    }

    public void reset() {
        accumulated = 0;
        since = clock.getAsLong();
        active = false;
    }

    public void setActive(boolean active) {
        if (active == this.active) return;
        long now = clock.getAsLong();
        if (this.active) accumulated += now - since;
        since = now;
        this.active = active;
    }

    public long nanos() {
        return accumulated + (active ? clock.getAsLong() - since : 0);
    }

    /**
     * Under an hour it shows mm:ss, so 125 s gives 02:05; from an hour up it shows h:mm:ss, so
     * 3725 s gives 1:02:05.
     */
    public String display() {
        long seconds = nanos() / 1_000_000_000L;
        return seconds >= 3_600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3_600, (seconds / 60) % 60, seconds % 60)
                : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
