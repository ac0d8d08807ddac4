/*
 * Reads a server player's Fair Terms rank and equipment basis points as one observation, and hands
 * it out as a raw rank, a PriceQuote or an Admission receipt. Every read goes through observe,
 * which captures the player's menu, connection, inventory, held stacks, level and game time. It
 * reads ranks and ledger before and after the equipment quote, and returns nothing if anything
 * captured changed or a nested observe ran on the same thread. An Admission can be re-checked
 * later with stillCurrent, which observes again and compares.
 */
package de.quavero.settlements.runtime.economy;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.EquipmentTradeApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Server-thread reads of a player's Fair Terms rank and equipment price basis.
 */
public final class FairTermsAccess {
    /**
     * Marks an observation in progress on this thread. Any nested observe sets its single flag, so
     * the outer observe also returns null.
     */
    private static final ThreadLocal<boolean[]> READING = new ThreadLocal<>();
    private FairTermsAccess() { }

    public static int pricingRank(Player player) {
        Observation observation = observe(player);
        // -1 means no observation could be made; a player with no rank snapshot reads as rank 0.
        return observation == null ? -1 : observation.priceRank();
    }

    /** One observation; rank and equipment basis are read together as a single price basis. */
    public static PriceQuote pricingQuote(Player player) {
        Observation observation = observe(player);
        return observation == null ? null : new PriceQuote(
                observation.priceRank(), observation.equipment().basisPoints());
    }

    /** Admission expecting no equipment basis points. */
    public static Admission admit(Player player, int expectedRank) {
        return admit(player, expectedRank, 0);
    }

    /** Single-observation admission bound to the exact rank and equipment basis. */
    public static Admission admit(Player player, int expectedRank, int expectedEquipmentBasisPoints) {
        Observation observation = observe(player);
        boolean admitted = observation != null
                && admits(observation.priceRank(), observation.equipment().basisPoints(),
                expectedRank, expectedEquipmentBasisPoints);
        // null means refused: either no observation was made, or the observed rank or basis points
        // differ from the expected ones.
        return admitted ? new Admission(observation) : null;
    }

    static boolean admits(int observedRank, int observedEquipmentBasisPoints,
            int expectedRank, int expectedEquipmentBasisPoints) {
        // The expected rank must be non-negative and the expected basis points 0 or 500. For
        // example, observed (3, 500) admits expected (3, 500) but not (3, 0), and expected (2,
        // 250) is never admitted.
        return expectedRank >= 0 && observedRank == expectedRank
                && validEquipmentBasisPoints(expectedEquipmentBasisPoints)
                && observedEquipmentBasisPoints == expectedEquipmentBasisPoints;
    }

    static boolean validEquipmentBasisPoints(int basisPoints) {
        return basisPoints == 0 || basisPoints == 500;
    }

    static boolean sameProjection(Optional<CharacterSkillRanks.Snapshot> before,
            Optional<CharacterSkillRanks.Snapshot> after) {
        // Relies on the snapshot's equals; two empty Optionals count as the same projection.
        return before.equals(after);
    }

