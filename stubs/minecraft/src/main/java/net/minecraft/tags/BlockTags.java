// Stand-in for net.minecraft.tags.BlockTags (outside code that cannot be had here): the block tags of the game, by id.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> f_13029_ = create("sand");
    public static final TagKey<Block> f_13030_ = create("stairs");
    /**
     * STAIRS and the other plain-named fields alias the same keys; the game's BlockTags has one
     * field per tag.
     */
    public static final TagKey<Block> STAIRS = f_13030_;
    public static final TagKey<Block> f_13031_ = create("slabs");
    public static final TagKey<Block> SLABS = f_13031_;
    public static final TagKey<Block> f_13032_ = create("walls");
    public static final TagKey<Block> f_13035_ = create("leaves");
    public static final TagKey<Block> LEAVES = f_13035_;
    public static final TagKey<Block> f_13036_ = create("trapdoors");
    public static final TagKey<Block> TRAPDOORS = f_13036_;
    public static final TagKey<Block> f_13037_ = create("small_flowers");
    public static final TagKey<Block> SMALL_FLOWERS = f_13037_;
    public static final TagKey<Block> f_13039_ = create("fences");
    public static final TagKey<Block> f_13041_ = create("flowers");
    public static final TagKey<Block> f_13055_ = create("fence_gates");
    public static final TagKey<Block> f_13061_ = create("base_stone_overworld");
    public static final TagKey<Block> f_13062_ = create("base_stone_nether");
    public static final TagKey<Block> f_13073_ = create("crops");
    public static final TagKey<Block> f_13082_ = create("climbable");
    public static final TagKey<Block> f_13093_ = create("buttons");
    public static final TagKey<Block> f_13103_ = create("doors");
    public static final TagKey<Block> DOORS = f_13103_;
    public static final TagKey<Block> f_13104_ = create("saplings");
    public static final TagKey<Block> f_13106_ = create("logs");
    public static final TagKey<Block> LOGS = f_13106_;
    public static final TagKey<Block> f_144274_ = create("dirt");
    public static final TagKey<Block> f_144279_ = create("cave_vines");
    public static final TagKey<Block> f_198156_ = create("terracotta");
    public static final TagKey<Block> f_278411_ = create("replaceable_by_trees");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(name));
    }
}
