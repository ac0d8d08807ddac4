// Stand-in for net.minecraft.world.level.Explosion (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** An explosion: where, how big, who caused it, and what it does to blocks. */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    public final BlockInteraction f_46010_;
    public final float f_46017_;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
        this.f_46010_ = blockInteraction;
        this.f_46017_ = radius;
    }

    public Level level() { return level; }
    public Vec3 center() { return new Vec3(x, y, z); }
    public float radius() { return radius; }
    public boolean fire() { return fire; }
    public BlockInteraction getBlockInteraction() { return blockInteraction; }
    public BlockInteraction m_254884_() { return blockInteraction; }
    public Entity getDirectSourceEntity() { return source; }
    public Entity m_253049_() { return source; }
    /** The living entity behind the explosion, if the source is one. */
    public LivingEntity getIndirectSourceEntity() { return source instanceof LivingEntity l ? l : null; }
    /**
     * Like getIndirectSourceEntity, this gives null for primed TNT and projectiles; Minecraft
     * follows those to the living entity that lit or shot them.
     */
    public LivingEntity m_252906_() { return getIndirectSourceEntity(); }
    public List<BlockPos> getToBlow() { return toBlow; }
    public List<BlockPos> m_46081_() { return toBlow; }
    public void clearToBlow() { toBlow.clear(); }
    public void m_46080_() { clearToBlow(); }

    /** What an explosion does to blocks. */
    public enum BlockInteraction {
        KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK
    }
}
