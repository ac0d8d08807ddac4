/*
 * Declares and registers the stump blocks and their items, several world-generation features and
 * one tree decorator type, all in the mod's namespace. Static fields initialise in textual order,
 * so the registers must be created before the entries that use them. Nothing reaches the game
 * until register attaches all four registers to the mod event bus.
 */
package de.quavero.dtc.biomes;

import de.calsator.world.port211.BlockRegister;
import de.calsator.world.port211.ItemRegister;
import de.quavero.dtc.biomes.block.DtcStumpBlock;
import de.quavero.dtc.biomes.worldgen.DtcRareStumpFeature;
import de.quavero.dtc.biomes.worldgen.DtcScatteredLitterFeature;
import de.quavero.dtc.biomes.worldgen.port211.AttachedToLogsDecorator;
import de.quavero.dtc.biomes.worldgen.port211.FallenTreeConfiguration;
import de.quavero.dtc.biomes.worldgen.port211.FallenTreeFeature;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class DtcStumpRegistries {
    private static final BlockRegister BLOCKS = BlockRegister.create(DtcBiomes.MOD_ID);
    private static final ItemRegister ITEMS = ItemRegister.create(DtcBiomes.MOD_ID);
    private static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(
            Registries.f_256833_,
            DtcBiomes.MOD_ID
    );

    /**
     * The four stumps differ only in registry path, since each gets the same properties from
     * stump.
     */
    public static final RegistryObject<DtcStumpBlock> PINE_STUMP = stump("pine_stump");
    public static final RegistryObject<DtcStumpBlock> BURNT_STUMP = stump("burnt_stump");
    public static final RegistryObject<DtcStumpBlock> SNOW_STUMP = stump("snow_stump");
    public static final RegistryObject<DtcStumpBlock> WASTELAND_STUMP = stump("wasteland_stump");

    /**
     * Each item is built from its block's RegistryObject. These lines must stay below the stump
     * declarations, or they would receive null during static initialisation.
     */
    public static final RegistryObject<BlockItem> PINE_STUMP_ITEM = ITEMS.registerSimpleBlockItem(PINE_STUMP);
    public static final RegistryObject<BlockItem> BURNT_STUMP_ITEM = ITEMS.registerSimpleBlockItem(BURNT_STUMP);
    public static final RegistryObject<BlockItem> SNOW_STUMP_ITEM = ITEMS.registerSimpleBlockItem(SNOW_STUMP);
    public static final RegistryObject<BlockItem> WASTELAND_STUMP_ITEM = ITEMS.registerSimpleBlockItem(WASTELAND_STUMP);

    /**
     * Both this method reference and the lambda below are suppliers, so each feature is
     * constructed only when Forge fills the feature registry.
     */
    public static final RegistryObject<DtcRareStumpFeature> RARE_STUMP = FEATURES.register(
            "rare_stump",
            DtcRareStumpFeature::new
    );

    public static final RegistryObject<DtcScatteredLitterFeature> SCATTERED_LITTER = FEATURES.register(
            "scattered_litter",
            () -> new DtcScatteredLitterFeature()
    );

    /**
     * This field must stay above ATTACHED_TO_LOGS, or the static initialiser would call register
     * on a null field.
     */
    private static final DeferredRegister<TreeDecoratorType<?>> TREE_DECORATORS =
            DeferredRegister.create(Registries.f_256845_, DtcBiomes.MOD_ID);

    /**
     * The fallen tree feature is given FallenTreeConfiguration.CODEC to read its configuration.
     */
    public static final RegistryObject<FallenTreeFeature> FALLEN_TREE = FEATURES.register(
            "fallen_tree",
            () -> new FallenTreeFeature(FallenTreeConfiguration.CODEC)
    );
    /**
     * The decorator type wraps AttachedToLogsDecorator.CODEC.codec(), which the game then uses to
     * read and write that decorator.
     */
    public static final RegistryObject<TreeDecoratorType<AttachedToLogsDecorator>> ATTACHED_TO_LOGS = TREE_DECORATORS.register(
            "attached_to_logs",
            () -> new TreeDecoratorType<>(AttachedToLogsDecorator.CODEC.codec())
    );

    private DtcStumpRegistries() {
    }

    /**
     * Builds a fresh properties object on each call, configured with m_60978_(1.8F) and m_60918_
     * with a fixed SoundType, so no builder is shared between stumps.
     */
    private static RegistryObject<DtcStumpBlock> stump(String path) {
        return BLOCKS.registerBlock(
                path,
                DtcStumpBlock::new,
                BlockBehaviour.Properties.m_284310_()
                        .m_60978_(1.8F)
                        .m_60918_(SoundType.f_56736_)
        );
    }

    /**
     * All four registers are attached to the same bus; a register left out here would never add
     * its entries.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        FEATURES.register(bus);
        TREE_DECORATORS.register(bus);
    }
}
