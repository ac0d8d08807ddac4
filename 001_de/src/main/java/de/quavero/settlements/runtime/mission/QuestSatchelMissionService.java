/*
 * Places a quest satchel as a leased temporary block at a fetch candidate chosen through the
 * settlement API, and later puts back the block it replaced. activate selects a candidate and
 * places the satchel; collect restores the block and clears the fetch assignment but keeps the
 * objective lease; finish restores, clears and also releases that lease. All three find the
 * satchel by the one lease ID built by leaseId from the mission UUID.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.FetchAssignment;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.api.WorldFetchCandidate;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.registry.QuestSupplyKind;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/// Leases and restores quest satchels for fetch missions.
public final class QuestSatchelMissionService {
    private final TemporaryBlockStateService temporaryBlocks;

    public QuestSatchelMissionService() {
        this(new TemporaryBlockStateService());
    }

    public QuestSatchelMissionService(TemporaryBlockStateService temporaryBlocks) {
        this.temporaryBlocks = temporaryBlocks;
    }

    /// Activates a fetch mission using the `FETCH_SUPPLIES` mission type.
    public Optional<FetchAssignment> activate(
            ServerLevel level,
            UUID targetPoiUuid,
            UUID missionUuid,
            int rollbackEpoch,
            Predicate<WorldFetchCandidate> currentlyValid) {
        // Supplies the default mission type, which decides the satchel's supply kind.
        return activate(
                level, targetPoiUuid, missionUuid, rollbackEpoch,
                "FETCH_SUPPLIES", currentlyValid);
    }

    /// Selects a loaded, replaceable fetch candidate in this level and places a
    /// leased quest satchel there whose supply kind follows the mission type.
    public Optional<FetchAssignment> activate(
            ServerLevel level,
            UUID targetPoiUuid,
            UUID missionUuid,
            int rollbackEpoch,
            String missionType,
            Predicate<WorldFetchCandidate> currentlyValid) {
        SettlementApi api = DtcSettlementsApi.get(level.m_7654_());
        Objects.requireNonNull(currentlyValid, "currentlyValid");
        // The API gets a filter that accepts a candidate only in this level's dimension, at a
        // loaded position whose current block is replaceable, and only if the caller's
        // currentlyValid check passes.
        Optional<FetchAssignment> selected = api.selectFetchCandidate(
                targetPoiUuid, missionUuid, rollbackEpoch, candidate -> {
                    WorldPoint position = candidate.position();
                    if (!position.dimension().equals(
                            level.m_46472_().m_135782_().toString())) {
                        return false;
                    }
                    BlockPos blockPos = position.blockPos();
                    return level.m_46805_(blockPos)
                            && level.m_8055_(blockPos)
                            .m_247087_()
                            && currentlyValid.test(candidate);
                });
        if (selected.isEmpty()) {
            return Optional.empty();
        }
        WorldPoint position = selected.get().position();
        // The position of the returned assignment is checked again; one in another dimension
        // places nothing and gives an empty result.
        if (!position.dimension().equals(
                level.m_46472_().m_135782_().toString())) {
            return Optional.empty();
        }
        BlockState satchel = RuntimeBlocks.QUEST_SATCHEL.get()
                .m_49966_().m_61124_(
                        RuntimeBlocks.QUEST_SUPPLY_KIND,
                        QuestSupplyKind.forMissionType(missionType));
        // If the leased placement fails, the result is empty.
        if (!temporaryBlocks.place(
                level, position.blockPos(), satchel, leaseId(missionUuid))) {
            return Optional.empty();
        }
        return selected;
    }

    /// Restores the satchel and clears the fetch assignment while keeping the
    /// mission's objective lease.
    public boolean collect(
            ServerLevel level, UUID targetPoiUuid, UUID missionUuid) {
        // The restore is passed as a supplier so it runs only inside collectKeepingMissionLease
        // once its checks pass.
        return collectKeepingMissionLease(
                SettlementIndexSavedData.get(level.m_7654_()),
                targetPoiUuid,
                missionUuid,
                level.m_46472_().m_135782_().toString(),
                () -> temporaryBlocks.restore(level, leaseId(missionUuid)));
    }

    /// Under the index lock, checks lease ownership, the assignment and the
    /// satchel snapshot position, restores the block and then clears the fetch
    /// assignment.
    static boolean collectKeepingMissionLease(
            SettlementIndexSavedData index,
            UUID targetPoiUuid,
            UUID missionUuid,
            String selectedDimension,
            BooleanSupplier restoreLease) {
        Objects.requireNonNull(index, "index");
        Objects.requireNonNull(restoreLease, "restore");
        // Checks, restore and clear all run while holding the index object's monitor, so code
        // synchronizing on the same index cannot change the assignment or lease between them.
        synchronized (index) {
            if (!index.ownsObjectiveLease(targetPoiUuid, missionUuid)) {
                return false;
            }
            FetchAssignment assignment = index.fetchAssignment(missionUuid)
                    .orElse(null);
            // The assignment must exist, belong to the target PoI and lie in the dimension collect
            // was called with; a null dimension fails.
            if (assignment == null
                    || !assignment.poiUuid().equals(targetPoiUuid)
                    || selectedDimension == null
                    || !assignment.position().dimension().equals(selectedDimension)) {
                return false;
            }
            StoredBlockSnapshot lease = index.blockSnapshot(
                    leaseId(missionUuid)).orElse(null);
            // The stored snapshot must sit exactly at the assigned position; restoreLease runs
            // only after that, and a failed restore leaves the assignment in place.
            if (lease == null
                    || !lease.position().equals(assignment.position())
                    || !restoreLease.getAsBoolean()) {
                return false;
            }
            // On success only the fetch assignment is cleared; the objective lease stays held.
            return index.clearFetchAssignment(missionUuid, targetPoiUuid);
        }
    }

    /// Restores the satchel, clears the fetch assignment and releases the
    /// objective lease.
    public boolean finish(
            ServerLevel level, UUID targetPoiUuid, UUID missionUuid) {
        // Restoring first means a failed restore leaves both the assignment and the objective
        // lease untouched.
        if (!temporaryBlocks.restore(level, leaseId(missionUuid))) {
            return false;
        }
        SettlementIndexSavedData index = SettlementIndexSavedData.get(
                level.m_7654_());
        // The results of clear and release are not checked; true reflects only the successful
        // restore.
        index.clearFetchAssignment(missionUuid, targetPoiUuid);
        index.release(targetPoiUuid, missionUuid);
        return true;
    }

    /// Lease ID of a mission's quest satchel.
    public static String leaseId(UUID missionUuid) {
        // The fetch: prefix keeps these IDs apart from the rally: and night-generator-light: lease
        // IDs in this package.
        return "fetch:" + missionUuid;
    }
}
