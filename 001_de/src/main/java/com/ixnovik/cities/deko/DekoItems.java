/*
 * Registers a block item for every block in DekoBlocks.ALL and one creative tab. The tab's
 * contents come from addVariants, which emits a separately named ItemStack for each chosen
 * block-state variant instead of one plain stack per block. Each stack is made by stack(): a stack
 * of the block, then the variant's property values, then a translated name keyed by key(). Static
 * fields initialise top to bottom, so the item registrations in the static block run before TAB is
 * declared. register(bus) attaches both deferred registers to the bus.
 */
package com.ixnovik.cities.deko;

import de.calsator.world.port211.BlockItemStateProperties;
import de.calsator.world.port211.ItemRegister;
import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class DekoItems {
    private DekoItems() {
    }

    private static final ItemRegister ITEMS = ItemRegister.create("b7_cities");
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "b7_cities");
    /**
     * Holds the handles returned for each block item, in DekoBlocks.ALL order. Only the static
     * block below fills it, so that block must stay after this declaration or the list is still
     * null when it runs.
     */
    private static final List<RegistryObject<BlockItem>> BLOCK_ITEMS = new ArrayList<>();

    static {
        for (RegistryObject<? extends Block> block : DekoBlocks.ALL) {
            BLOCK_ITEMS.add(ITEMS.registerSimpleBlockItem(block));
        }
    }

    /**
     * The icon is a note stack with no variant properties applied. The contents lambda hands
     * addVariants a consumer bound to the tab output, so the tab receives stacks in exactly the
     * order addVariants emits them.
     */
    public static final RegistryObject<CreativeModeTab> TAB = TABS.register("stadtdeko",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.b7_cities.stadtdeko"))
                    .m_257737_(() -> new ItemStack(DekoBlocks.NOTE.get()))
                    .m_257501_((features, out) -> addVariants(out::m_246342_))
                    .m_257652_());

    /**
     * Attaches the item register and then the tab register to the given bus; it registers no
     * blocks itself.
     */
    static void register(IEventBus bus) {
        ITEMS.register(bus);
        TABS.register(bus);
    }

    /**
     * Joins a path and any suffix by string concatenation. For example, key("wall_decal", 3) gives
     * item.b7_cities.wall_decal.3, and key("plastic_sheeting", true) gives
     * item.b7_cities.plastic_sheeting.true.
     */
    private static String key(String path, Object suffix) {
        return "item.b7_cities." + path + "." + suffix;
    }

    /**
     * Creates one stack of the block, applies the given state properties, then sets the display
     * name. Properties are applied before the name.
     */
    private static ItemStack stack(Block block, BlockItemStateProperties props, Component name) {
        ItemStack stack = new ItemStack(block);
        props.applyTo(stack);
        Port211.setItemName(stack, name);
        return stack;
    }

    /** Alle Variantenwerte eines Integer-Properties mit fortlaufendem Namen. */
    private static void ints(Consumer<ItemStack> out, Block block, String path,
                             IntegerProperty property, int first, int last) {
        // Both bounds are inclusive, and callers pass the full range declared for the property in
        // DekoProps. For example, wall decals give 16 stacks named item.b7_cities.wall_decal.0
        // through item.b7_cities.wall_decal.15.
        for (int value = first; value <= last; value++) {
            out.accept(stack(block, BlockItemStateProperties.EMPTY.with(property, value),
                    Component.m_237115_(key(path, value))));
        }
    }

    /**
     * Emits 222 stacks in all, and the order of the blocks below is the order the items appear in
     * the tab. Loops over values() add stacks by themselves whenever a constant is added to one of
     * the enums.
     */
    static void addVariants(Consumer<ItemStack> out) {
        ints(out, DekoBlocks.WALL_DECAL.get(), "wall_decal",
                DekoProps.WALL_DECAL_VARIANT, 0, 15);
        ints(out, DekoBlocks.CEILING_DECAL.get(), "ceiling_decal",
                DekoProps.CEILING_DECAL_VARIANT, 0, 5);
        ints(out, DekoBlocks.FLOOR_DECAL.get(), "floor_decal",
                DekoProps.FLOOR_DECAL_VARIANT, 0, 11);

        // Notizen
        for (int i = 0; i < 64; i++) {
            // Notes cover 0 to 63, the full NOTE_VARIANT range. Each name uses the shared key
            // item.b7_cities.note, with the title component for NoteStories.titleKey(i) as its
            // argument, instead of a per-variant key.
            BlockItemStateProperties props = BlockItemStateProperties.EMPTY
                    .with(DekoProps.NOTE_VARIANT, i);
            out.accept(stack(DekoBlocks.NOTE.get(), props,
                    Component.m_237110_("item.b7_cities.note",
                            new Object[]{Component.m_237115_(NoteStories.titleKey(i))})));
        }

        // Rahmen: schief oder kaputt nur jede dritte Variante
        for (DekoProps.Tilt tilt : DekoProps.Tilt.values()) {
            for (int i = 0; i < 12; i++) {
                // STRAIGHT keeps all 12 photos, while CROOKED and BROKEN keep only i = 0, 3, 6 and
                // 9. That gives 12 + 4 + 4 = 20 frame stacks, named like
                // item.b7_cities.photo_frame.3.crooked from the tilt's lowercase name.
                if (tilt != DekoProps.Tilt.STRAIGHT && i % 3 != 0) continue;
                BlockItemStateProperties props = BlockItemStateProperties.EMPTY
                        .with(DekoProps.PHOTO_VARIANT, i)
                        .with(DekoProps.TILT, tilt);
                out.accept(stack(DekoBlocks.PHOTO_FRAME.get(), props,
                        Component.m_237115_(key("photo_frame", i + "." + tilt.m_7912_()))));
            }
        }

        ints(out, DekoBlocks.WALL_CALENDAR.get(), "wall_calendar",
                DekoProps.CALENDAR_VARIANT, 0, 3);
        ints(out, DekoBlocks.CHILD_DRAWING.get(), "child_drawing",
                DekoProps.DRAWING_VARIANT, 0, 7);

        // Every kind is paired with every shape, giving 3 × 2 = 6 tape stacks, named kind then
        // shape, e.g. item.b7_cities.barrier_tape.police.cross.
        for (DekoProps.TapeKind kind : DekoProps.TapeKind.values()) {
            for (DekoProps.TapeShape shape : DekoProps.TapeShape.values()) {
                BlockItemStateProperties props = BlockItemStateProperties.EMPTY
                        .with(DekoProps.TAPE_KIND, kind)
                        .with(DekoProps.TAPE_SHAPE, shape);
                out.accept(stack(DekoBlocks.BARRIER_TAPE.get(), props,
                        Component.m_237115_(key("barrier_tape",
                                kind.m_7912_() + "." + shape.m_7912_()))));
            }
        }
        // The boolean is concatenated as text, so the two suffixes are false and true.
        for (boolean torn : new boolean[]{false, true}) {
            out.accept(stack(DekoBlocks.PLASTIC_SHEETING.get(),
                    BlockItemStateProperties.EMPTY.with(DekoProps.TORN, torn),
                    Component.m_237115_(key("plastic_sheeting", torn))));
        }

        // For each material, the six gutter shapes are emitted before the four downpipe parts, so
        // the two blocks alternate in runs per material, 30 stacks in total. Names put the shape
        // or part first and the material last.
        for (DekoProps.PipeMaterial material : DekoProps.PipeMaterial.values()) {
            for (DekoProps.GutterShape shape : DekoProps.GutterShape.values()) {
                BlockItemStateProperties props = BlockItemStateProperties.EMPTY
                        .with(DekoProps.GUTTER_SHAPE, shape)
                        .with(DekoProps.MATERIAL, material);
                out.accept(stack(DekoBlocks.GUTTER.get(), props,
                        Component.m_237115_(key("gutter",
                                shape.m_7912_() + "." + material.m_7912_()))));
            }
            for (DekoProps.PipePart part : DekoProps.PipePart.values()) {
                BlockItemStateProperties props = BlockItemStateProperties.EMPTY
                        .with(DekoProps.PIPE_PART, part)
                        .with(DekoProps.MATERIAL, material);
                out.accept(stack(DekoBlocks.DOWNPIPE.get(), props,
                        Component.m_237115_(key("downpipe",
                                part.m_7912_() + "." + material.m_7912_()))));
            }
        }

        ints(out, DekoBlocks.DOORBELL_PLATE.get(), "doorbell_plate",
                DekoProps.DOORBELL_VARIANT, 0, 7);

        // Hausnummern 1-32
        for (int number = 1; number <= 32; number++) {
            // Every house number shares one key and passes the number itself as its argument. The
            // loop covers the whole 1 to 32 range of HOUSE_NUMBER.
            out.accept(stack(DekoBlocks.HOUSE_NUMBER.get(),
                    BlockItemStateProperties.EMPTY.with(DekoProps.HOUSE_NUMBER, number),
                    Component.m_237110_("item.b7_cities.house_number", new Object[]{number})));
        }

        String[] lampNames = {"off", "on", "broken_off", "broken_on"};
        // The index selects the state: odd i sets LIT, and i of 2 or more sets BROKEN. So i = 3 is
        // lit and broken and takes lampNames[3], broken_on; the array must keep this order.
        for (int i = 0; i < 4; i++) {
            BlockItemStateProperties props = BlockItemStateProperties.EMPTY
                    .with(DekoProps.LIT, i % 2 == 1)
                    .with(DekoProps.BROKEN, i >= 2);
            out.accept(stack(DekoBlocks.WALL_LAMP.get(), props,
                    Component.m_237115_(key("wall_lamp", lampNames[i]))));
        }

        // Sofa colours and, below, laundry variants give one stack per enum constant in
        // declaration order. Each is named by the constant's lowercase form, e.g.
        // item.b7_cities.clothesline.socks.
        for (DekoProps.SofaColor color : DekoProps.SofaColor.values()) {
            out.accept(stack(DekoBlocks.BARRICADE_SOFA.get(),
                    BlockItemStateProperties.EMPTY.with(DekoProps.SOFA_COLOR, color),
                    Component.m_237115_(key("barricade_sofa", color.m_7912_()))));
        }

        for (DekoProps.Laundry variant : DekoProps.Laundry.values()) {
            out.accept(stack(DekoBlocks.CLOTHESLINE.get(),
                    BlockItemStateProperties.EMPTY.with(DekoProps.LAUNDRY, variant),
                    Component.m_237115_(key("clothesline", variant.m_7912_()))));
        }
    }
}
