// Stand-in for net.minecraft.world.phys.HitResult (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.phys;

/** Where a ray stopped and what it hit. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public abstract Type getType();

    public Type m_6662_() { return getType(); }

    public Vec3 getLocation() { return location; }

    public Vec3 m_82450_() { return location; }

    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
