/*
 * Assigns each skeleton cell a road asset and rotation whose rotated connectors equal that cell's
 * connection set exactly. Assets are sorted by id and filtered by road profile and size range, and
 * the matching options are cached per four-bit connector mask. A per-cell seed then drives a
 * weighted pick among those options. The returned list follows the graph's iteration order and is
 * unmodifiable.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.asset.RuntimeRoadAsset;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Selects only road assets whose connector mask exactly matches the skeleton mask. */
public final class RoadModuleSelector {

    private static final long ROAD_MODULE_SALT = 5570746397223113548L;
    private static final Geometry.QuarterRotation[] ORDERED_ROTATIONS =
            Geometry.QuarterRotation.values();

    public List<RoadPlacement> select(
            RoadGraph graph, List<RuntimeRoadAsset> roadAssets,
            String roadProfile, SettlementSize settlementSize, long settlementSeed) {
        List<RuntimeRoadAsset> orderedAssets = new ArrayList<>(roadAssets);
        orderedAssets.sort(Comparator.comparing(RuntimeRoadAsset::id));
        // There is one slot per four-bit mask (0 to 15), filled lazily, because the options depend
        // only on the mask once the profile and size are fixed.
        @SuppressWarnings("unchecked")
        List<Option>[] compatibleByMask = (List<Option>[]) new List<?>[16];
        List<RoadPlacement> result = new ArrayList<>(graph.connections().size());
        for (Map.Entry<GridPos, Set<CardinalDirection>> entry : graph.connections().entrySet()) {
            GridPos position = entry.getKey();
            int mask = connectorMask(entry.getValue());
            List<Option> options = compatibleByMask[mask];
            if (options == null) {
                options = compatibleOptions(mask, orderedAssets, roadProfile, settlementSize);
                compatibleByMask[mask] = options;
            }
            if (options.isEmpty()) {
                throw new IllegalStateException(
                        "No ROAD module matches connectors " + entry.getValue() + " at " + position);
            }
            // The seed comes only from the settlement seed and the position, so a cell's pick does
            // not depend on other cells or on visiting order. The same seed is kept in the
            // placement.
            long selectionSeed = DeterministicRandom.forCell(
                    settlementSeed, position, ROAD_MODULE_SALT);
            Option selected = weighted(options, new DeterministicRandom(selectionSeed));
            result.add(new RoadPlacement(
                    selected.asset().id(), position, selected.rotation(), selectionSeed));
        }
        return List.copyOf(result);
    }

    private static List<Option> compatibleOptions(
            int requiredMask, List<RuntimeRoadAsset> assets,
            String roadProfile, SettlementSize settlementSize) {
        List<Option> result = new ArrayList<>();
        for (RuntimeRoadAsset asset : assets) {
            // Size bounds are inclusive and compared by enum ordinal.
            if (!asset.roadProfile().equals(roadProfile)
                    || settlementSize.ordinal() < asset.minimumSize().ordinal()
                    || settlementSize.ordinal() > asset.maximumSize().ordinal()) {
                continue;
            }
            int baseMask = connectorMask(asset.connectors());
            // Options are listed in asset-id order, then rotation order. Weighted selection walks
            // this order, so changing it changes which option a seed picks.
            for (Geometry.QuarterRotation rotation : ORDERED_ROTATIONS) {
                if (!asset.allowedRotations().contains(rotation)) {
                    continue;
                }
                int rotated = rotateMask(baseMask, rotation.quarterTurnsClockwise());
                if (rotated == requiredMask) {
                    result.add(new Option(asset, rotation));
                }
            }
        }
        return List.copyOf(result);
    }

    private static int connectorMask(Set<CardinalDirection> connectors) {
        int mask = 0;
        for (CardinalDirection direction : connectors) {
            // Bit n stands for the direction with ordinal n, so ordinals 0 and 2 give 0b0101.
            mask |= 1 << direction.ordinal();
        }
        return mask;
    }

    private static int rotateMask(int mask, int quarterTurnsClockwise) {
        int turns = Math.floorMod(quarterTurnsClockwise, 4);
        // Rotates the low four bits left with wraparound: 0b1001 turned once gives 0b10010 |
        // 0b0001, masked to 0b0011.
        return turns == 0 ? mask : (mask << turns | mask >>> (4 - turns)) & 0b1111;
    }

    private static Option weighted(List<Option> options, DeterministicRandom random) {
        int totalWeight = 0;
        for (Option option : options) {
            totalWeight = Math.addExact(totalWeight, option.asset().weight());
        }
        // The cursor lands in [0, total). With weights 3 and 1, cursors 0 to 2 pick the first
        // option and 3 picks the second.
        int cursor = random.nextInt(totalWeight);
        for (Option option : options) {
            cursor -= option.asset().weight();
            if (cursor < 0) {
                return option;
            }
        }
        throw new AssertionError("unreachable weighted selection");
    }

    private record Option(RuntimeRoadAsset asset, Geometry.QuarterRotation rotation) {
    }
}
