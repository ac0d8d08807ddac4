/*
 * Picks up to limit candidates from an ordered list, greedily favouring variety in POI, then
 * mission type, then mission family. Each candidate's keys are computed once up front, and each
 * round scores the remaining candidates against the sets already used. The chosen candidate moves
 * to the result, and its keys are added to those sets.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.economy.MissionRewardService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Selects up to a limit of candidates, preferring a new POI, then a new mission
 * type, then a new family; ties go to the earlier candidate. The input list is
 * not changed.
 */
final class MissionOfferDiversitySelector {
    private MissionOfferDiversitySelector() {}

    static <T> List<T> select(
            List<T> ordered,
            int limit,
            Function<? super T, UUID> poiKey,
            Function<? super T, MissionRewardService.MissionType> typeKey) {
        Objects.requireNonNull(ordered, "ordered candidates");
        Objects.requireNonNull(poiKey, "POI key function");
        Objects.requireNonNull(typeKey, "mission type function");
        // Negative limits are rejected, while zero or an empty input return an empty list without
        // calling the key functions.
        if (limit < 0) {
            throw new IllegalArgumentException("selection limit must not be negative");
        }
        if (limit == 0 || ordered.isEmpty()) {
            return List.of();
        }
        List<KeyedCandidate<T>> remaining = new ArrayList<>(ordered.size());
        // Kept parallel to remaining by index: both lists are appended together and removed at the
        // same index, which pairs each candidate with its type.
        List<MissionRewardService.MissionType> remainingTypes = new ArrayList<>(ordered.size());
        for (T source : ordered) {
            T value = Objects.requireNonNull(source, "mission candidate");
            UUID poiUuid = Objects.requireNonNull(poiKey.apply(value), "mission candidate POI UUID");
            MissionRewardService.MissionType type = Objects.requireNonNull(
                    typeKey.apply(value), "mission candidate type");
            remaining.add(new KeyedCandidate<>(
                    value,
                    poiUuid,
                    familie(type)));
            remainingTypes.add(type);
        }
        List<T> selected = new ArrayList<>(Math.min(limit, remaining.size()));
        // POI diversity dominates type diversity, which dominates family diversity.
        Set<UUID> usedPois = new HashSet<>();
        Set<MissionRewardService.MissionType> usedTypes =
                EnumSet.noneOf(MissionRewardService.MissionType.class);
        Set<MissionFamily> usedFamilies = new HashSet<>();

        while (selected.size() < limit && !remaining.isEmpty()) {
            int bestIndex = -1;
            int bestScore = -1;
            for (int i = 0; i < remaining.size(); i++) {
                KeyedCandidate<T> candidate = remaining.get(i);
                // The weights make a new POI outrank any mix of the other two: a new POI with a
                // seen type and family scores 4, beating a seen POI with a new type and family at
                // 3.
                int score = (usedPois.contains(candidate.poiUuid()) ? 0 : 4)
                        + (usedTypes.contains(remainingTypes.get(i)) ? 0 : 2)
                        + (usedFamilies.contains(candidate.family()) ? 0 : 1);
                // Strict comparison keeps the earliest candidate among equal scores; bestScore
                // starts at -1, so the first candidate always sets bestIndex and the remove below
                // never sees -1.
                if (score > bestScore) {
                    bestScore = score;
                    bestIndex = i;
                    // 7 is the highest possible score, so no later candidate can beat it.
                    if (score == 7) {
                        break; // Already new POI, new type and new family.
                    }
                }
            }
            KeyedCandidate<T> selectedCandidate = remaining.remove(bestIndex);
            MissionRewardService.MissionType selectedType = remainingTypes.remove(bestIndex);
            selected.add(selectedCandidate.value());
            usedPois.add(selectedCandidate.poiUuid());
            usedTypes.add(selectedType);
            usedFamilies.add(selectedCandidate.family());
        }
        return List.copyOf(selected);
    }

    private enum MissionFamily {
        BURIED, FETCH, CLEAR, COMBINED, GENERATOR, ROUTE
    }

    private record KeyedCandidate<T>(T value, UUID poiUuid, MissionFamily family) {}

    /**
     * Groups related mission types into one family, for example the three fetch types all map to
     * FETCH, so a second fetch offer gains no family bonus.
     */
    private static MissionFamily familie(MissionRewardService.MissionType type) {
        return switch (type) {
            case BURIED_SUPPLIES -> MissionFamily.BURIED;
            case FETCH_SUPPLIES, FETCH_MEDICAL, FETCH_TOOLS -> MissionFamily.FETCH;
            case CLEAR -> MissionFamily.CLEAR;
            case CLEAR_AND_FETCH -> MissionFamily.COMBINED;
            case GENERATOR_AND_CLEAR -> MissionFamily.GENERATOR;
            case OPEN_TRADE_ROUTE -> MissionFamily.ROUTE;
        };
    }
}
