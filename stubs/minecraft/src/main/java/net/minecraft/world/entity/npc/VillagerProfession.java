// Stand-in for net.minecraft.world.entity.npc.VillagerProfession (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.npc;

/** A profession, known by its name. */
public final class VillagerProfession {
    /** NONE */
    public static final VillagerProfession f_35585_ = new VillagerProfession("none");
    /** NITWIT */
    public static final VillagerProfession f_35598_ = new VillagerProfession("nitwit");

    private final String name;

    public VillagerProfession(String name) {
        this.name = name;
    }


    @Override
    public String toString() {
        return name;
    }
}
