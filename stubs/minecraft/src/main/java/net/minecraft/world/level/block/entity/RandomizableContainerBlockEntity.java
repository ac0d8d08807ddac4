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

    /** Sets the loot table of the container block entity at pos, seeded from the random. */
    public static void setLootTable(net.minecraft.world.level.BlockGetter level, net.minecraft.util.RandomSource random, BlockPos pos, ResourceLocation table) {
        if (level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity be) be.setLootTable(table, random.m_188505_());
    }
    public static void m_222766_(net.minecraft.world.level.BlockGetter level, net.minecraft.util.RandomSource random, BlockPos pos, ResourceLocation table) {
        setLootTable(level, random, pos, table);
    }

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

    /** createMenu: for a player who may open it, the loot is unpacked first (as the game's), then the menu is made. */
    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu m_7208_(int containerId,
            net.minecraft.world.entity.player.Inventory inventory, Player player) {
        if (!canOpen(player)) return null;
        m_59640_(inventory.f_35978_);
        return m_6555_(containerId, inventory);
    }

    /** Rolls the loot table into the slots the first time a player looks (luck and entity from that player). */
    public void unpackLootTable(Player player) {
        if (lootTable != null && f_58857_ instanceof net.minecraft.server.level.ServerLevel level) {
            ResourceLocation table = lootTable;
            long seed = lootTableSeed;
            setLootTable(null, 0L);
            var params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level).m_287286_(
                    net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81460_,
                    net.minecraft.world.phys.Vec3.m_82512_(f_58858_));
            if (player != null) {
                params.m_287239_(player.m_36336_()).m_287286_(
                        net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81455_, player);
            }
            // The game's version also fires the loot-table advancement trigger for a server
            // player; this stub does not.
            level.m_7654_().m_278653_().m_278676_(table).m_287188_(this, params.m_287235_(
                    net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.f_81411_), seed);
            setChanged();
        }
    }
    public void m_59640_(Player player) { unpackLootTable(player); }

    @Override
    public boolean m_7983_() {
        unpackLootTable(null);
        for (ItemStack s : m_7086_()) {
            if (!s.m_41619_()) return false;
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        unpackLootTable(null);
        return m_7086_().get(slot);
    }

    /** Takes up to amount from the slot. */
    @Override
    public ItemStack m_7407_(int slot, int amount) {
        unpackLootTable(null);
        // A slot outside the list throws here; the game's removeItem and removeItemNoUpdate return
        // an empty stack for it instead.
        ItemStack stack = m_7086_().get(slot);
        if (stack.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_41620_(amount);
        if (!taken.m_41619_()) setChanged();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        unpackLootTable(null);
        ItemStack stack = m_7086_().get(slot);
        if (stack.m_41619_()) return ItemStack.f_41583_;
        m_7086_().set(slot, ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        unpackLootTable(null);
        // The game also cuts the stack down to the container's maximum stack size; this stub
        // stores it as given.
        m_7086_().set(slot, stack);
        setChanged();
    }

    @Override
    public void m_6211_() {
        m_7086_().clear();
    }
}
