/*
 * Moves a player's held legacy money, then held item rewards, into the live inventory, in one
 * bounded visit per call. At entry it captures the player, connection, level, inventory, server
 * tick and creative flag. Through a LegacyPendingDeliveryScope it rechecks them around every step,
 * together with the mission snapshot and the identity of both saved-data objects. Each delivery is
 * begun as a journal attempt in saved data, inserted, then completed with the actual counts. It is
 * held instead if a check fails or an exception escapes before insertion is reported. The result
 * is true only if the final check still passes.
 */
package de.quavero.settlements.runtime.economy;

import de.calsator.world.port211.SrvPort;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.mission.LegacyRewardCutover;
import de.quavero.settlements.runtime.mission.TraderMissionSavedData;

import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Drains a qualifying player's held legacy rewards into live inventory. */
public final class LegacyPendingDeliveryService {

    /**
     * Bounds the item attempts begun per call; further pending items wait for a later call.
     */
    private static final int MAX_ITEM_ATTEMPTS_PER_VISIT = 64;
    private LegacyPendingDeliveryService() { }

    public static boolean deliver(ServerPlayer player) {
        // Rejects early on the same player-state checks that the current lambda repeats below.
        if (player == null || player.m_213877_() || player.m_9232_() || !player.m_6084_()
                || player.m_5833_()) return false;
        Level worldLevel = player.m_9236_();
        MinecraftServer server = worldLevel.m_7654_();
        ServerGamePacketListenerImpl connection = player.f_8906_;
        Inventory inventory = player.m_150109_();
        // Recorded so that a change of this flag during the drain fails the current check.
        boolean creativeAtStart = SrvPort.hasInfiniteMaterials(player);
        // The player list must map this UUID back to this very player object.
        if (server == null || !server.m_18695_() || server.m_6846_().m_11259_(player.m_20148_()) != player) return false;
        // Every check compares against this tick, so the whole drain must finish within the tick
        // it started in.
        int tickAtStart = server.m_129921_();
        try (LegacyPendingDeliveryScope scope = LegacyPendingDeliveryScope.open()) {
            // current re-reads every live object and compares it by identity with the values taken
            // at entry.
            BooleanSupplier current = () -> LegacyPendingDeliveryScope.same(
                    player, server.m_6846_().m_11259_(player.m_20148_()),
                    connection, player.f_8906_,
                    worldLevel, player.m_9236_(),
                    inventory, player.m_150109_(),
                    tickAtStart, server.m_129921_(), player.m_6084_(),
                    player.m_213877_(), player.m_9232_(), server.m_18695_())
                    && !player.m_5833_()
                    && SrvPort.hasInfiniteMaterials(player) == creativeAtStart;
            if (!scope.verify(current)) return false;
            var snapshot = CharacterProgressionApi.missionSnapshot(player.m_20148_());
            // Only a READY snapshot that has an enrollment proceeds.
            if (snapshot.status() != CharacterProgressionApi.MissionReadStatus.READY
                    || snapshot.enrollment().isEmpty()
                    || !scope.verify(current)) return false;
            var view = snapshot.enrollment().orElseThrow().legacy();
            TraderEconomySavedData economy = TraderEconomySavedData.get(server);
            TraderMissionSavedData missions = TraderMissionSavedData.get(server);
            economy.requireUsable();
            missions.requireUsable();
            // stable adds two checks: the mission snapshot is unchanged, and, after that, both
            // saved-data instances are still the ones fetched here.
            BooleanSupplier stable = () -> scope.verify(() -> current.getAsBoolean()
                            && snapshot.equals(CharacterProgressionApi.missionSnapshot(player.m_20148_())),
                    () -> TraderEconomySavedData.get(server) == economy
                            && TraderMissionSavedData.get(server) == missions
                            && current.getAsBoolean());
            if (!scope.verify(stable)) return false;

            // Money is attempted only while its legacy view is held unattributed and the economy
            // reports a positive pending amount.
            if (view.money().state() == LegacyRewardCutover.State.HELD_UNATTRIBUTED
                    && economy.pendingMoney(player.m_20148_()) > 0) {
                CurrencyAdapter adapter = new CurrencyAdapter();
                // If the adapter is unavailable or resolves no currency item, currency stays empty
                // and the money step is skipped without touching the journal.
                ItemStack currency = adapter.available(player)
                        ? adapter.resolveCurrency().map(ItemStack::new).orElse(ItemStack.f_41583_)
                        : ItemStack.f_41583_;
                if (!scope.verify(stable)) return false;
                if (!currency.m_41619_()) {
                    // A null attempt means the journal refused to begin, and the drain moves on to
                    // items.
                    var attempt = economy.beginPendingMoney(player.m_20148_(), view.money());
                    if (attempt != null) {
                        try {
                            // Up to insertion, any failed check holds the attempt, so it can no
                            // longer be completed.
                            if (!scope.verify(() -> stable.getAsBoolean()
                                    && economy.currentPendingMoney(attempt))) {
                                economy.holdPendingMoney(attempt);
                                return false;
                            }
                            // The gain snapshot is taken before insertion and passed on only after
                            // the journal commit succeeds.
                            var gainBefore = ConfirmedInventoryGain.capture(player);
                            var result = InventoryDelivery.insert(inventory, currency,
                                    attempt.receipt().requested());
                            if (!scope.verify(stable)) {
                                economy.holdPendingMoney(attempt);
                                return false;
                            }
                            // A rejected completion ends the drain without reporting the inventory
                            // gain.
                            if (!economy.completePendingMoney(attempt, result.inserted(), result.remainder())) {
                                return false;
                            }
                            ConfirmedInventoryGain.afterCommit(player, gainBefore, currency, result.inserted());
                        } catch (RuntimeException exception) {
                            economy.holdPendingMoney(attempt);
                            return false;
                        }
                    }
                }
            }

            // cursor indexes the pending list and advances only past items that resolve to no
            // stack. inspections caps the loop at the list size seen here.
            int cursor = 0;
            int attempts = 0;
            int inspections = missions.pendingItems(player.m_20148_()).size();
            while (inspections-- > 0 && attempts < MAX_ITEM_ATTEMPTS_PER_VISIT) {
                if (!scope.verify(stable)) return false;
                var pending = missions.pendingItems(player.m_20148_());
                // Stops when the cursor runs off the list or the held items view no longer
                // qualifies.
                if (cursor >= pending.size()
                        || view.items().state() != LegacyRewardCutover.State.HELD_UNATTRIBUTED) break;
                ItemStack stack = prototype(pending.get(cursor).itemId());
                // The pending list is read again after resolving the item, so any change in
                // between aborts the drain.
                if (!scope.verify(() -> stable.getAsBoolean()
                        && missions.pendingItems(player.m_20148_()).equals(pending))) return false;
                if (stack.m_41619_()) {
                    cursor++;
                    continue;
                }
                // A null attempt ends the loop and leaves the remaining items for a later call.
                var attempt = missions.beginPendingItem(player.m_20148_(), view.items(), cursor);
                if (attempt == null) break;
                attempts++;
                try {
                    if (!scope.verify(() -> stable.getAsBoolean()
                            && missions.currentPendingItem(attempt))) {
                        missions.holdPendingItem(attempt);
                        return false;
                    }
                    var gainBefore = ConfirmedInventoryGain.capture(player);
                    var result = InventoryDelivery.insert(inventory, stack, attempt.receipt().requested());
                    if (!scope.verify(stable)) {
                        missions.holdPendingItem(attempt);
                        return false;
                    }
                    if (!missions.completePendingItem(attempt, result.inserted(), result.remainder())) return false;
                    ConfirmedInventoryGain.afterCommit(player, gainBefore, stack, result.inserted());
                    // A nonzero remainder means not everything fit, so no further items are tried.
                    if (result.remainder() != 0) break;
                } catch (RuntimeException exception) {
                    missions.holdPendingItem(attempt);
                    return false;
                }
            }
            // Final check. The enclosing catch turns any runtime exception not handled above into
            // false, and the try closes the scope in every case.
            return scope.verify(stable);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private static ItemStack prototype(String itemId) {
        // Superseded ids, a null ResourceLocation or a registry lookup that finds no item give an
        // empty stack, which the item loop skips.
        if (SurvivalInstinctContentPolicy.isSuperseded(itemId)) return ItemStack.f_41583_;
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        Item item = id == null ? null : BuiltInRegistries.f_257033_.m_6612_(id).orElse(null);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item, 1);
    }
}
