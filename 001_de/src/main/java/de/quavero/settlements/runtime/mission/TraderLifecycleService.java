/*
 * Keeps one trader villager per settlement, with a fixed entity UUID, in line with the settlement
 * index and safezone saved data. The reconcile triggers are request, onChunkLoad and
 * tickPendingSafezones, and each one runs reconcileTracked. That calls reconcileNow, which checks
 * permission, anchor and destination chunks, then either reconfigures the existing entity or
 * creates and adds a new villager. Outcomes that may clear later are retried every 20 ticks while
 * the settlement has safezone state. onEntityJoin holds any villager tagged as a trader to the
 * same rules and cancels its join if a check fails. The two concurrent maps of joins being
 * observed and pending retries are keyed by server, dimension and settlement, and are cleared when
 * a level unloads or the server stops.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.safezone.TraderSafezoneEgress;
import de.quavero.settlements.runtime.safezone.TraderSafezoneSavedData;
import de.quavero.settlements.runtime.safezone.TraderSafezoneService;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

public final class TraderLifecycleService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Age at which a join observation counts as expired in observationExpired. Example: a villager
     * observed at tick 1000 is expired from tick 1100 (1100 - 1000 >= 100), so another villager
     * may then take the key, and reconcileNow stops answering JOIN_IN_PROGRESS.
     */
    private static final int JOIN_REGISTRATION_TIMEOUT_TICKS = 100;

    /**
     * A settlement that permitsTrader rejects is ignored outright, so no pending retry is created
     * for it.
     */
    public void request(ServerLevel level, UUID settlementUuid) {
        if (!MacroPlanTraderChain.permitsTrader(level.m_7654_(), settlementUuid)) return;
        reconcileTracked(level, settlementUuid);
    }

    /**
     * Returns how many settlements were reconciled for the loaded chunk, counting only those that
     * pass permitsTrader.
     */
    public int onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return 0;
        ChunkPos chunk = event.getChunk().m_7697_();
        // The dimension key's string form is used both for the index lookup and for comparison
        // with anchor.position().dimension().
        String dimension = level.m_46472_().m_135782_().toString();
        int requested = 0;
        // The union of index entries and safezone sites goes into a LinkedHashSet, so a settlement
        // listed by both sources is reconciled only once, with index order first.
        LinkedHashSet<UUID> settlements = new LinkedHashSet<>(SettlementIndexSavedData.get(level.m_7654_())
                .traderSettlementIdsInChunk(dimension, chunk));
        settlements.addAll(TraderSafezoneService.traderSitesInChunk(level, chunk));
        for (UUID settlementUuid : settlements) {
            if (!MacroPlanTraderChain.permitsTrader(level.m_7654_(), settlementUuid)) continue;
            reconcileTracked(level, settlementUuid);
            requested++;
        }
        return requested;
    }

    /**
     * Only villagers carrying the "b7_settlements.trader" tag are judged, and all other entities
     * join untouched. Every failed check cancels the join, so the entity never enters the level.
     */
    public void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Villager villager)) return;
        // The settlement is read from the tags before the generic tag check; it only matters once
        // that check confirms the villager claims to be a trader.
        Optional<UUID> expected = TraderIdentity.settlementUuid(villager.m_19880_());
        if (!villager.m_19880_().contains("b7_settlements.trader")) return;
        // A villager tagged as a trader with no readable settlement tag is refused.
        if (expected.isEmpty()) {
            event.setCanceled(true);
            return;
        }
        if (!MacroPlanTraderChain.permitsTrader(level.m_7654_(), expected.orElseThrow())) {
            event.setCanceled(true);
            return;
        }
        // The villager's UUID must equal the one derived from its settlement, so each settlement
        // can have only one acceptable entity, and a copy under another UUID is refused.
        if (!TraderIdentity.entityUuid(expected.get()).equals(villager.m_20148_())) {
            event.setCanceled(true);
            return;
        }
        TraderKey key = new TraderKey(level.m_7654_(), level.m_46472_(), expected.get());
        // A different entity already resolved under this UUID means this is a duplicate, so it is
        // refused.
        Entity existingByExpectedUuid = level.m_8791_(villager.m_20148_());
        if (existingByExpectedUuid != null && existingByExpectedUuid != villager) {
            event.setCanceled(true);
            return;
        }
        // Claims the observation slot for this settlement. This fails while another villager's
        // unexpired observation holds it.
        if (!observeTrader(key, villager, level.m_7654_().m_129921_())) {
            event.setCanceled(true);
            return;
        }
        SettlementIndexSavedData data = SettlementIndexSavedData.get(level.m_7654_());
        WorldTraderAnchor anchor = data.traderAnchor(expected.get()).orElse(null);
        // From here on, every rejection first drops this villager's observation, so a refused
        // entity does not block the key for up to 100 ticks.
        if (anchor == null || TraderSafezoneService.missingRequiredBinding(level.m_7654_(), expected.get())) {
            removeObservation(key, villager);
            event.setCanceled(true);
            return;
        }
        MacroPlanTraderChain.validateLifecycleAnchor(level.m_7654_(), expected.get(), anchor);
        // These are the same dimension and intended-area conditions that reconcileNow reports as
        // WRONG_DIMENSION and INVALID_ANCHOR.
        if (!level.m_46472_().m_135782_().toString().equals(anchor.position().dimension())
                || anchor.intendedArea() == null
                || !anchor.intendedArea().contains(anchor.position())) {
            removeObservation(key, villager);
            event.setCanceled(true);
            return;
        }
        WorldTraderAnchor destination = destinationAnchor(level.m_7654_(), expected.get(), anchor);
        BlockPos blockPos = destination.position().blockPos();
        // With false, destinationReadiness checks only that the chunks are present, not entity
        // sections. The UUID reservation is attempted last, only after the placement checks pass.
        if (destinationReadiness(level, expected.get(), anchor, destination, false) != null
                || !anchorIsUsable(level, villager, blockPos, destination)
                || !data.reserveTraderEntity(expected.get(), villager.m_20148_())) {
            removeObservation(key, villager);
            event.setCanceled(true);
            return;
        }
        // Any egress is aborted before configure moves the villager to the destination, and
        // recoverClose then sees the configured villager. The activation and spawn markers are
        // written only on full success.
        TraderSafezoneEgress.abort(level.m_7654_(), expected.get());
        configure(level, villager, expected.get(), destination, blockPos);
        TraderSafezoneEgress.recoverClose(level, expected.get(), villager);
        initializeOffers(villager, expected.get());
        data.markTraderActivated(expected.get());
        data.markTraderSpawned(expected.get(), villager.m_20148_());
    }

    /**
     * Handles any entity carrying a settlement tag, but only villagers proceed. Egress is aborted
     * only when UUID and tags match the expected identity, while the observation is dropped only
     * if this exact instance held it.
     */
    public void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        TraderIdentity.settlementUuid(event.getEntity().m_19880_()).ifPresent(settlementUuid -> {
            TraderKey key = new TraderKey(level.m_7654_(), level.m_46472_(), settlementUuid);
            if (!(event.getEntity() instanceof Villager villager)) return;
            if (TraderIdentity.isExpected(villager.m_20148_(), villager.m_19880_())) {
                TraderSafezoneEgress.abort(level.m_7654_(), settlementUuid);
            }
            removeObservation(key, villager);
        });
    }

    /**
     * This handler and the two below it cancel conversion, death and incoming attacks for any
     * entity whose UUID and tags match the expected trader identity.
     */
    public void onLivingConversion(LivingConversionEvent.Pre event) {
        if (TraderIdentity.isExpected(event.getEntity().m_20148_(), event.getEntity().m_19880_()))
            event.setCanceled(true);
    }

    public void onLivingDeath(LivingDeathEvent event) {
        if (TraderIdentity.isExpected(event.getEntity().m_20148_(), event.getEntity().m_19880_()))
            event.setCanceled(true);
    }

    public void onLivingIncomingDamage(LivingAttackEvent event) {
        if (TraderIdentity.isExpected(event.getEntity().m_20148_(), event.getEntity().m_19880_()))
            event.setCanceled(true);
    }

    /**
     * Drops both maps' entries for this level's server and dimension, so no Villager references or
     * retries outlive the level. The server is matched by reference.
     */
    public void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        observedTraders.keySet().removeIf(key -> key.server() == level.m_7654_() && key.dimension().equals(level.m_46472_()));
        pendingSafezoneReconciles.keySet().removeIf(key -> key.server() == level.m_7654_() && key.dimension().equals(level.m_46472_()));
    }

    /**
     * Clears every entry belonging to the stopped server from both maps.
     */
    public void onServerStopped(ServerStoppedEvent event) {
        observedTraders.keySet().removeIf(key -> key.server() == event.getServer());
        pendingSafezoneReconciles.keySet().removeIf(key -> key.server() == event.getServer());
    }

    /**
     * Each map value is the earliest tick for the next retry, and the subtraction form skips
     * entries not yet due. Example: with an entry due at 1020, now 1015 gives -5 and is skipped,
     * while now 1020 gives 0 and runs. Iterating a ConcurrentHashMap while removing or putting is
     * permitted.
     */
    public void tickPendingSafezones(MinecraftServer server) {
        int now = server.m_129921_();
        for (var entry : pendingSafezoneReconciles.entrySet()) {
            TraderKey key = entry.getKey();
            if (key.server() != server || now - entry.getValue() < 0) continue;
            ServerLevel level = server.m_129880_(key.dimension());
            // Entries whose dimension no longer resolves to a level are discarded.
            if (level == null) {
                pendingSafezoneReconciles.remove(key);
                continue;
            }
            // Reschedules before reconciling. If the result is terminal, reconcileTracked removes
            // the entry, and otherwise its putIfAbsent keeps this now+20 value.
            pendingSafezoneReconciles.put(key, now + 20);
            reconcileTracked(level, key.settlementUuid());
        }
    }

    /**
     * Runs one reconciliation and decides whether this settlement stays in the retry schedule.
     */
    private void reconcileTracked(ServerLevel level, UUID settlementUuid) {
        ReconcileResult result = reconcileNow(level, settlementUuid);
        TraderKey key = new TraderKey(level.m_7654_(), level.m_46472_(), settlementUuid);
        // These results are final, either success or something waiting will not fix, so any
        // pending retry is cancelled. The rest are CHUNK_NOT_LOADED, WAITING_FOR_ENTITY_LOAD,
        // JOIN_IN_PROGRESS, WAITING_FOR_MATERIALIZATION, WAITING_FOR_SAFEZONE_BINDING,
        // TEMPORARILY_BLOCKED and CREATION_FAILED, and they fall through.
        if (result == ReconcileResult.PRESENT || result == ReconcileResult.SPAWNED
                || result == ReconcileResult.NON_CANONICAL_SETTLEMENT
                || result == ReconcileResult.WRONG_DIMENSION
                || result == ReconcileResult.MISSING_SETTLEMENT
                || result == ReconcileResult.MISSING_ANCHOR
                || result == ReconcileResult.INVALID_ANCHOR
                || result == ReconcileResult.UUID_CONFLICT) {
            pendingSafezoneReconciles.remove(key);
            return;
        }
        TraderSafezoneSavedData safezones = TraderSafezoneSavedData.find(level.m_7654_());
        // A retry is scheduled only when safezone state exists for the settlement. Without it,
        // only request or a chunk load will try again. putIfAbsent keeps an earlier due tick.
        if (safezones != null && safezones.state(settlementUuid).isPresent()) {
            pendingSafezoneReconciles.putIfAbsent(key, level.m_7654_().m_129921_() + 20);
        }
    }

    /**
     * Runs ordered checks and returns the first failing one as a result, then places the trader.
     * Checks that only read data come first. Activation is marked after the dimension check but
     * before the intended-area check, so an INVALID_ANCHOR settlement is still marked activated.
     */
    public ReconcileResult reconcileNow(ServerLevel level, UUID settlementUuid) {
        if (!MacroPlanTraderChain.permitsTrader(level.m_7654_(), settlementUuid)) {
            return ReconcileResult.NON_CANONICAL_SETTLEMENT;
        }
        SettlementIndexSavedData data = SettlementIndexSavedData.get(level.m_7654_());
        if (data.settlement(settlementUuid).isEmpty()) return ReconcileResult.MISSING_SETTLEMENT;
        if (TraderSafezoneService.missingRequiredBinding(level.m_7654_(), settlementUuid)) {
            return ReconcileResult.WAITING_FOR_SAFEZONE_BINDING;
        }
        if (!data.traderEnvironmentMaterialized(settlementUuid)) return ReconcileResult.WAITING_FOR_MATERIALIZATION;
        WorldTraderAnchor anchor = data.traderAnchor(settlementUuid).orElse(null);
        if (anchor == null) return ReconcileResult.MISSING_ANCHOR;
        MacroPlanTraderChain.validateLifecycleAnchor(level.m_7654_(), settlementUuid, anchor);
        if (!level.m_46472_().m_135782_().toString().equals(anchor.position().dimension())) {
            return ReconcileResult.WRONG_DIMENSION;
        }
        data.markTraderActivated(settlementUuid);
        if (anchor.intendedArea() == null || !anchor.intendedArea().contains(anchor.position())) {
            return ReconcileResult.INVALID_ANCHOR;
        }
        WorldTraderAnchor destination = destinationAnchor(level.m_7654_(), settlementUuid, anchor);
        BlockPos blockPos = destination.position().blockPos();
        // true also demands the entity-section check for each footprint chunk, which can yield
        // WAITING_FOR_ENTITY_LOAD. The join path passes false.
        ReconcileResult destinationReadiness = destinationReadiness(level, settlementUuid, anchor, destination, true);
        if (destinationReadiness != null) return destinationReadiness;
        UUID entityUuid = TraderIdentity.entityUuid(settlementUuid);
        TraderSpawnState state = data.traderState(settlementUuid);
        TraderKey key = new TraderKey(level.m_7654_(), level.m_46472_(), settlementUuid);
        // A null stored UUID means none has been recorded yet. Any stored UUID other than the
        // derived one is a conflict.
        if (state.entityUuid() != null && !entityUuid.equals(state.entityUuid())) {
            return ReconcileResult.UUID_CONFLICT;
        }
        if (!data.reserveTraderEntity(settlementUuid, entityUuid)) {
            return ReconcileResult.UUID_CONFLICT;
        }
        Entity existing = level.m_8791_(entityUuid);
        // While egress is active, an existing villager that keepsPosition accepts counts as
        // present. Otherwise the egress is aborted and the attempt is retried later.
        if (TraderSafezoneEgress.isActive(level.m_7654_(), settlementUuid)) {
            if (existing instanceof Villager villager && TraderSafezoneEgress.keepsPosition(level, settlementUuid, villager)) {
                return ReconcileResult.PRESENT;
            }
            TraderSafezoneEgress.abort(level.m_7654_(), settlementUuid);
            return ReconcileResult.TEMPORARILY_BLOCKED;
        }
        // An entity already holds the trader UUID. A non-villager is a conflict, and a villager is
        // reconfigured in place and its join observation discarded.
        if (existing != null) {
            if (!(existing instanceof Villager villager)) return ReconcileResult.UUID_CONFLICT;
            if (!anchorIsUsable(level, villager, blockPos, destination)) {
                return ReconcileResult.TEMPORARILY_BLOCKED;
            }
            configure(level, villager, settlementUuid, destination, blockPos);
            TraderSafezoneEgress.recoverClose(level, settlementUuid, villager);
            initializeOffers(villager, settlementUuid);
            observedTraders.remove(key);
            data.markTraderSpawned(settlementUuid, entityUuid);
            return ReconcileResult.PRESENT;
        }
        // No entity resolves yet, but a recent add of this UUID is still being observed, so
        // waiting avoids creating a second villager.
        if (observationInProgress(level, key, entityUuid)) return ReconcileResult.JOIN_IN_PROGRESS;
        Villager villager = EntityType.f_20492_.m_20615_(level);
        if (villager == null) return ReconcileResult.CREATION_FAILED;
        // The fixed UUID makes later lookups and the UUID check in onEntityJoin match this
        // instance.
        villager.m_20084_(entityUuid);
        float bodyYaw = (float) anchor.bodyYaw();
        // Centres on the block so the bounds check sees the final box. Example: block (10, 64, -3)
        // gives position (10.5, 64, -2.5).
        villager.m_7678_(blockPos.m_123341_() + 0.5, blockPos.m_123342_(), blockPos.m_123343_() + 0.5, bodyYaw, 0.0F);
        if (!anchorIsUsable(level, villager, blockPos, destination)) {
            return ReconcileResult.TEMPORARILY_BLOCKED;
        }
        // The finalize-spawn event fires before configure, so whatever configure sets (position,
        // name, tags, villager data) overrides changes made during that event.
        ForgeEventFactory.onFinalizeSpawn(villager, level, level.m_6436_(villager.m_20183_()),
                MobSpawnType.EVENT, null, null);
        configure(level, villager, settlementUuid, destination, blockPos);
        initializeOffers(villager, settlementUuid);
        // A false result from adding is reported as JOIN_IN_PROGRESS rather than failure, leaving
        // the next attempt to the retry schedule or the next trigger.
        if (!level.m_8860_(villager)) return ReconcileResult.JOIN_IN_PROGRESS;
        if (!villager.isAddedToWorld()) {
            removeObservation(key, villager);
            return ReconcileResult.TEMPORARILY_BLOCKED;
        }
        // Added, but the UUID does not resolve to this instance yet, so it is observed with the
        // current tick. Reconciles in the next 100 ticks then report JOIN_IN_PROGRESS instead of
        // spawning again.
        if (level.m_8791_(entityUuid) != villager) {
            observeTrader(key, villager, level.m_7654_().m_129921_());
            return ReconcileResult.JOIN_IN_PROGRESS;
        }
        removeObservation(key, villager);
        data.markTraderSpawned(settlementUuid, entityUuid);
        LOGGER.info("DTC trader {} spawned for settlement {} at {}", entityUuid, settlementUuid, blockPos);
        return ReconcileResult.SPAWNED;
    }

    /**
     * Applies the destination position and yaws, sets the flags and name, and adds the generic and
     * settlement tags that TraderIdentity and onEntityJoin read back. The villager data gets the
     * f_35598_ profession and the value 5.
     */
    private static void configure(ServerLevel level, Villager villager, UUID settlementUuid, WorldTraderAnchor anchor, BlockPos blockPos) {
        float bodyYaw = (float) anchor.bodyYaw();
        villager.m_7678_(blockPos.m_123341_() + 0.5, blockPos.m_123342_(), blockPos.m_123343_() + 0.5, bodyYaw, 0.0F);
        villager.m_5618_(bodyYaw);
        villager.m_5616_((float) anchor.headYaw());
        villager.m_21557_(true);
        villager.m_20331_(true);
        villager.m_21530_();
        villager.m_6593_(Component.m_237115_("entity.b7_settlements.trader"));
        villager.m_20049_("b7_settlements.trader");
        villager.m_20049_(TraderIdentity.settlementTag(settlementUuid));
        villager.m_34375_(villager.m_7141_()
                .m_35565_(VillagerProfession.f_35598_).m_35561_(5));
    }

    /**
     * Picks where the trader should stand. The activation anchor, the settlement's safezone state
     * (empty when there is no safezone saved data) and the safezone service's desired position are
     * combined by TraderSafezonePlacement.destination.
     */
    private static WorldTraderAnchor destinationAnchor(
            MinecraftServer server, UUID settlementUuid, WorldTraderAnchor anchor) {
        TraderSafezoneSavedData safezones = TraderSafezoneSavedData.find(server);
        return TraderSafezonePlacement.destination(
                anchor,
                safezones == null ? Optional.empty() : safezones.state(settlementUuid),
                TraderSafezoneService.desiredTraderPosition(server, settlementUuid));
    }

    /**
     * Returns null when every footprint chunk is ready, or the first blocking result. The
     * activation anchor, the destination and, when safezone state exists, the bunker anchor are
     * all checked. The LinkedHashSet skips anchors that compare equal.
     */
    private static ReconcileResult destinationReadiness(
            ServerLevel level, UUID settlementUuid, WorldTraderAnchor activationAnchor,
            WorldTraderAnchor destination, boolean requireEntitySections) {
        LinkedHashSet<WorldTraderAnchor> anchors = new LinkedHashSet<>();
        anchors.add(activationAnchor);
        anchors.add(destination);
        TraderSafezoneSavedData safezones = TraderSafezoneSavedData.find(level.m_7654_());
        if (safezones != null) {
            safezones.state(settlementUuid).ifPresent(state -> anchors.add(
                    TraderSafezonePlacement.bunker(activationAnchor, state)));
        }
        for (WorldTraderAnchor anchor : anchors) {
            BlockPos base = anchor.position().blockPos();
            // The footprint spans from base - width/2 to min + width - 1. Example: base x 15,
            // width 3 gives 14..16, so chunk columns 0..1, and >> 4 floors for negatives, as in -1
            // >> 4 = -1.
            int minX = base.m_123341_() - anchor.requiredFreeWidth() / 2;
            int minZ = base.m_123343_() - anchor.requiredFreeDepth() / 2;
            int maxX = minX + anchor.requiredFreeWidth() - 1;
            int maxZ = minZ + anchor.requiredFreeDepth() - 1;
            for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
                for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                    ChunkPos chunk = new ChunkPos(cx, cz);
                    // A null result from the chunk source for this column yields CHUNK_NOT_LOADED.
                    if (level.m_7726_().m_7131_(cx, cz) == null) {
                        return ReconcileResult.CHUNK_NOT_LOADED;
                    }
                    if (requireEntitySections && !level.m_143319_(chunk.m_45588_())) {
                        return ReconcileResult.WAITING_FOR_ENTITY_LOAD;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Does not create offers. It only logs an error when the villager's offer list is empty.
     */
    private static void initializeOffers(Villager villager, UUID settlementUuid) {
        if (villager.m_6616_().isEmpty()) {
            LOGGER.error("DTC trader {} has no merchant offers", settlementUuid);
        }
    }

    /**
     * Requires all of these: the floor block below passes its upward-face check; the villager box
     * lies inside the intended area; every block of the free volume (width by depth by height,
     * starting at the destination's y) has an empty fluid state and empty collision; and the final
     * level check on the villager and box passes.
     */
    private static boolean anchorIsUsable(
            ServerLevel level, Villager villager, BlockPos blockPos, WorldTraderAnchor anchor) {
        BlockPos floor = blockPos.m_7495_();
        AABB bounds = destinationBounds(villager, blockPos);
        if (!level.m_46739_(floor) || !insideIntendedArea(bounds, anchor)) return false;
        if (!level.m_8055_(floor).m_60783_(level, floor, Direction.UP)) return false;
        // Uses the same offset as destinationReadiness. Width 3 gives dx -1..1, while width 4
        // gives dx -2..1, so even widths extend one block further toward negative x.
        int xOrigin = -(anchor.requiredFreeWidth() / 2);
        int zOrigin = -(anchor.requiredFreeDepth() / 2);
        for (int dx = xOrigin; dx < xOrigin + anchor.requiredFreeWidth(); dx++) {
            for (int dz = zOrigin; dz < zOrigin + anchor.requiredFreeDepth(); dz++) {
                for (int dy = 0; dy < anchor.requiredFreeHeight(); dy++) {
                    BlockPos pos = blockPos.m_7918_(dx, dy, dz);
                    if (!level.m_46739_(pos)) return false;
                    if (!level.m_6425_(pos).m_76178_()) return false;
                    if (!level.m_8055_(pos)
                            .m_60812_(level, pos).m_83281_()) return false;
                }
            }
        }
        return level.m_45756_(villager, bounds);
    }

    /** Trader movement constraints use the horizontal body box plus entity height. */
    private static AABB destinationBounds(Villager villager, BlockPos blockPos) {
        // Keeps the villager's current box size but re-centres it on the block centre with its
        // bottom at the block's y. Example: a 0.6 by 1.95 box at block (10, 64, 5) becomes x
        // 10.2..10.8, y 64..65.95, z 5.2..5.8.
        AABB current = villager.m_20191_();
        double halfWidth = (current.f_82291_ - current.f_82288_) * 0.5;
        double halfDepth = (current.f_82293_ - current.f_82290_) * 0.5;
        double height = current.f_82292_ - current.f_82289_;
        double centerX = blockPos.m_123341_() + 0.5;
        double centerZ = blockPos.m_123343_() + 0.5;
        return new AABB(centerX - halfWidth, blockPos.m_123342_(), centerZ - halfDepth,
                centerX + halfWidth, blockPos.m_123342_() + height, centerZ + halfDepth);
    }

    /**
     * A null area never contains anything. Area bounds are inclusive block coordinates, so the far
     * face is max + 1.0. Example: maxX 10 allows the box to reach x 11.0.
     */
    private static boolean insideIntendedArea(AABB bounds, WorldTraderAnchor anchor) {
        if (anchor.intendedArea() == null) return false;
        BlockBox area = anchor.intendedArea().bounds();
        return bounds.f_82288_ >= area.minX() && bounds.f_82291_ <= area.maxX() + 1.0
                && bounds.f_82289_ >= area.minY() && bounds.f_82292_ <= area.maxY() + 1.0
                && bounds.f_82290_ >= area.minZ() && bounds.f_82293_ <= area.maxZ() + 1.0;
    }

    /**
     * Returns true when this villager now holds the key, or already held it. A different villager
     * with an unexpired observation makes it return false. An expired one is swapped out with a
     * conditional replace, and the loop retries if the value changed in between.
     */
    private boolean observeTrader(TraderKey key, Villager villager, int tick) {
        JoinObservation next;
        JoinObservation existing;
        // Retry while an expired observation is concurrently swapped out by someone else.
        do {
            next = new JoinObservation(villager, tick);
            existing = observedTraders.putIfAbsent(key, next);
            if (existing == null || existing.entity() == villager) return true;
            if (!observationExpired(existing, tick)) return false;
        } while (!observedTraders.replace(key, existing, next));
        return true;
    }

    /**
     * True only for an observation of the same UUID, in this level and unexpired. A stale one is
     * removed with remove(key, value), so an observation stored concurrently survives.
     */
    private boolean observationInProgress(ServerLevel level, TraderKey key, UUID expectedUuid) {
        JoinObservation observation = observedTraders.get(key);
        if (observation == null || !expectedUuid.equals(observation.entity().m_20148_())) return false;
        int tick = level.m_7654_().m_129921_();
        if (observation.entity().m_9236_() != level || observationExpired(observation, tick)) {
            observedTraders.remove(key, observation);
            return false;
        }
        return true;
    }

    /**
     * Expired when the entity's m_213877_ check holds, or when its age reaches
     * JOIN_REGISTRATION_TIMEOUT_TICKS.
     */
    private static boolean observationExpired(JoinObservation observation, int tick) {
        return observation.entity().m_213877_()
                || tick - observation.seenTick() >= JOIN_REGISTRATION_TIMEOUT_TICKS;
    }

    /**
     * Removes the entry only when it belongs to this villager instance, leaving another villager's
     * claim in place.
     */
    private void removeObservation(TraderKey key, Villager villager) {
        JoinObservation observation = observedTraders.get(key);
        if (observation != null && observation.entity() == villager) observedTraders.remove(key, observation);
    }

    /**
     * Records the observed villager instance and the tick its join was first seen.
     */
    private record JoinObservation(Villager entity, int seenTick) {}

    /**
     * Identifies one settlement's trader within one server and dimension. The unload and stop
     * handlers match on the first two parts.
     */
    private record TraderKey(MinecraftServer server, ResourceKey<Level> dimension, UUID settlementUuid) {}
    /**
     * Joins in flight, used to hold off a duplicate spawn until the entity resolves or the
     * observation expires.
     */
    private final Map<TraderKey, JoinObservation> observedTraders = new ConcurrentHashMap<>();
    /**
     * Earliest tick of the next retry for each settlement with safezone state whose last result
     * was non-terminal.
     */
    private final Map<TraderKey, Integer> pendingSafezoneReconciles = new ConcurrentHashMap<>();

    /**
     * SPAWNED and PRESENT are the successes. reconcileTracked treats them, the identity, anchor
     * and dimension failures and UUID_CONFLICT as terminal, and all other values as retryable.
     */
    public enum ReconcileResult {
        SPAWNED,
        PRESENT,
        MISSING_SETTLEMENT,
        MISSING_ANCHOR,
        INVALID_ANCHOR,
        WRONG_DIMENSION,
        CHUNK_NOT_LOADED,
        WAITING_FOR_ENTITY_LOAD,
        JOIN_IN_PROGRESS,
        WAITING_FOR_MATERIALIZATION,
        WAITING_FOR_SAFEZONE_BINDING,
        TEMPORARILY_BLOCKED,
        UUID_CONFLICT,
        CREATION_FAILED,
        NON_CANONICAL_SETTLEMENT
    }
}
