// Stand-in for net.minecraft.world.level.block.entity.CampfireBlockEntity (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;

/** A campfire's four slots with their cooking progress (cooking recipes are not run here). */
public class CampfireBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.withSize(4, ItemStack.f_41583_);
    private final int[] cookingProgress = new int[4];
    private final int[] cookingTime = new int[4];

    public CampfireBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CAMPFIRE, pos, state);
    }

    public NonNullList<ItemStack> getItems() { return items; }
    public NonNullList<ItemStack> m_59065_() { return items; }

    /** Advances the cooking progress of every occupied slot while lit. */
    public static void cookTick(Level level, BlockPos pos, BlockState state, CampfireBlockEntity be) {
        boolean changed = false;
        for (int i = 0; i < be.cookingProgress.length; i++) {
            if (!be.items.get(i).m_41619_() && be.cookingProgress[i] < be.cookingTime[i]) {
                be.cookingProgress[i]++;
                changed = true;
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

    public boolean isLit() { return getBlockState().getValue(CampfireBlock.LIT); }
}
