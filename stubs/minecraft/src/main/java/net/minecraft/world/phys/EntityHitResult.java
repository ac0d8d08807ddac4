// Stand-in for net.minecraft.world.phys.EntityHitResult (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** A ray that hit an entity. */
public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity, Vec3 location) {
        super(location);
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }
    public Entity m_82443_() { return entity; }

    @Override
    public Type getType() { return Type.ENTITY; }
}
