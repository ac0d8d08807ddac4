/*
 * Maps trader categories and UI slots to a Symbol, and draws that symbol either as a real item
 * stack or, when none of its item ids resolves, as the matching DtcPixelIcons icon. stack resolves
 * a symbol's candidates in order on first use and caches the outcome in RESOLVED, including a
 * failed lookup. draw renders the cached stack scaled to a requested box and returns false when
 * there is nothing to draw, which drawSmall turns into the pixel-icon fallback.
 */
package de.quavero.settlements.runtime.client;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;

/**
 * Resolves available item-backed category pictures with the existing DTC pixel
 * symbols as a graceful fallback. Lookup is lazy and cached per symbol.
 */
final class TraderItemSymbols {
    /**
     * Each constant pairs a pixel-icon fallback with item ids tried in order, so mod items listed
     * first win over the vanilla items after them; BUY lists the same id twice, so its second try
     * gives the same result.
     */
    enum Symbol {
        ALL(DtcPixelIcons.Icon.ALL, "minecraft:chest"),
        FOOD(DtcPixelIcons.Icon.FOOD, "minecraft:bread"),
        DRINK(DtcPixelIcons.Icon.DRINK, TraderItemSymbols.WATER_BOTTLE),
        MEDICINE(DtcPixelIcons.Icon.MEDICINE, "b7_gear:first_aid_kit", "minecraft:golden_apple"),
        TOOL(DtcPixelIcons.Icon.TOOL, "minecraft:iron_pickaxe"),
        WEAPON(DtcPixelIcons.Icon.WEAPON, "b7_gear:machete", "minecraft:iron_sword"),
        ARMOR(DtcPixelIcons.Icon.ARMOR, "minecraft:iron_chestplate"),
        FURNITURE(DtcPixelIcons.Icon.FURNITURE, "minecraft:red_bed"),
        MISSIONS(DtcPixelIcons.Icon.JOBS, "minecraft:writable_book"),
        ROUTE(DtcPixelIcons.Icon.ROUTE, "minecraft:compass"),
        MONEY(DtcPixelIcons.Icon.MONEY, "b7_core:dollars", "minecraft:gold_nugget"),
        RESTOCK(DtcPixelIcons.Icon.STOCK, "minecraft:clock"),
        BUY(DtcPixelIcons.Icon.BUY, "minecraft:bundle", "minecraft:bundle"),
        SELL(DtcPixelIcons.Icon.SELL, "b7_core:dollars", "minecraft:gold_nugget"),
        TIER(DtcPixelIcons.Icon.TIER, "minecraft:nether_star");

        private final DtcPixelIcons.Icon fallback;
        private final List<String> itemIds;

        Symbol(DtcPixelIcons.Icon fallback, String... itemIds) {
            this.fallback = fallback;
            this.itemIds = List.of(itemIds);
        }

        DtcPixelIcons.Icon fallback() {
            return fallback;
        }

        List<String> itemIds() {
            return itemIds;
        }
    }

    /**
     * Never looked up in the registry: resolve builds this one as a potion stack with
     * Potions.f_43599_ applied.
     */
    static final String WATER_BOTTLE = "minecraft:potion";
    /**
     * Filled lazily by stack and not cleared anywhere in this class, so a result, including a
     * failed one, stays for the life of the class.
     */
    private static final Map<Symbol, ItemStack> RESOLVED = new EnumMap<>(Symbol.class);
    /** Translucent dark wash for locked slots. */
    static final int LOCKED_VEIL = 0xB0181614;

    private TraderItemSymbols() {
    }

    /**
     * Matching is exact and case-sensitive. Any other string falls back to ALL, and a null string
     * makes the switch throw a NullPointerException.
     */
    static Symbol category(String category) {
        return switch (category) {
            case "food" -> Symbol.FOOD;
            case "drink" -> Symbol.DRINK;
            case "medicine" -> Symbol.MEDICINE;
            case "tool" -> Symbol.TOOL;
            case "weapon" -> Symbol.WEAPON;
            case "armor" -> Symbol.ARMOR;
            case "furniture" -> Symbol.FURNITURE;
            default -> Symbol.ALL;
        };
    }

    static ItemStack stack(Symbol symbol) {
        // resolve runs only on the first request for a symbol; later calls reuse the cached stack.
        return RESOLVED.computeIfAbsent(symbol, TraderItemSymbols::resolve);
    }

    private static ItemStack resolve(Symbol symbol) {
        for (String id : symbol.itemIds()) {
            // The water-bottle check comes before the registry lookup, so DRINK, whose only id is
            // this one, never reaches the parse below.
            if (id.equals(WATER_BOTTLE)) {
                return PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43599_);
            }
            // Each id is parsed and looked up in the item registry; an id that is not found, or
            // whose new stack reports m_41619_, falls through to the next candidate.
            Optional<ItemStack> stack = BuiltInRegistries.f_257033_.m_6612_(ResourceLocation.parse(id))
                    .map(ItemStack::new)
                    .filter(candidate -> !candidate.m_41619_());
            if (stack.isPresent()) {
                return stack.get();
            }
        }
        // The fallback value is cached like any other result, and draw returns false whenever the
        // cached stack reports m_41619_.
        return ItemStack.f_41583_;
    }

    /** Draws an item-backed symbol at a scaled centre; false lets callers use the pixel fallback. */
    static boolean draw(GuiGraphics graphics, Symbol symbol, float centerX, float centerY, float size) {
        ItemStack stack = stack(symbol);
        if (stack.m_41619_()) {
            return false;
        }
        graphics.m_280168_().m_85836_();
        // The offset is the top-left corner of a size-wide square centred on (centerX, centerY),
        // and the factor scales a 16-unit item to that size: size 10 gives a factor of 0.625 and
        // an offset of the centre minus 5.
        graphics.m_280168_().m_252880_(centerX - size / 2.0F, centerY - size / 2.0F, 0.0F);
        graphics.m_280168_().m_85841_(size / 16.0F, size / 16.0F, 1.0F);
        graphics.m_280203_(stack, 0, 0);
        graphics.m_280168_().m_85849_();
        return true;
    }

    /** Draws a 10px symbol near the cell origin, or the pixel icon when no item resolves. */
    static void drawSmall(GuiGraphics graphics, Symbol symbol, int cellX, int cellY, int fallbackColor) {
        // A 10 px box centred at the cell origin plus 4 spans from one pixel before the origin to
        // 9 px after it.
        if (!draw(graphics, symbol, cellX + 4.0F, cellY + 4.0F, 10.0F)) {
            DtcPixelIcons.draw(graphics, symbol.fallback(), cellX, cellY, 1, fallbackColor);
        }
    }
}
