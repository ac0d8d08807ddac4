// Stand-in for net.minecraft.world.entity.npc.VillagerData (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.npc;

/** A villager's profession and level; immutable, the setters return a changed copy. */
public final class VillagerData {
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerProfession profession, int level) {
        this.profession = profession;
        this.level = Math.max(1, level);
    }

    /** getProfession */
    public VillagerProfession m_35571_() {
        return profession;
    }

    /** getLevel */
    public int m_35576_() {
        return level;
    }

    /** setProfession */
    public VillagerData m_35565_(VillagerProfession profession) {
        return new VillagerData(profession, level);
    }

    /** setLevel */
    public VillagerData m_35561_(int level) {
        return new VillagerData(profession, level);
    }
}
