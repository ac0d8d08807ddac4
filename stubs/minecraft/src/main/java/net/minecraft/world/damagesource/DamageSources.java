// Stand-in for net.minecraft.world.damagesource.DamageSources (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Makes the damage sources of a level. */
public class DamageSources {
    private final DamageSource fall = new DamageSource("fall", null, null);
    private final DamageSource generic = new DamageSource("generic", null, null);

    /** fall */
    public DamageSource m_268989_() {
        return fall;
    }

    /** sweetBerryBush: the prickly-bush damage */
    public DamageSource m_269555_() {
        return new DamageSource("sweetBerryBush", null, null);
    }

    /** generic */
    public DamageSource m_269264_() {
        return generic;
    }

    /** mobAttack */
    public DamageSource m_269333_(LivingEntity mob) {
        return new DamageSource("mob", mob, mob);
    }

    /** playerAttack */
    public DamageSource m_269075_(Player player) {
        return new DamageSource("player", player, player);
    }

    /** explosion */
    public DamageSource m_269093_(Entity direct, Entity causing) {
        return new DamageSource("explosion", direct, causing);
    }
}
