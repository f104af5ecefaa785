// Stand-in for Minecraft's block face directions.
package net.minecraft.core;

import java.util.Locale;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    public final int x, y, z;

    Direction(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public String getName() { return name().toLowerCase(Locale.ROOT); }

    /** Turns a horizontal direction a quarter clockwise seen from above. */
    public Direction getClockWise() {
        // Up and down return themselves here; the game throws.
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> this; };
    }

    public Direction getCounterClockWise() { return getClockWise().getClockWise().getClockWise(); }
}
