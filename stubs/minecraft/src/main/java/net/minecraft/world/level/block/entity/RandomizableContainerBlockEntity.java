// Stand-in for net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A container that may still hold an unrolled loot table (id and seed). */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    protected ResourceLocation lootTable;
    protected long lootTableSeed;
    protected ResourceLocation f_59605_;
    protected long f_59606_;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected abstract NonNullList<ItemStack> m_7086_();
    protected abstract void m_6520_(NonNullList<ItemStack> items);

    public void setLootTable(ResourceLocation table, long seed) {
        this.lootTable = table;
        this.lootTableSeed = seed;
        this.f_59605_ = table;
        this.f_59606_ = seed;
    }
    public void m_59626_(ResourceLocation table, long seed) { setLootTable(table, seed); }
    public ResourceLocation getLootTable() { return lootTable; }

    protected boolean tryLoadLootTable(CompoundTag tag) {
        if (tag.m_128425_("LootTable", 8)) {
            setLootTable(ResourceLocation.tryParse(tag.m_128461_("LootTable")), tag.m_128454_("LootTableSeed"));
            return true;
        }
        return false;
    }
    protected boolean m_59631_(CompoundTag tag) { return tryLoadLootTable(tag); }

    protected boolean trySaveLootTable(CompoundTag tag) {
        if (lootTable == null) return false;
        tag.m_128359_("LootTable", lootTable.toString());
        if (lootTableSeed != 0L) tag.m_128356_("LootTableSeed", lootTableSeed);
        return true;
    }
    protected boolean m_59634_(CompoundTag tag) { return trySaveLootTable(tag); }

    /** Rolls the loot table into the slots the first time a player looks (no loot tables are rolled here: it is just dropped). */
    public void unpackLootTable(Player player) {
        if (lootTable != null) {
            setLootTable(null, 0L);
            setChanged();
        }
    }
    public void m_59640_(Player player) { unpackLootTable(player); }

    public ItemStack getItem(int slot) {
        unpackLootTable(null);
        return m_7086_().get(slot);
    }
    public ItemStack m_8020_(int slot) { return getItem(slot); }

    public void setItem(int slot, ItemStack stack) {
        unpackLootTable(null);
        m_7086_().set(slot, stack);
        setChanged();
    }
    public void m_6836_(int slot, ItemStack stack) { setItem(slot, stack); }
}
