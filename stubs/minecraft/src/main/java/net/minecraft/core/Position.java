// Stand-in for net.minecraft.core.Position (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

/** A point with double coordinates. */
public interface Position {
    double x();
    double y();
    double z();

    default double m_7096_() { return x(); }
    default double m_7098_() { return y(); }
    default double m_7094_() { return z(); }
}
