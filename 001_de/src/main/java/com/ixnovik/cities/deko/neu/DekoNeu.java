/*
 * Builds one block, one block item and the registry entries for every definition in NeuData.ALL
 * while the class initializes. The definition's kind picks the container or the decorative block
 * class, and its material, collision, light and drop settings give the block properties. All
 * container blocks share one block entity type. The creative tab lists each block either once or
 * as its configured variants. register must be called with the mod bus so the deferred registers
 * fire; containerBlocks and addVariants call get on the stored holders, so they only run inside
 * suppliers that are invoked later.
 */
package com.ixnovik.cities.deko.neu;

import com.ixnovik.cities.deko.neu.client.DekoNeuClient;

import de.calsator.world.port211.BlockItemStateProperties;
import de.calsator.world.port211.BlockRegister;
import de.calsator.world.port211.ItemRegister;
import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the Neudeko blocks, their block items, the shared container block entity
 * type and the creative tab.
 */
public final class DekoNeu {

    /**
     * All four registers use the b7_cities namespace, so block, item, block entity and tab ids
     * share it.
     */
    private static final BlockRegister BLOCKS = BlockRegister.create("b7_cities");
    private static final ItemRegister ITEMS = ItemRegister.create("b7_cities");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.f_256922_, "b7_cities");
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "b7_cities");

    /** name -> block holder. */
    public static final Map<String, RegistryObject<Block>> BLOCKS_BY_NAME = new LinkedHashMap<>();
    /** The definitions, by name. */
    private static final Map<String, NeuDef> DEFS = new LinkedHashMap<>();
    /** The block items, one per block. */
    private static final List<RegistryObject<BlockItem>> BLOCK_ITEMS = new ArrayList<>();

    public static final RegistryObject<BlockEntityType<NeuContainerBlockEntity>> CONTAINER;
    public static final RegistryObject<CreativeModeTab> TAB;

    static {
        // The linked collections keep NeuData.ALL order; a later definition with a duplicate name
        // replaces the earlier entry in DEFS and BLOCKS_BY_NAME.
        for (NeuDef d : NeuData.ALL) {
            DEFS.put(d.name, d);
            // Only the CONTAINER kind gets the block entity class; every other kind becomes a
            // NeuDecoBlock. properties(d) is evaluated here, once per definition.
            RegistryObject<Block> block = d.kind == NeuDef.Kind.CONTAINER
                    ? BLOCKS.registerBlock(d.name, p -> new NeuContainerBlock(p, d), properties(d))
                    : BLOCKS.registerBlock(d.name, p -> new NeuDecoBlock(p, d), properties(d));
            BLOCKS_BY_NAME.put(d.name, block);
            BLOCK_ITEMS.add(ITEMS.registerSimpleBlockItem(block));
        }
        // The supplier runs at block entity registration, after the blocks are registered, so
        // containerBlocks can resolve the holders; the null fills the data-fixer type argument.
        CONTAINER = BLOCK_ENTITIES.register("neudeko_container", () ->
                new BlockEntityType<>(NeuContainerBlockEntity::new, containerBlocks(), null));
        // The icon looks up military_crate by name, so a definition with that name must stay in
        // NeuData.ALL. The display callback sends every stack through addVariants.
        TAB = TABS.register("neudeko", () -> CreativeModeTab.builder()
                .m_257941_(Component.m_237115_("itemGroup.b7_cities.neudeko"))
                .m_257737_(() -> new ItemStack(BLOCKS_BY_NAME.get("military_crate").get()))
                .m_257501_((params, output) -> addVariants(output::m_246342_))
                .m_257652_());
    }

    private DekoNeu() {}

    /**
     * Each register is attached to the mod bus here. The client hook runs only when the loading
     * environment is the client side.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        TABS.register(modBus);
        if (FMLEnvironment.dist.isClient()) {
            DekoNeuClient.init(modBus);
        }
    }

    /**
     * Returns null for a name that no definition in NeuData.ALL uses.
     */
    public static NeuDef def(String name) {
        return DEFS.get(name);
    }

    /** All container blocks, valid for the shared block entity type. */
    private static Set<Block> containerBlocks() {
        Set<Block> blocks = new LinkedHashSet<>();
        for (NeuDef d : NeuData.ALL) {
            if (d.kind == NeuDef.Kind.CONTAINER) {
                blocks.add(BLOCKS_BY_NAME.get(d.name).get());
            }
        }
        return blocks;
    }

    /** Material -> block properties, plus collision, light and drop settings. */
    private static BlockBehaviour.Properties properties(NeuDef d) {
        // Every material starts from the same fresh properties with m_60955_ applied. The switch
        // then adds map colour, strength and sound; WOOD and CLOTH also get m_278183_, and any
        // material not listed falls to the default case.
        BlockBehaviour.Properties p = BlockBehaviour.Properties.m_284310_().m_60955_();
        switch (d.material) {
            case WOOD -> p.m_284180_(MapColor.f_283825_).m_60913_(2.0F, 3.0F)
                    .m_60918_(SoundType.f_56736_).m_278183_();
            case CLOTH -> p.m_284180_(MapColor.f_283784_).m_60978_(0.6F)
                    .m_60918_(SoundType.f_56745_).m_278183_();
            case SAND -> p.m_284180_(MapColor.f_283761_).m_60913_(1.5F, 4.0F)
                    .m_60918_(SoundType.f_56746_);
            case STONE -> p.m_284180_(MapColor.f_283947_).m_60913_(3.0F, 9.0F)
                    .m_60918_(SoundType.f_56742_);
            case PLASTIC -> p.m_284180_(MapColor.f_283743_).m_60913_(1.5F, 3.0F)
                    .m_60918_(SoundType.f_56742_);
            case PAPER -> p.m_284180_(MapColor.f_283811_).m_60978_(0.3F)
                    .m_60918_(SoundType.f_56745_);
            case GLASS -> p.m_284180_(MapColor.f_283808_).m_60978_(0.5F)
                    .m_60918_(SoundType.f_56744_);
            default -> p.m_284180_(MapColor.f_283906_).m_60913_(3.0F, 6.0F)
                    .m_60918_(SoundType.f_56743_);
        }
        // DECAL applies m_60910_ plus three more settings, including PushReaction.DESTROY. NONE
        // applies only m_60910_, and any other mode adds nothing here.
        if (d.collisionMode == NeuDef.Collision.DECAL) {
            p.m_280170_().m_60910_().m_60966_().m_278166_(PushReaction.DESTROY);
        } else if (d.collisionMode == NeuDef.Collision.NONE) {
            p.m_60910_();
        }
        if (d.lightLit > 0) {
            // The value is read once into a local for the lambda. For example, lightLit 12 gives
            // 12 for a state with LIT true, and 0 for LIT false or a state without LIT.
            int light = d.lightLit;
            // Emits light only while the state has LIT set to true
            p.m_60953_(s ->
                    s.m_61138_(BlockStateProperties.f_61443_)
                            && ((Boolean) s.m_61143_(BlockStateProperties.f_61443_)) ? light : 0);
        }
        if (!d.dropsSelf) {
            p.m_222994_();
        }
        return p;
    }

    /** Fills the creative tab with each block, or with its listed variants. */
    private static void addVariants(Consumer<ItemStack> output) {
        for (NeuDef d : NeuData.ALL) {
            Block block = BLOCKS_BY_NAME.get(d.name).get();
            if (d.creative.isEmpty()) {
                output.accept(new ItemStack(block));
                continue;
            }
            for (String[] v : d.creative) {
                ItemStack stack = new ItemStack(block);
                BlockItemStateProperties props = BlockItemStateProperties.EMPTY;
                // Stepping by two from index 1 reads the pairs. A trailing name without a value
                // fails the i + 1 < length test and is ignored.
                for (int i = 1; i + 1 < v.length; i += 2) {
                    props = with(props, block.m_49966_(), v[i], v[i + 1]);
                }
                props.applyTo(stack);
                // An empty suffix keeps the block item's own name.
                if (!v[0].isEmpty()) {
                    Port211.setItemName(stack,
                            Component.m_237115_("item.b7_cities." + d.name + "." + v[0]));
                }
                output.accept(stack);
            }
        }
    }

    /** Adds a property value by name; unknown properties or values are skipped. */
    private static BlockItemStateProperties with(
            BlockItemStateProperties props, BlockState state, String propName, String value) {
        // The name is looked up in the block's own state definition, so a property the block lacks
        // leaves props unchanged.
        Property<?> property = state.m_60734_().m_49965_().m_61081_(propName);
        return property == null ? props : withTyped(props, property, value);
    }

    /**
     * Generic so the parsed value carries the property's own type. A value that fails to parse
     * leaves props unchanged.
     */
    private static <T extends Comparable<T>> BlockItemStateProperties withTyped(
            BlockItemStateProperties props, Property<T> property, String value) {
        return property.m_6215_(value).map(t -> props.with(property, t)).orElse(props);
    }
}
