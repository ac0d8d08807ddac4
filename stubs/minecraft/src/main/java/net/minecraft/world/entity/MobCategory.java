// Stand-in for net.minecraft.world.entity.MobCategory (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity;

/** The kinds of mob the natural spawner keeps apart: how many of each a chunk holds, and whether they are friendly. */
public enum MobCategory {
    MONSTER("monster", 70, false, false),
    CREATURE("creature", 10, true, true),
    AMBIENT("ambient", 15, true, false),
    AXOLOTLS("axolotls", 5, true, false),
    UNDERGROUND_WATER_CREATURE("underground_water_creature", 5, true, false),
    WATER_CREATURE("water_creature", 5, true, false),
    WATER_AMBIENT("water_ambient", 20, true, false),
    MISC("misc", -1, true, true);

    private final String name;
    private final int max;
    private final boolean isFriendly;
    private final boolean isPersistent;

    MobCategory(String name, int max, boolean isFriendly, boolean isPersistent) {
        this.name = name;
        this.max = max;
        this.isFriendly = isFriendly;
        this.isPersistent = isPersistent;
    }

    /** getName */
    public String m_21607_() {
        return name;
    }

    /** getMaxInstancesPerChunk */
    public int m_21608_() {
        return max;
    }

    /** isFriendly */
    public boolean m_21609_() {
        return isFriendly;
    }

    /** isPersistent */
    public boolean m_21610_() {
        return isPersistent;
    }

    /** getDespawnDistance */
    public int m_21611_() {
        // Always 128 in this stub, unlike Minecraft, which gives water ambient mobs 64.
        return 128;
    }
}
