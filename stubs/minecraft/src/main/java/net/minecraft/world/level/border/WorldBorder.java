// Stand-in for net.minecraft.world.level.border.WorldBorder (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/** The square border of a world: a centre and a side length (no shrinking over time here). */
public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;
    public static final double MAX_CENTER_COORDINATE = 2.9999984E7;

    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;

    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public double getSize() { return size; }
    public double getMinX() { return clampCoordinate(centerX - size / 2.0); }
    public double getMinZ() { return clampCoordinate(centerZ - size / 2.0); }
    public double getMaxX() { return clampCoordinate(centerX + size / 2.0); }
    public double getMaxZ() { return clampCoordinate(centerZ + size / 2.0); }

    private static double clampCoordinate(double v) { return Math.max(-MAX_CENTER_COORDINATE, Math.min(MAX_CENTER_COORDINATE, v)); }

    /**
     * Only stores the new centre, whereas Minecraft's WorldBorder also notifies its registered
     * border listeners of the change.
     */
    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }
    public void setSize(double size) { this.size = Math.max(1.0, Math.min(MAX_SIZE, size)); }

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > getMinX() && pos.getX() < getMaxX() && pos.getZ() + 1 > getMinZ() && pos.getZ() < getMaxZ();
    }
    public boolean m_61937_(BlockPos pos) { return isWithinBounds(pos); }

    public boolean isWithinBounds(ChunkPos pos) {
        return pos.getMaxBlockX() >= getMinX() && pos.getMinBlockX() < getMaxX() && pos.getMaxBlockZ() >= getMinZ() && pos.getMinBlockZ() < getMaxZ();
    }
    public boolean m_61927_(ChunkPos pos) { return isWithinBounds(pos); }

    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
    public boolean m_61935_(double x, double z) { return isWithinBounds(x, z); }
}
