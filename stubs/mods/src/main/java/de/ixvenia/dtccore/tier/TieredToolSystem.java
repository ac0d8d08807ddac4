// Stand-in for de.ixvenia.dtccore.tier.TieredToolSystem (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.tier;

import de.ixvenia.dtccore.item.TieredBrawlingItem;
import de.ixvenia.dtccore.port.SwingAnimation;
import de.ixvenia.dtccore.port.SwingAnimationType;
import de.ixvenia.dtccore.port.VanillaComponents;
import de.ixvenia.dtccore.registry.ModDataComponents;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Tool tiers on items: a tiered tool carries a TOOL_TIER (1 to 6); the tier scales its durability
 * and, for brawling items, its swing cycle. Brawling items are tiered tools; other items become
 * tiered tools when registered.
 */
public final class TieredToolSystem {
    /** What kind of tiered tool an item is. */
    public enum Kind { BRAWLING, TOOL }

    /** Swing cycle of a brawling item that names none. */
    public static final int DEFAULT_CYCLE_TICKS = 20;

    private static final Set<Item> TOOLS = ConcurrentHashMap.newKeySet();

    private TieredToolSystem() {}

    public static void register(Item item) {
        TOOLS.add(Objects.requireNonNull(item, "item"));
    }

    public static Optional<Kind> resolve(Item item) {
        if (item instanceof TieredBrawlingItem) return Optional.of(Kind.BRAWLING);
        return item != null && TOOLS.contains(item) ? Optional.of(Kind.TOOL) : Optional.empty();
    }

    public static Optional<Kind> resolve(ItemStack stack) {
        return stack == null || stack.m_41619_() ? Optional.empty() : resolve(stack.m_41720_());
    }

    /**
     * Sets the tier on a tiered tool: TOOL_TIER, the durability max(1, round(base * multiplier))
     * for damageable items, and the tier's swing for brawling items. Returns false for other items.
     */
    public static boolean setTier(ItemStack stack, int tier) {
        Optional<Kind> kind = resolve(stack);
        if (kind.isEmpty()) return false;
        ToolTier toolTier = ToolTier.byNumber(tier);
        ModDataComponents.TOOL_TIER.set(stack, tier);
        int base = stack.m_41720_().m_41462_();
        if (base > 0) {
            VanillaComponents.MAX_DAMAGE.set(stack, Math.max(1, (int) Math.round(base * toolTier.durabilityMultiplier())));
        }
        if (kind.get() == Kind.BRAWLING) {
            ModDataComponents.SWING_ANIMATION.set(stack,
                    new SwingAnimation(SwingAnimationType.NONE, brawlingCycleTicks(stack, toolTier)));
        }
        return true;
    }

    /** Ticks of one swing: the item's base cycle divided by the tier's speed, at least 1. */
    public static int brawlingCycleTicks(ItemStack stack, ToolTier tier) {
        Objects.requireNonNull(tier, "tier");
        int base = stack != null && stack.m_41720_() instanceof TieredBrawlingItem brawling
                ? brawling.baseCycleTicks() : DEFAULT_CYCLE_TICKS;
        return Math.max(1, (int) Math.round(base / tier.speedMultiplier()));
    }

    /**
     * Brings brawling items of a player's inventory that predate tiers (no TOOL_TIER, or a swing
     * that does not match their tier) to the current form. Returns the number of stacks changed.
     */
    public static int normalizeLegacyBrawlingInventory(ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        int changed = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41619_() || !(stack.m_41720_() instanceof TieredBrawlingItem)) continue;
            Integer tier = ModDataComponents.TOOL_TIER.get(stack);
            int wanted = tier == null || tier < 1 || tier > 6 ? 1 : tier;
            SwingAnimation expected = new SwingAnimation(SwingAnimationType.NONE,
                    brawlingCycleTicks(stack, ToolTier.byNumber(wanted)));
            if (tier == null || tier != wanted || !expected.equals(ModDataComponents.SWING_ANIMATION.get(stack))) {
                setTier(stack, wanted);
                changed++;
            }
        }
        return changed;
    }
}
