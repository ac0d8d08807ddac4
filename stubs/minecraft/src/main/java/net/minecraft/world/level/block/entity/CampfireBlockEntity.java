// Stand-in for net.minecraft.world.level.block.entity.CampfireBlockEntity (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;

/** A campfire's four slots with their cooking progress; what lies on it cooks by its campfire recipe. */
public class CampfireBlockEntity extends BlockEntity {
    /**
     * Slots and timers are never written to or read from NBT here, unlike Minecraft, which saves
     * them under Items, CookingTimes and CookingTotalTimes.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(4, ItemStack.f_41583_);
    private final int[] cookingProgress = new int[4];
    private final int[] cookingTime = new int[4];

    public CampfireBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CAMPFIRE, pos, state);
    }

    public NonNullList<ItemStack> getItems() { return items; }
    public NonNullList<ItemStack> m_59065_() { return items; }

    /**
     * Advances the cooking progress of every occupied slot while lit; a slot whose time is up drops what its
     * recipe makes of the item and is free again.
     */
    public static void cookTick(Level level, BlockPos pos, BlockState state, CampfireBlockEntity be) {
        boolean changed = false;
        for (int i = 0; i < be.cookingProgress.length; i++) {
            ItemStack raw = be.items.get(i);
            if (raw.m_41619_()) {
                continue;
            }
            changed = true;
            if (++be.cookingProgress[i] >= be.cookingTime[i]) {
                SimpleContainer container = new SimpleContainer(raw);
                ItemStack cooked = be.recipeFor(raw)
                        .map(recipe -> recipe.assemble(container, level.m_9598_())).orElse(raw);
                Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), cooked);
                be.items.set(i, ItemStack.f_41583_);
            }
        }
        if (changed) setChanged(level, pos, state);
    }
    public static void m_155306_(Level level, BlockPos pos, BlockState state, CampfireBlockEntity be) { cookTick(level, pos, state, be); }

    /** Lets the progress fall back while the fire is out. */
    public static void cooldownTick(Level level, BlockPos pos, BlockState state, CampfireBlockEntity be) {
        boolean changed = false;
        for (int i = 0; i < be.cookingProgress.length; i++) {
            if (be.cookingProgress[i] > 0) {
                be.cookingProgress[i] = Math.max(0, be.cookingProgress[i] - 2);
                changed = true;
            }
        }
        if (changed) setChanged(level, pos, state);
    }
    public static void m_155313_(Level level, BlockPos pos, BlockState state, CampfireBlockEntity be) { cooldownTick(level, pos, state, be); }

    /** Client smoke (nothing is drawn here). */
    public static void particleTick(Level level, BlockPos pos, BlockState state, CampfireBlockEntity be) { }
    public static void m_155318_(Level level, BlockPos pos, BlockState state, CampfireBlockEntity be) { particleTick(level, pos, state, be); }

    /** The campfire recipe that cooks the stack, while a slot is free. */
    public Optional<CampfireCookingRecipe> getCookableRecipe(ItemStack stack) {
        return items.stream().anyMatch(ItemStack::m_41619_) ? recipeFor(stack) : Optional.empty();
    }

    private Optional<CampfireCookingRecipe> recipeFor(ItemStack stack) {
        // Any level that is not a ServerLevel gets no recipe here, so on the client nothing counts
        // as cookable, unlike Minecraft, which asks the level's recipe manager on either side.
        return level instanceof ServerLevel server
                ? server.getRecipeManager().getRecipeFor(RecipeType.CAMPFIRE_COOKING, new SimpleContainer(stack), level)
                : Optional.empty();
    }

    /** Takes one of the stack onto the first free slot, to cook for the given ticks; false when none is free. */
    public boolean placeFood(ItemStack stack, int cookTime) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).m_41619_()) {
                items.set(i, stack.m_41620_(1));
                cookingTime[i] = cookTime;
                cookingProgress[i] = 0;
                // This only marks the block entity changed; Minecraft also sends a block update so
                // that clients see the food, and it emits a block-change game event.
                setChanged();
                return true;
            }
        }
        return false;
    }

    public boolean isLit() { return getBlockState().getValue(CampfireBlock.LIT); }
}
