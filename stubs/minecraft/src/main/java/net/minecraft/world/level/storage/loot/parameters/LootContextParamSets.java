// Stand-in for net.minecraft.world.level.storage.loot.parameters.LootContextParamSets (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.storage.loot.parameters;

/** The vanilla kinds of loot roll. */
public final class LootContextParamSets {
    public static final LootContextParamSet EMPTY = new LootContextParamSet.Builder().build();
    public static final LootContextParamSet CHEST = new LootContextParamSet.Builder()
            .required(LootContextParams.ORIGIN).optional(LootContextParams.THIS_ENTITY).build();
    public static final LootContextParamSet BLOCK = new LootContextParamSet.Builder()
            .required(LootContextParams.BLOCK_STATE).required(LootContextParams.ORIGIN).required(LootContextParams.TOOL)
            .optional(LootContextParams.THIS_ENTITY).optional(LootContextParams.BLOCK_ENTITY).optional(LootContextParams.EXPLOSION_RADIUS).build();
    /**
     * This stub's ENTITY set requires only this entity and the origin; the game's entity loot set
     * also requires the damage source.
     */
    public static final LootContextParamSet ENTITY = new LootContextParamSet.Builder()
            .required(LootContextParams.THIS_ENTITY).required(LootContextParams.ORIGIN).optional(LootContextParams.KILLER_ENTITY)
            .optional(LootContextParams.DIRECT_KILLER_ENTITY).optional(LootContextParams.LAST_DAMAGE_PLAYER).build();
    public static final LootContextParamSet f_81410_ = EMPTY;
    public static final LootContextParamSet f_81411_ = CHEST;
    public static final LootContextParamSet f_81421_ = BLOCK;
    public static final LootContextParamSet f_81415_ = ENTITY;

    private LootContextParamSets() {
    }
}
