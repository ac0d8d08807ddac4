/*
 * Holds the nine-slot box of a crane cabin, shown as a one-row chest, and decides when its loot
 * table is rolled. Boxes start as natural until cabin placement calls markPlayerPlaced, and that
 * flag is saved with the items together with the rolled state of CraneCabinLootState. On a server
 * unpack, CraneCabinLootState weighs whether a loot table is already set, whether the box is
 * natural, whether it sits in the front-lower cell and whether the player counts as looting. The
 * result either assigns the fixed loot table with a position seed or only marks the entity
 * changed, before the normal unpack runs.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.KranBlocks;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.ValueInput;
import de.calsator.world.port211.ValueOutput;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.common.util.FakePlayer;

import org.jspecify.annotations.Nullable;

public class CraneCabinBlockEntity extends RandomizableContainerBlockEntity {

    public static final ResourceKey<LootTable> LOOT = ResourceKey.m_135785_(Port211.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath("b7_cities", "construction/crane_cabin"));

    private static final String TAG_NATURAL = "dtc_kran_natural";
    private static final String TAG_ROLLED = "dtc_kran_rolled";

    /**
     * Nine slots, matching the container size and the one-row menu.
     */
    private NonNullList<ItemStack> items = NonNullList.m_122780_(9, ItemStack.f_41583_);
    /**
     * Stays true unless the cabin was placed by a player, and a tag without the key also loads as
     * true.
     */
    private boolean natural = true;
    private final CraneCabinLootState lootState = new CraneCabinLootState();

    public CraneCabinBlockEntity(final BlockPos pos, final BlockState state) {
        super(KranBlocks.CRANE_CABIN_BOX.get(), pos, state);
    }

    void markPlayerPlaced() {
        natural = false;
        // Marks the entity changed so the cleared flag is saved.
        m_6596_();
    }

    @Override
    public int m_6643_() {
        return 9;
    }

    protected NonNullList<ItemStack> m_7086_() {
        return items;
    }

    protected void m_6520_(final NonNullList<ItemStack> items) {
        this.items = items;
    }

    protected Component m_6820_() {
        return Component.m_237115_("container.b7_cities.crane_cabin");
    }

    protected AbstractContainerMenu m_6555_(final int containerId, final Inventory inventory) {
        return new ChestMenu(MenuType.f_39957_, containerId, inventory, this, 1);
    }

    @Override
    protected void m_183515_(final CompoundTag tag) {
        final ValueOutput output = ValueOutput.of(tag, Port211.registries());
        super.m_183515_(output.tag());

        // Items are written only when no pending loot table was saved in their place.
        if (!m_59634_(output.tag())) {
            ContainerHelper.m_18973_(output.tag(), items);
        }

        output.putBoolean(TAG_NATURAL, natural);
        output.putBoolean(TAG_ROLLED, lootState.rolled());
    }

    @Override
    public void m_142466_(final CompoundTag tag) {
        final ValueInput input = ValueInput.of(tag, Port211.registries());
        super.m_142466_(input.tag());
        // Starts from an empty list so slots missing from the tag come back empty rather than
        // keeping stale items.
        items = NonNullList.m_122780_(m_6643_(), ItemStack.f_41583_);

        if (!m_59631_(input.tag())) {
            ContainerHelper.m_18980_(input.tag(), items);
        }

        // Missing keys load as natural and not rolled, the same as a fresh entity.
        natural = input.getBooleanOr(TAG_NATURAL, true);
        lootState.restore(input.getBooleanOr(TAG_ROLLED, false));
    }

    @Override
    public void m_59640_(@Nullable final Player player) {
        if (f_58857_ instanceof ServerLevel) {
            // The first argument is true when a loot table is already set.
            switch (lootState.onUnpack(f_59605_ != null, natural, isOwnBox(), isLootingPlayer(player))) {
                case ROLL_NATURAL -> {
                    // The seed comes only from the packed position, so the same cabin position
                    // always rolls the same way; the super call below then fills the items from
                    // this table.
                    m_59626_(LOOT.m_135782_(), f_58858_.m_121878_() * 25214903917L + 192693L);
                    m_6596_();
                }
                // Only marks the entity changed, so the new loot state is saved.
                case CLAIM_EXPLICIT -> m_6596_();
                default -> {
                }
            }
        }

        // Runs on both sides and on every path, unpacking whatever loot table is set at this
        // point.
        super.m_59640_(player);
    }

    static boolean isLootingPlayer(@Nullable final Player player) {
        // Only server players can count; their spectator and fake-player flags are passed to
        // CraneCabinLootState.
        return player instanceof final ServerPlayer serverPlayer && CraneCabinLootState.lootingPlayer(true, serverPlayer.m_5833_(), serverPlayer instanceof FakePlayer);
    }

    /*
     * Whether this block entity sits in the cabin's front-lower cell.
     */
    private boolean isOwnBox() {
        final BlockState state = m_58900_();

        // The presence check comes first because reading a property the state lacks throws.
        return state.m_61138_(KranProperties.CABIN_PART) && state.m_61143_(KranProperties.CABIN_PART) == KranProperties.CabinPart.FRONT_LOWER;
    }
}
