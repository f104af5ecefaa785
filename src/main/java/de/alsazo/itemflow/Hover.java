/*
 * Eases a value toward 1 while active and toward 0 otherwise, independent of frame rate.
 */
package de.alsazo.itemflow;

final class Hover {
    private long previous; private double value;
    double amount(boolean active) { long now = System.nanoTime(); double dt = previous == 0 ? 0 : Math.min(.05, (now - previous) / 1e9); previous = now; value += ((active ? 1 : 0) - value) * (1 - Math.exp(-18 * dt)); return value; }
}
