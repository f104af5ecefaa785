package de.alsazo.itemflow;

import java.util.function.LongSupplier;

/** Enforces a minimum interval between dispatched messages. */
public final class MessagePacer {
    private final LongSupplier clock;
    private long last;
    private boolean sent;

    public MessagePacer() { this(System::nanoTime); }

    MessagePacer(LongSupplier clock) { this.clock = clock; }

    /**
     * Timestamps are in the clock's nanoseconds. The system clock is System.nanoTime.
     */
    public void dispatched() { last = clock.getAsLong(); sent = true; }

    /** Milliseconds left until the given interval has passed since the last dispatch. */
    public long remainingMillis(int requestedMs) {
        // Before the first dispatch there is nothing to wait for.
        if (!sent) return 0;
        // The interval is clamped to 0..60 seconds.
        long needed = Math.max(0, Math.min(60_000, requestedMs)) * 1_000_000L - (clock.getAsLong() - last);
        // Rounds up to whole milliseconds. For example, 1 ns left yields 1 ms, so the caller never
        // waits too little.
        return needed <= 0 ? 0 : (needed + 999_999L) / 1_000_000L;
    }
}
