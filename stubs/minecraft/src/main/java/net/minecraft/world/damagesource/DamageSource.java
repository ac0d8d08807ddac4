// Stand-in for net.minecraft.world.damagesource.DamageSource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** A kind of damage with its direct and causing entity. */
public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }



    /** getEntity */
    public Entity m_7639_() {
        return causingEntity;
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
