/*
 * Decides which zombie wave, if any, a buried supply search should spawn next. It checks the
 * caller's state and returns nothing in any of these cases: the fight is not visible, the
 * container is taken, zombies are still alive, no stage is reached, or no accepted dig is deep
 * enough. Otherwise it picks the lowest reached refinement stage not yet spawned. Wave and zombie
 * ids are name-based UUIDs built from the quest id, stage and slot, so the same inputs give the
 * same ids.
 */
package de.quavero.settlements.runtime.mission;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Deterministic excavation waves for one active quest. */
public final class BuriedSupplyWavePolicy {
    public static final int MINIMUM_DIG_DEPTH = 2;
    public static final int MAX_LIVING_EXCAVATION_ZOMBIES = 4;

    private BuriedSupplyWavePolicy() {}

    public static Optional<Wave> next(BuriedSupplySearch search, int difficultyTier,
            Set<Integer> spawnedStages, int liveExcavationZombies,
            boolean containerTaken, boolean engagementVisible) {
        Objects.requireNonNull(search, "search");
        Objects.requireNonNull(spawnedStages, "scheduledStages");
        // Rejects a tier outside 1..6 and a negative live count. It also rejects spawned stages
        // that are null, outside 1..search.stage(), or more numerous than refinementStages().
        if (difficultyTier < 1 || difficultyTier > 6 || liveExcavationZombies < 0
                || spawnedStages.size() > search.refinementStages()
                || spawnedStages.stream().anyMatch(stage -> stage == null
                        || stage < 1 || stage > search.stage())) {
            throw new IllegalArgumentException("invalid excavation wave state");
        }
        // A dig counts once its depth below maximumDigY reaches MINIMUM_DIG_DEPTH. With
        // maximumDigY 70, a cell at y 69 has depth 70 - 69 + 1 = 2 and qualifies, while y 70 gives
        // 1 and does not.
        if (!engagementVisible || containerTaken || liveExcavationZombies != 0
                || search.stage() == 0
                || search.acceptedDigs().stream().noneMatch(cell -> search.maximumDigY()
                        - cell.y() + 1 >= MINIMUM_DIG_DEPTH)) return Optional.empty();
        for (int stage = 1; stage <= search.stage(); stage++) {
            if (!spawnedStages.contains(stage)) {
                // Integer division steps the count up every two tiers: tier 1 or 2 gives 2, tier 3
                // or 4 gives 3, tier 5 or 6 gives 4. That stays within the record's
                // 2..MAX_LIVING_EXCAVATION_ZOMBIES bound.
                int count = 2 + (difficultyTier - 1) / 2;
                UUID waveId = UUID.nameUUIDFromBytes(
                        ("dtc-buried-wave-v1:" + search.questId() + ":" + stage)
                                .getBytes(StandardCharsets.UTF_8));
                return Optional.of(new Wave(waveId, search.questId(), stage, count));
            }
        }
        return Optional.empty();
    }

    public record Wave(UUID waveId, UUID questId, int refinementStage, int zombieCount) {
        public Wave {
            Objects.requireNonNull(waveId, "waveId");
            Objects.requireNonNull(questId, "questId");
            // Stages above 16 or counts outside 2..4 fail construction, whether the record is
            // built here or by any other caller.
            if (refinementStage < 1 || refinementStage > 16
                    || zombieCount < 2 || zombieCount > MAX_LIVING_EXCAVATION_ZOMBIES) {
                throw new IllegalArgumentException("unbounded excavation wave");
            }
        }

        public UUID entityId(int entityIndex) {
            if (entityIndex < 0 || entityIndex >= zombieCount) {
                throw new IllegalArgumentException("invalid wave slot");
            }
            // Each slot's id is derived from the wave id plus the index, so slot 0 of a given wave
            // always maps to the same UUID.
            return UUID.nameUUIDFromBytes((waveId + ":" + entityIndex)
                    .getBytes(StandardCharsets.UTF_8));
        }
    }
}