    /** Compares the main inventory and the offhand against a snapshot. */
    public static boolean unchangedInventory(Player player, CurrencyAdapter.InventorySnapshot before) {
        // Uses the same exact per-slot test as restore's readback, so true means the main list and
        // slot 40 match the snapshot stack for stack.
        var items = player.m_150109_().f_35974_;
        if (items.size() != before.items().size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!ItemStack.m_41728_(items.get(i), before.items().get(i))) return false;
        }
        return ItemStack.m_41728_(player.m_150109_().m_8020_(40), before.offhand());
    }

    private static Observation observe(Player player) {
        boolean[] root = READING.get();
        if (root != null) {
            // Nested call while an observation is in progress: mark it and refuse.
            root[0] = true;
            return null;
        }
        // Refuses any player that is not a ServerPlayer, fails one of the server or player status
        // calls, or is not the very object returned by the player-list lookup of its own UUID.
        if (!(player instanceof ServerPlayer sp)) return null;
        ServerLevel level = sp.m_284548_();
        MinecraftServer server = level.m_7654_();
        if (!server.m_18695_() || sp.m_213877_() || !sp.m_6084_() || sp.m_5833_()
                || server.m_6846_().m_11259_(sp.m_20148_()) != sp) {
            return null;
        }
        // A fresh flag for each top-level call. It is removed in finally so a later call on this
        // thread is not taken for a nested one.
        boolean[] reentered = { false };
        READING.set(reentered);
        try {
            // Capture the basis that must be unchanged after the owner reads.
            AbstractContainerMenu menu = sp.f_36096_;
            ServerGamePacketListenerImpl connection = sp.f_8906_;
            boolean creative = sp.m_150110_().f_35937_;
            Inventory inventory = sp.m_150109_();
            int selectedSlot = inventory.f_35977_;
            ItemStack main = sp.m_21205_();
            ItemStack offhand = sp.m_21206_();
            // The copies keep the held stacks' values, so the exact comparison below catches
            // in-place edits even when the stack objects stay the same.
            ItemStack mainBefore = main.m_41777_();
            ItemStack offBefore = offhand.m_41777_();
            long gameTime = level.m_46467_();
            Optional<CharacterSkillRanks.Snapshot> ranks =
                    CharacterProgressionApi.skillRanksSnapshot(server, sp.m_20148_());
            Optional<CharacterProgressionApi.Snapshot> ledger =
                    CharacterProgressionApi.snapshot(sp.m_20148_());
            EquipmentTradeApi.Quote equipment = EquipmentTradeApi.read(sp);
            // Ranks and ledger are read a second time after the equipment quote, so a change made
            // during that read fails the comparison below.
            Optional<CharacterSkillRanks.Snapshot> ranksAfterEquipment =
                    CharacterProgressionApi.skillRanksSnapshot(server, sp.m_20148_());
            Optional<CharacterProgressionApi.Snapshot> ledgerAfterEquipment =
                    CharacterProgressionApi.snapshot(sp.m_20148_());
            // Ranks and ledger must be stable across the equipment read and agree on the revision.
            if (equipment == null || !sameProjection(ranks, ranksAfterEquipment)
                    || !ledger.equals(ledgerAfterEquipment)
                    || (ranks.isPresent() && (ledger.isEmpty() || ranks.orElseThrow().ownerRevision()
                            != ledger.orElseThrow().revision()))
                    || reentered[0]) return null;
            // The quote's own current check must pass. reentered is tested again because the quote
            // calls could have nested an observe.
            if (!equipment.current().getAsBoolean() || reentered[0]) return null;
            Observation observation = new Observation(sp, level, menu, inventory, selectedSlot, main,
                    offhand, mainBefore, offBefore, ranks, ledger, equipment, connection, creative);
            if (reentered[0]) return null;
            // Any change to the captured basis during the reads voids the observation.
            if (sp.m_9236_() != level || level.m_46467_() != gameTime || !server.m_18695_()) return null;
            // Identity checks catch replaced objects, and exact stack comparisons catch edited
            // ones. For example, a changed selected slot or a replaced menu between the reads
            // makes the observation null.
            if (sp.f_36096_ != menu || sp.f_8906_ != connection
                    || sp.m_150110_().f_35937_ != creative || sp.m_9232_() || sp.m_150109_() != inventory
                    || inventory.f_35977_ != selectedSlot
                    || sp.m_21205_() != main || sp.m_21206_() != offhand
                    || !ItemStack.m_41728_(main, mainBefore) || !ItemStack.m_41728_(offhand, offBefore)
                    || sp.m_213877_() || !sp.m_6084_() || sp.m_5833_()
                    || server.m_6846_().m_11259_(sp.m_20148_()) != sp) return null;
            // This last reentry check covers observe calls nested inside the comparisons above.
            return reentered[0] ? null : observation;
        } catch (LinkageError | RuntimeException expected) {
            // A failing owner read yields no observation.
            return null;
        } finally {
            READING.remove();
        }
    }

    /** Receipt of an admitted observation. */
    public static final class Admission {
        /**
         * The observation that passed admit; stillCurrent compares each later observation against
         * it.
         */
        private final Observation before;

        private Admission(Observation before) { this.before = before; }

        public boolean stillCurrent() {
            // Re-observes and compares the result field by field with the admitted basis.
            if (!before.equipment().current().getAsBoolean()) return false;
            Observation after = FairTermsAccess.observe(before.player());
            return after != null && before.sameBasis(after)
                    && FairTermsAccess.sameProjection(before.snapshot(), after.snapshot())
                    && before.ledger().equals(after.ledger())
                    && before.equipment().current().getAsBoolean();
        }
    }

    public record PriceQuote(int rank, int equipmentBasisPoints) { }

    private record Observation(ServerPlayer player, ServerLevel level, AbstractContainerMenu menu,
                Inventory inventory, int selectedSlot,
                ItemStack main, ItemStack offhand, ItemStack mainBefore, ItemStack offBefore,
                Optional<CharacterSkillRanks.Snapshot> snapshot,
                Optional<CharacterProgressionApi.Snapshot> ledger, EquipmentTradeApi.Quote equipment,
                ServerGamePacketListenerImpl connection, boolean instabuild) {
        /**
         * An empty rank snapshot yields rank 0, not unknown; only a failed observation gives -1 in
         * pricingRank.
         */
        int priceRank() {
            return snapshot.map(value -> value.rank(CharacterSkillRanks.Role.FAIR_TERMS)).orElse(0);
        }

        /**
         * Compares held objects by identity, the copied held stacks by exact value, and the
         * equipment basis points. Ranks and ledger are compared separately in stillCurrent.
         */
        boolean sameBasis(Observation after) {
            return player == after.player && level == after.level && menu == after.menu
                    && inventory == after.inventory && connection == after.connection
                    && instabuild == after.instabuild
                    && equipment.basisPoints() == after.equipment.basisPoints()
                    && selectedSlot == after.selectedSlot && main == after.main
                    && offhand == after.offhand && ItemStack.m_41728_(mainBefore, after.mainBefore)
                    && ItemStack.m_41728_(offBefore, after.offBefore);
        }
    }
}
