/*
 * Declares the three road sign blocks and the block entity type for the sign, all under the
 * "b7_roads" namespace, and hands both registers to an event bus. The block entries share one
 * chain of hardness, resistance, sound and push settings and differ only in constructor and map
 * colour; the sign and panel share one colour and the post uses another. No RegistryObject here
 * resolves until register has been called with the bus.
 */
package com.ixnovik.roadnetwork.roadsign;

import de.calsator.world.port211.BlockRegister;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class RoadSignBlocks {

    /**
     * Collects the sign, panel and post entries, which exist only once register passes this to the
     * bus.
     */
    private static final BlockRegister BLOCKS = BlockRegister.create("b7_roads");

    /**
     * The key must be the block entity type registry, as the DeferredRegister's type parameter
     * requires.
     */
    private static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(Registries.f_256922_, "b7_roads");

    public static final RegistryObject<RoadSignBlock> ROAD_SIGN =
            BLOCKS.registerBlock("road_sign", RoadSignBlock::new,
                    BlockBehaviour.Properties.m_284310_()
                            .m_284180_(MapColor.f_283832_)
                            .m_60913_(2.0F, 6.0F)
                            .m_60918_(SoundType.f_56743_)
                            .m_60955_()
                            .m_278166_(PushReaction.BLOCK));

    public static final RegistryObject<RoadSignPanelBlock> ROAD_SIGN_PANEL =
            BLOCKS.registerBlock("road_sign_panel", RoadSignPanelBlock::new,
                    BlockBehaviour.Properties.m_284310_()
                            .m_284180_(MapColor.f_283832_)
                            .m_60913_(2.0F, 6.0F)
                            .m_60918_(SoundType.f_56743_)
                            .m_60955_()
                            .m_278166_(PushReaction.BLOCK));

    public static final RegistryObject<RoadSignPostBlock> ROAD_SIGN_POST =
            BLOCKS.registerBlock("road_sign_post", RoadSignPostBlock::new,
                    BlockBehaviour.Properties.m_284310_()
                            .m_284180_(MapColor.f_283906_)
                            .m_60913_(2.0F, 6.0F)
                            .m_60918_(SoundType.f_56743_)
                            .m_60955_()
                            .m_278166_(PushReaction.BLOCK));

    /**
     * The supplier calls ROAD_SIGN.get() only when the type is built, so the sign block must
     * already be registered by then. Only the sign block is a valid holder for this entity, not
     * the panel or post; the third argument is null.
     */
    public static final RegistryObject<BlockEntityType<RoadSignBlockEntity>> ROAD_SIGN_TYPE =
            TYPES.register("road_sign", () -> new BlockEntityType<>(
                    RoadSignBlockEntity::new, Set.of((Block) ROAD_SIGN.get()), null));

    private RoadSignBlocks() {}

    /**
     * Both registers must be attached for any entry in this class to resolve.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        TYPES.register(bus);
    }
}
