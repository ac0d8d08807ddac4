// Stand-in for net.minecraft.world.entity.npc.Villager (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData villagerData = new VillagerData(VillagerProfession.f_35585_, 1);

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    /** getVillagerData */
    public VillagerData m_7141_() {
        return villagerData;
    }

    /** setVillagerData */
    public void m_34375_(VillagerData data) {
        this.villagerData = data;
    }
}
