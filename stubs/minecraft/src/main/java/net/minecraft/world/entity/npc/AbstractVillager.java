// Stand-in for net.minecraft.world.entity.npc.AbstractVillager (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob {
    /**
     * Never filled, unlike Minecraft, whose getOffers fills the trades on first call.
     */
    private final MerchantOffers offers = new MerchantOffers();

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    /** getOffers */
    public MerchantOffers m_6616_() {
        return offers;
    }
}
