/*
 * Both classes read time from a supplier, here the field now, which each test moves forward by
 * hand in nanoseconds.
 */
package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** MessagePacer and RunTimer on an injected clock. */
class PacingTest {
    private long now = 7_000_000_000L;

    @Test
    void pacerWaitsTheClampedIntervalRoundedUpToWholeMillis() {
        MessagePacer pacer = new MessagePacer(() -> now);
        assertEquals(0, pacer.remainingMillis(2000));
        pacer.dispatched();
        // After 500,000,001 ns, a 2000 ms interval leaves 1499.999999 ms, which rounds up to 1500.
        // An interval of 90,000 ms is clamped to 60,000, leaving 59,500, and a negative interval
        // is clamped to 0.
        now += 500_000_001L;
        assertEquals(1500, pacer.remainingMillis(2000));
        assertEquals(59_500, pacer.remainingMillis(90_000));
        assertEquals(0, pacer.remainingMillis(-5));
        now += 1_500_000_000L;
        assertEquals(0, pacer.remainingMillis(2000));
    }

    @Test
    void timerCountsOnlyActiveSpans() {
        RunTimer timer = new RunTimer(() -> now);
        timer.reset();
        now += 9_000_000_000L;
        timer.setActive(true);
        now += 3_000_000_000L;
        timer.setActive(true);
        now += 2_000_000_000L;
        timer.setActive(false);
        now += 60_000_000_000L;
        // Only the active spans of 3 s and 2 s count. The second setActive(true) does not restart
        // the span.
        assertEquals(5_000_000_000L, timer.nanos());
        timer.setActive(true);
        now += 120_000_000_000L;
        assertEquals("02:05", timer.display());
        now += 3_600_000_000_000L;
        assertEquals("1:02:05", timer.display());
        timer.reset();
        assertEquals("00:00", timer.display());
    }
}
