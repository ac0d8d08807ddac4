// Stand-in for net.minecraft.world.ticks.TickPriority (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.ticks;

/** Order of ticks due in the same game tick (lower value first). */
public enum TickPriority {
    EXTREMELY_HIGH(-3), VERY_HIGH(-2), HIGH(-1), NORMAL(0), LOW(1), VERY_LOW(2), EXTREMELY_LOW(3);

    private final int value;

    TickPriority(int value) {
        this.value = value;
    }

    public int getValue() { return value; }
    public int m_193446_() { return value; }

    public static TickPriority byValue(int v) {
        for (TickPriority p : values()) {
            if (p.value == v) return p;
        }
        return v < EXTREMELY_HIGH.value ? EXTREMELY_HIGH : EXTREMELY_LOW;
    }
    public static TickPriority m_193449_(int v) { return byValue(v); }
}
