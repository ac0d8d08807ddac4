// Stand-in for net.minecraft.world.level.levelgen.structure.TerrainAdjustment (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure;

/** How terrain around a structure is shaped to fit it. */
public enum TerrainAdjustment {
    NONE("none"),
    BURY("bury"),
    BEARD_THIN("beard_thin"),
    BEARD_BOX("beard_box");

    private final String id;

    TerrainAdjustment(String id) {
        this.id = id;
    }

    public String getSerializedName() {
        return id;
    }
}
