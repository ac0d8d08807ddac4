// Stand-in for net.minecraft.world.item.Item (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final int maxDamage;
    private final Item craftingRemainingItem;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    /** asItem */
    @Override
    public Item m_5456_() {
        return this;
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** getMaxStackSize */
    public int m_41459_() {
        return maxStackSize;
    }

    /** getMaxDamage */
    public int m_41462_() {
        return maxDamage;
    }

    /** getCraftingRemainingItem */
    public Item m_41469_() {
        return craftingRemainingItem;
    }

    /** hasCraftingRemainingItem */
    public boolean m_41470_() {
        return craftingRemainingItem != null;
    }

    /** getUseDuration: plain items are not used over time */
    public int m_8105_(ItemStack stack) {
        return 0;
    }

    /** getDescriptionId: "item.<namespace>.<path>" of the registered id */
    public String m_5524_() {
        // Only the colon becomes a dot here. The game also turns each slash in the path into a
        // dot.
        return "item." + idOf(this).replace(':', '.');
    }

    /** The registered id of an item as text; "minecraft:air" for one not registered. */
    static String idOf(Item item) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
        return id == null ? "minecraft:air" : id.toString();
    }

    @Override
    public String toString() {
        return idOf(this);
    }

    /** isEnabled: no item needs a feature flag here */
    public boolean m_245993_(net.minecraft.world.flag.FeatureFlagSet enabledFeatures) {
        return true;
    }

    /** useOn: a plain item does nothing on a block */
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext context) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** use: a plain item does nothing in the air */
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
            net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** canAttackBlock */
    public boolean m_6777_(BlockState state, Level level, BlockPos pos, Player player) {
        return true;
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Item craftingRemainingItem;

        public Properties() {
        }

        /**
         * These setters are package-private here but public in the game, so code outside this
         * package can only use the defaults.
         */
        Properties stacksTo(int size) {
            this.maxStackSize = size;
            return this;
        }

        Properties durability(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }

        Properties craftRemainder(Item item) {
            this.craftingRemainingItem = item;
            return this;
        }
    }
}
