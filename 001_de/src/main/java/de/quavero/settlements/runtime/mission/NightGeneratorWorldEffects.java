/*
 * Plays sound and particle feedback for a generator mission and, on completion, places leased
 * light blocks above the generator block. Each effect method first resolves its target through
 * loadedTarget, so nothing happens for a null target, a target in another dimension or one whose
 * chunk is not loaded. completed turns LIGHT_OFFSETS into candidate positions and passes slot
 * lookup, placement checks and placement to ensureLightLeases. It succeeds only when the returned
 * count equals LIGHT_COUNT. Lease IDs from lightLeaseId are stored in SettlementIndexSavedData,
 * which is how clearPowerLights and persistedLightMissions find them again using only the server.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;

/// Sound and particle effects for scripted generator attempts on a stationary
/// generator block.
///
/// On completion a leased light block is placed above the generator. The call
/// reports success only when every light slot is placed or repaired. The leased
/// lights are removed again through [#clearPowerLights].
final class NightGeneratorWorldEffects {
    static final String STATIONARY_GENERATOR_ID = "doomsday_decoration:fixedgenerator";
    private static final String LIGHT_LEASE_PREFIX = "night-generator-light:";
    private static final int LIGHT_COUNT = 1;
    /**
     * Cleanup and lease-ID parsing allow two slots although one light is placed: lightLeaseId
     * accepts indices 0 and 1, and clearPowerLights also restores a lease stored under slot 1.
     */
    private static final int RESTORABLE_LIGHT_LEASE_SLOTS =
            Math.max(2, LIGHT_COUNT);
    /**
     * Each entry is added to the generator position to give a candidate light position; (0,1,0) is
     * the block directly above.
     */
    private static final List<BlockPos> LIGHT_OFFSETS = List.of(
            new BlockPos(0, 1, 0));
    /**
     * Places, repairs and restores the leased blocks for both completed and clearPowerLights.
     */
    private final TemporaryBlockStateService temporaryBlocks;

    NightGeneratorWorldEffects() {
        this(new TemporaryBlockStateService());
    }

    NightGeneratorWorldEffects(TemporaryBlockStateService temporaryBlocks) {
        // Rejects a null service when the object is built, instead of failing later inside
        // completed or clearPowerLights.
        this.temporaryBlocks = Objects.requireNonNull(
                temporaryBlocks, "temporaryBlocks");
    }

    static boolean isStationaryGenerator(BlockState state) {
        // completed and completionAcknowledged use this to confirm the generator block is still at
        // the target.
        return B7Auftrag.generatorBlock(state);
    }

    static boolean isStationaryGeneratorId(String blockId) {
        return B7Auftrag.generatorKennung(blockId);
    }

    void attemptStarted(ServerLevel level, WorldPoint target, int requiredSuccesses) {
        BlockPos effectTarget = loadedTarget(level, target);
        if (effectTarget == null) {
            return;
        }
        // The pitch of this first sound is 0.72 when one success is required and 0.62 for any
        // other count; five particles follow.
        level.m_5594_(null, effectTarget, SoundEvents.f_12312_,
                SoundSource.BLOCKS, 0.8F,
                requiredSuccesses == 1 ? 0.72F : 0.62F);
        level.m_5594_(null, effectTarget, SoundEvents.f_12070_,
                SoundSource.BLOCKS, 0.7F, 0.58F);
        emitSmoke(level, effectTarget, 5);
    }

    void animate(
            ServerLevel level, WorldPoint target, boolean spawnSmoke,
            boolean playSound) {
        // Returns before any lookup when neither effect is requested.
        if (!spawnSmoke && !playSound) {
            return;
        }
        BlockPos effectTarget = loadedTarget(level, target);
        if (effectTarget == null) {
            return;
        }
        if (spawnSmoke) {
            // Two particles, fewer than the five in attemptStarted and the seven in retryRequired.
            emitSmoke(level, effectTarget, 2);
        }
        if (playSound) {
            level.m_5594_(null, effectTarget,
                    SoundEvents.f_12070_,
                    SoundSource.BLOCKS, 0.65F, 0.58F);
        }
    }

    void retryRequired(ServerLevel level, WorldPoint target) {
        BlockPos effectTarget = loadedTarget(level, target);
        if (effectTarget == null) {
            return;
        }
        level.m_5594_(null, effectTarget, SoundEvents.f_12311_,
                SoundSource.BLOCKS, 0.85F, 0.64F);
        emitSmoke(level, effectTarget, 7);
    }

    boolean completed(
            ServerLevel level, WorldPoint target, UUID missionUuid) {
        // Returns false without placing anything when the target is unloaded, in another dimension
        // or no longer a stationary generator; otherwise the result is true only when exactly
        // LIGHT_COUNT slots are placed or repaired, so with one slot a single failed placement
        // makes the call false.
        BlockPos targetPos = loadedTarget(level, target);
        if (targetPos == null
                || !isStationaryGenerator(level.m_8055_(targetPos))) {
            return false;
        }
        // One light block state with its LightBlock level property set to 15, used for every slot.
        BlockState emissiveState = Blocks.f_152480_.m_49966_()
                .m_61124_(LightBlock.f_153657_, 15);
        SettlementIndexSavedData index = SettlementIndexSavedData.get(
                level.m_7654_());
        // With the single offset, a generator at (10, 64, -3) gives the one candidate (10, 65,
        // -3).
        List<BlockPos> candidates = LIGHT_OFFSETS.stream()
                .map(targetPos::m_121955_).toList();
        // A slot's stored lease counts only in this level's dimension; a new position needs a
        // loaded chunk and a current state passing m_60795_, and placement rechecks the chunk and
        // uses the slot's own lease ID so the snapshot can be found again per slot.
        return completeLightSet(ensureLightLeases(
                LIGHT_COUNT, candidates,
                slot -> index.blockSnapshot(lightLeaseId(
                        missionUuid, slot))
                        .filter(lease -> lease.position().dimension().equals(
                                level.m_46472_().m_135782_().toString()))
                        .map(lease -> lease.position().blockPos())
                        // A stored lease is reused only while it still points
                        // at one of the light positions above this generator.
                        .filter(candidates::contains),
                position -> chunkLoaded(level, position)
                        && level.m_8055_(position).m_60795_(),
                (position, slot) -> chunkLoaded(level, position)
                        && temporaryBlocks.placeOrRepair(
                                level, position, emissiveState,
                                lightLeaseId(missionUuid, slot))));
    }

    void completionAcknowledged(ServerLevel level, WorldPoint target) {
        // Plays one sound, and only while the generator block is still present at a loaded target.
        BlockPos effectTarget = loadedTarget(level, target);
        if (effectTarget == null
                || !isStationaryGenerator(level.m_8055_(effectTarget))) {
            return;
        }
        level.m_5594_(null, effectTarget, SoundEvents.f_12444_,
                SoundSource.BLOCKS, 1.0F, 0.9F);
    }

    /// Whether the number of successfully leased lights equals the required count.
    static boolean completeLightSet(int requiredLights) {
        // The argument is the count from ensureLightLeases; with LIGHT_COUNT 1, a count of 1 gives
        // true and 0 gives false.
        return requiredLights == LIGHT_COUNT;
    }

    /// Ensures every light slot has a placed or repaired lease, reusing a slot's
    /// existing lease target where present. Returns the number of successful slots.
    static <P> int ensureLightLeases(
            int requiredLights, List<P> candidates,
            IntFunction<Optional<P>> existingTarget,
            Predicate<P> candidateAllowed,
            IndexedPredicate<P> placeOrRepair) {
        // A negative count throws; zero skips both loops and returns 0.
        if (requiredLights < 0) {
            throw new IllegalArgumentException("lightCount must be non-negative");
        }
        Objects.requireNonNull(candidates, "candidates");
        Objects.requireNonNull(existingTarget, "existingTarget");
        Objects.requireNonNull(candidateAllowed, "candidateAllowed");
        Objects.requireNonNull(placeOrRepair, "placeOrRepair");
        // First pass: every slot's stored target is reserved before any new candidate is chosen,
        // so a free slot cannot take a position another slot already leases.
        List<Optional<P>> durableTargets = new ArrayList<>(requiredLights);
        Set<P> reserved = new HashSet<>();
        for (int index = 0; index < requiredLights; index++) {
            // existingTarget must return an Optional; a null result throws here.
            Optional<P> target = Objects.requireNonNull(
                    existingTarget.apply(index), "existingTarget result");
            durableTargets.add(target);
            target.ifPresent(reserved::add);
        }
        int repaired = 0;
        // A slot with a stored target retries only that target, skipping candidateAllowed and
        // never falling back to candidates. A slot without one takes the first unreserved, allowed
        // candidate that placeOrRepair accepts, and the labelled continue moves to the next slot.
        // For example, one slot with no stored lease and a placeable candidate gives 1, and a
        // failed placement with no other candidate gives 0.
        candidates: for (int index = 0; index < requiredLights; index++) {
            Optional<P> existing = durableTargets.get(index);
            if (existing.isPresent()) {
                if (placeOrRepair.test(existing.get(), index)) {
                    repaired++;
                }
                continue;
            }
            for (P candidate : candidates) {
                if (reserved.contains(candidate)
                        || !candidateAllowed.test(candidate)) {
                    continue;
                }
                if (placeOrRepair.test(candidate, index)) {
                    // Reserving the placed position keeps later slots from choosing it too.
                    reserved.add(candidate);
                    repaired++;
                    continue candidates;
                }
            }
        }
        return repaired;
    }

    /// Restores every stored light lease of a mission. Returns false if any
    /// lease could not be restored.
    boolean clearPowerLights(MinecraftServer server, UUID missionUuid) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(missionUuid, "missionUuid");
        SettlementIndexSavedData index = SettlementIndexSavedData.get(server);
        // Starts true and can only turn false; the restore call is evaluated before the &&
        // repairedAll term, so later leases are still restored after an earlier failure.
        boolean repairedAll = true;
        for (int slot = 0; slot < RESTORABLE_LIGHT_LEASE_SLOTS; slot++) {
            String leaseId = lightLeaseId(missionUuid, slot);
            StoredBlockSnapshot lease = index.blockSnapshot(leaseId).orElse(null);
            // A slot with no stored snapshot is skipped and does not affect the result.
            if (lease == null) {
                continue;
            }
            // The level is found by the dimension string stored in the lease; if no level of the
            // server matches, the slot counts as a failure.
            ServerLevel level = serverLevel(server, lease.position().dimension());
            repairedAll = (level != null
                    && temporaryBlocks.restore(level, leaseId)) && repairedAll;
        }
        return repairedAll;
    }

    /// Returns mission owners with at least one generator-light lease.
    List<UUID> persistedLightMissions(MinecraftServer server) {
        // Keeps the prefixed lease IDs that lightMissionUuid decodes, merges the up to two slots
        // of one mission into one entry and sorts by UUID ordering.
        return SettlementIndexSavedData.get(server).blockSnapshotLeaseIds(
                LIGHT_LEASE_PREFIX).stream()
                .map(NightGeneratorWorldEffects::lightMissionUuid)
                .flatMap(Optional::stream)
                .distinct()
                .sorted()
                .toList();
    }

    static String lightLeaseId(UUID missionUuid, int index) {
        // Only 0 and 1 are accepted; slot 0 yields the prefix, the UUID string, a colon and 0.
        if (index < 0 || index >= RESTORABLE_LIGHT_LEASE_SLOTS) {
            throw new IllegalArgumentException(
                    "night-generator light index outside supported range");
        }
        return LIGHT_LEASE_PREFIX + missionUuid + ":" + index;
    }

    /// Decodes only canonical generator-light leases. The returned owner is not
    /// proof that a mission still exists.
    static Optional<UUID> lightMissionUuid(String leaseId) {
        if (leaseId == null || !leaseId.startsWith(LIGHT_LEASE_PREFIX)) {
            return Optional.empty();
        }
        // The prefix itself ends in a colon, so an ID with no further colon has lastSeparator one
        // below the prefix length and is rejected, as is a colon directly after the prefix (empty
        // UUID) or at the end (empty index).
        int lastSeparator = leaseId.lastIndexOf(':');
        if (lastSeparator <= LIGHT_LEASE_PREFIX.length()
                || lastSeparator == leaseId.length() - 1) {
            return Optional.empty();
        }
        try {
            UUID mission = UUID.fromString(leaseId.substring(
                    LIGHT_LEASE_PREFIX.length(), lastSeparator));
            // Rebuilding the ID and comparing it rejects text that parses but is not in the exact
            // form lightLeaseId writes, such as the index 01; an index of 2 or more makes
            // lightLeaseId throw, which is caught below.
            return leaseId.equals(lightLeaseId(mission, Integer.parseInt(
                    leaseId.substring(lastSeparator + 1))))
                    ? Optional.of(mission)
                    : Optional.empty();
        } catch (IllegalArgumentException malformed) {
            // Also catches the NumberFormatException from parseInt, which is a subclass of
            // IllegalArgumentException.
            return Optional.empty();
        }
    }

    private static void emitSmoke(
            ServerLevel level, BlockPos target, int amount) {
        // Particles start at the block's horizontal centre (x and z plus 0.5), 1.15 above its
        // base, with spreads 0.22, 0.12 and 0.22 and speed 0.015.
        level.m_8767_(ParticleTypes.f_123762_,
                target.m_123341_() + 0.5D, target.m_123342_() + 1.15D,
                target.m_123343_() + 0.5D, amount, 0.22D, 0.12D, 0.22D, 0.015D);
    }

    private static BlockPos loadedTarget(ServerLevel level, WorldPoint target) {
        // Dimensions are compared as the string form of the level's key location, the same form
        // WorldPoint and stored leases carry.
        if (target == null
                || !target.dimension().equals(level.m_46472_().m_135782_().toString())) {
            return null;
        }
        BlockPos position = target.blockPos();
        return chunkLoaded(level, position) ? position : null;
    }

    private static boolean chunkLoaded(ServerLevel level, BlockPos position) {
        // Shifting by 4 turns block coordinates into chunk coordinates and rounds negatives down,
        // so x = -1 falls in chunk -1 and x = 31 in chunk 1; a non-null chunk lookup counts as
        // loaded.
        return level.m_7726_().m_7131_(
                position.m_123341_() >> 4, position.m_123343_() >> 4) != null;
    }

    private static ServerLevel serverLevel(
            MinecraftServer server, String dimension) {
        // Linear scan of the server's levels; null when no dimension string matches.
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(dimension)) {
                return level;
            }
        }
        return null;
    }

    /**
     * Predicate that also receives the slot index, so placement can use that slot's own lease ID.
     */
    @FunctionalInterface
    interface IndexedPredicate<P> {
        boolean test(P value, int slot);
    }
}
