/*
 * Declares the namespaced string IDs for eight road-surface blocks, registers a block and a
 * matching block item for each under the same namespace, and answers whether a given string is one
 * of those IDs. Block properties come from two private factories, asphalt() and sidewalk(), which
 * differ only in the MapColor value passed to m_284180_; the marking variants take the asphalt
 * chain and pass a further MapColor value. The RegistryObject fields are filled during class
 * initialization, and register(bus) then hands both registers to the event bus.
 */
package com.ixnovik.roadnetwork.surface;

import de.calsator.world.port211.BlockRegister;
import de.calsator.world.port211.ItemRegister;

import java.util.Set;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegistryObject;

/** Road surface IDs and the surface block/item registrations. */
public final class RoadSurfaceBlocks {
    public static final String NAMESPACE = "b7_roads";

    /**
     * Each ID is NAMESPACE, a colon and the path used in the matching registration call below.
     * They are written out literally, so renaming a path or the namespace means changing these
     * strings too, or isSurfaceBlockId stops matching.
     */
    public static final String ASPHALT_ID = "b7_roads:asphalt";
    public static final String ASPHALT_MARKING_ID = "b7_roads:asphalt_marking";
    public static final String SIDEWALK_ID = "b7_roads:sidewalk";
    public static final String SIDEWALK_CRACKED_ID = "b7_roads:sidewalk_cracked";
    public static final String SIDEWALK_BROKEN_ID = "b7_roads:sidewalk_broken";
    public static final String ASPHALT_SLAB_ID = "b7_roads:asphalt_slab";
    public static final String ASPHALT_MARKING_SLAB_ID = "b7_roads:asphalt_marking_slab";
    public static final String SIDEWALK_SLAB_ID = "b7_roads:sidewalk_slab";

    /**
     * Both registers are declared before the RegistryObject fields, so Java's textual
     * static-initialization order creates them before the registration calls below use them.
     */
    private static final BlockRegister BLOCKS = BlockRegister.create(NAMESPACE);
    private static final ItemRegister ITEMS = ItemRegister.create(NAMESPACE);

    public static final RegistryObject<Block> ASPHALT = BLOCKS.registerSimpleBlock("asphalt", asphalt());
    /**
     * Uses the same asphalt() chain as ASPHALT with one more m_284180_ call that takes a different
     * MapColor value.
     */
    public static final RegistryObject<Block> ASPHALT_MARKING =
            BLOCKS.registerSimpleBlock("asphalt_marking", asphalt().m_284180_(MapColor.f_283930_));
    public static final RegistryObject<Block> SIDEWALK =
            BLOCKS.registerSimpleBlock("sidewalk", sidewalk());
    public static final RegistryObject<Block> SIDEWALK_CRACKED =
            BLOCKS.registerSimpleBlock("sidewalk_cracked", sidewalk());
    public static final RegistryObject<Block> SIDEWALK_BROKEN =
            BLOCKS.registerSimpleBlock("sidewalk_broken", sidewalk());

    /**
     * Slabs go through registerBlock with SlabBlock::new as the factory instead of
     * registerSimpleBlock, which is why these handles are typed SlabBlock.
     */
    public static final RegistryObject<SlabBlock> ASPHALT_SLAB =
            BLOCKS.registerBlock("asphalt_slab", SlabBlock::new, asphalt());
    public static final RegistryObject<SlabBlock> ASPHALT_MARKING_SLAB =
            BLOCKS.registerBlock("asphalt_marking_slab", SlabBlock::new,
                    asphalt().m_284180_(MapColor.f_283930_));
    public static final RegistryObject<SlabBlock> SIDEWALK_SLAB =
            BLOCKS.registerBlock("sidewalk_slab", SlabBlock::new, sidewalk());

    /**
     * Each item reuses its block's path and is given the block's RegistryObject handle rather than
     * a Block instance.
     */
    public static final RegistryObject<BlockItem> ASPHALT_ITEM =
            ITEMS.registerSimpleBlockItem("asphalt", ASPHALT);
    public static final RegistryObject<BlockItem> ASPHALT_MARKING_ITEM =
            ITEMS.registerSimpleBlockItem("asphalt_marking", ASPHALT_MARKING);
    public static final RegistryObject<BlockItem> SIDEWALK_ITEM =
            ITEMS.registerSimpleBlockItem("sidewalk", SIDEWALK);
    public static final RegistryObject<BlockItem> SIDEWALK_CRACKED_ITEM =
            ITEMS.registerSimpleBlockItem("sidewalk_cracked", SIDEWALK_CRACKED);
    public static final RegistryObject<BlockItem> SIDEWALK_BROKEN_ITEM =
            ITEMS.registerSimpleBlockItem("sidewalk_broken", SIDEWALK_BROKEN);
    public static final RegistryObject<BlockItem> ASPHALT_SLAB_ITEM =
            ITEMS.registerSimpleBlockItem("asphalt_slab", ASPHALT_SLAB);
    public static final RegistryObject<BlockItem> ASPHALT_MARKING_SLAB_ITEM =
            ITEMS.registerSimpleBlockItem("asphalt_marking_slab", ASPHALT_MARKING_SLAB);
    public static final RegistryObject<BlockItem> SIDEWALK_SLAB_ITEM =
            ITEMS.registerSimpleBlockItem("sidewalk_slab", SIDEWALK_SLAB);

    /**
     * Set.of builds an immutable set and throws on duplicate elements, so two of these constants
     * with the same value would make class initialization fail.
     */
    private static final Set<String> SURFACE_IDS = Set.of(
            ASPHALT_ID,
            ASPHALT_MARKING_ID,
            SIDEWALK_ID,
            SIDEWALK_CRACKED_ID,
            SIDEWALK_BROKEN_ID,
            ASPHALT_SLAB_ID,
            ASPHALT_MARKING_SLAB_ID,
            SIDEWALK_SLAB_ID);

    private RoadSurfaceBlocks() {
    }

    public static boolean isSurfaceBlockId(String id) {
        // The null check comes first because a Set.of set throws NullPointerException from
        // contains(null). Matching is exact and case-sensitive: "b7_roads:asphalt" is true, while
        // "asphalt" without the namespace or "b7_roads:Asphalt" is false.
        return id != null && SURFACE_IDS.contains(id);
    }

    /**
     * asphalt() and sidewalk() differ only in the MapColor constant; the other calls and the
     * 1.8F/6.0F pair are identical.
     */
    private static BlockBehaviour.Properties asphalt() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283818_)
                .m_60999_()
                .m_60913_(1.8F, 6.0F)
                .m_60918_(SoundType.f_56742_);
    }

    private static BlockBehaviour.Properties sidewalk() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283779_)
                .m_60999_()
                .m_60913_(1.8F, 6.0F)
                .m_60918_(SoundType.f_56742_);
    }

    /**
     * Hands the block register to the bus before the item register. Calling this static method
     * initializes the class if that has not happened yet, so every RegistryObject field is
     * populated first.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
