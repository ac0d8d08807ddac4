/*
 * Holds the catalog of block loot profiles and two-block vehicle groups, and checks that a
 * persisted WorldLootNode still matches the blocks now in a ServerLevel. replace validates a
 * Document, builds an immutable Snapshot with a higher generation and publishes it as the analysis
 * snapshot. snapshot() instead returns the catalog carried by the live analysis epoch, or an empty
 * bootstrap when there is none. Snapshot.validates reads each component block, resolves it to a
 * profile ID, and then applies either the per-block rules or the fixed vehicle layout rules.
 * Interaction boxes are stored in sixteenths of a block and turned into world sixteenths by adding
 * the origin block times 16.
 */
package de.quavero.settlements.runtime.loot;

import de.calsator.world.port201.J17Lists;
import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootInteractionBox;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class LootObjectProfileCatalog {
    /**
     * How blockEntityRuleMatches treats a component position: REQUIRE_ABSENT passes only without a
     * block entity, REQUIRE_PRESENT_NATIVE only with one.
     */
    public enum BlockEntityRule {
        REQUIRE_ABSENT,
        REQUIRE_PRESENT_NATIVE
    }

    /**
     * Input to replace; schemaVersion must be exactly 1 and lootGenerationVersion at least 1, and
     * a null list field is read as empty.
     */
    public record Document(
        int schemaVersion,
        int lootGenerationVersion,
        String sourceAudit,
        Map<String, String> sourceJarSha256,
        Map<String, String> sourceJarGameplaySha256,
        List<String> trackedNamespaces,
        List<ObjectProfile> objects,
        List<VehicleGroup> vehicleGroups,
        List<String> unclassifiedIds,
        List<String> excludedIds) {}

    /**
     * Per-block profile keyed by a canonical registry ID; interactionBoxes maps the string from
     * m_7912_ or "default" to six ints: min x, y, z, then max x, y, z.
     */
    public record ObjectProfile(
        String registryId,
        LootClass lootClass,
        LootNodeMode mode,
        BlockEntityRule blockEntityRule,
        Map<String, List<Integer>> interactionBoxes) {

        public LootInteractionBox interactionBox(Direction facing) {
            // A null facing, or one failing the axis check, goes straight to the "default" key.
            String key = facing == null || !facing.m_122434_().m_122479_()
                ? "default" : facing.m_7912_();
            List<Integer> box = interactionBoxes.get(key);
            // A facing with no own entry falls back to "default", so one box can serve every
            // rotation.
            if (box == null) box = interactionBoxes.get("default");
            // The record is public, so the size check is repeated here for profiles that never
            // passed validateBoxes.
            if (box == null || box.size() != 6) {
                throw new IllegalStateException("missing reviewed interaction box for " + registryId);
            }
            return new LootInteractionBox(
                box.get(0), box.get(1), box.get(2), box.get(3), box.get(4), box.get(5));
        }

        public WorldInteractionBox worldInteractionBox(BlockPos origin, Direction facing) {
            LootInteractionBox local = interactionBox(facing);
            // multiplyExact and addExact throw ArithmeticException instead of wrapping on
            // overflow; for origin x 10 and local min x 2 the world min x is 10 * 16 + 2 = 162.
            int baseX = Math.multiplyExact(origin.m_123341_(), 16);
            int baseY = Math.multiplyExact(origin.m_123342_(), 16);
            int baseZ = Math.multiplyExact(origin.m_123343_(), 16);
            return new WorldInteractionBox(
                Math.addExact(baseX, local.minXSixteenths()),
                Math.addExact(baseY, local.minYSixteenths()),
                Math.addExact(baseZ, local.minZSixteenths()),
                Math.addExact(baseX, local.maxXSixteenths()),
                Math.addExact(baseY, local.maxYSixteenths()),
                Math.addExact(baseZ, local.maxZSixteenths()));
        }
    }

    /**
     * Two-block vehicle contract; validateVehicle only accepts distinct IDs, class VEHICLE,
     * FREE_LOOT, REQUIRE_ABSENT, distance 3, requireOppositeFacing and secondaryDirection
     * "OPPOSITE_PRIMARY_FACING".
     */
    public record VehicleGroup(
        String groupId,
        String primaryRegistryId,
        String secondaryRegistryId,
        LootClass lootClass,
        LootNodeMode mode,
        BlockEntityRule blockEntityRule,
        String secondaryDirection,
        int distanceBlocks,
        boolean requireOppositeFacing,
        Map<String, List<Integer>> interactionBoxes) {

        boolean matchesLayout(
            WorldLootNode node,
            BlockPos primary,
            BlockPos secondary,
            Direction facing,
            Direction secondaryFacing) {
            // This check comes first so quarterTurns, which throws for other values, is reached
            // only for facings that pass it.
            if (facing == null || !facing.m_122434_().m_122479_()) return false;
            // All parts must agree: the anchor sits on the primary block, the secondary lies
            // distanceBlocks away along facing.m_122424_(), the secondary facing equals that
            // direction when required, the node rotation matches the facing, and the stored box
            // equals the one computed now.
            return node.anchor().blockPos().equals(primary)
                && secondary.equals(primary.m_5484_(facing.m_122424_(), distanceBlocks))
                && (!requireOppositeFacing || secondaryFacing == facing.m_122424_())
                && node.quarterTurnsClockwise() == Snapshot.quarterTurns(facing)
                && worldInteractionBox(primary, facing).equals(node.interactionBox());
        }

        /**
         * Unlike ObjectProfile, a bad facing is an error here rather than a fallback to "default".
         */
        public LootInteractionBox interactionBox(Direction facing) {
            if (facing == null || !facing.m_122434_().m_122479_()) {
                throw new IllegalArgumentException("vehicle facing must be horizontal");
            }
            List<Integer> box = interactionBoxes.get(facing.m_7912_());
            if (box == null) box = interactionBoxes.get("default");
            if (box == null || box.size() != 6) {
                throw new IllegalStateException("missing reviewed vehicle interaction box for "
                    + groupId + "/" + facing.m_7912_());
            }
            return new LootInteractionBox(
                box.get(0), box.get(1), box.get(2), box.get(3), box.get(4), box.get(5));
        }

        public WorldInteractionBox worldInteractionBox(BlockPos origin, Direction facing) {
            LootInteractionBox local = interactionBox(facing);
            int baseX = Math.multiplyExact(origin.m_123341_(), 16);
            int baseY = Math.multiplyExact(origin.m_123342_(), 16);
            int baseZ = Math.multiplyExact(origin.m_123343_(), 16);
            return new WorldInteractionBox(
                Math.addExact(baseX, local.minXSixteenths()),
                Math.addExact(baseY, local.minYSixteenths()),
                Math.addExact(baseZ, local.minZSixteenths()),
                Math.addExact(baseX, local.maxXSixteenths()),
                Math.addExact(baseY, local.maxYSixteenths()),
                Math.addExact(baseZ, local.maxZSixteenths()));
        }
    }

    /**
     * Immutable catalog view; vehiclesByComponent maps both the primary and the secondary ID to
     * the same group instance, and generation 0 marks the empty bootstrap.
     */
    public record Snapshot(
        Map<String, ObjectProfile> objects,
        Map<String, VehicleGroup> vehiclesByComponent,
        List<VehicleGroup> vehicleGroups,
        Set<String> excludedIds,
        Set<String> unclassifiedIds,
        int lootGenerationVersion,
        long generation) {
        private static Snapshot empty() {
            return new Snapshot(Map.of(), Map.of(), List.of(), Set.of(), Set.of(), 0, 0L);
        }

        /**
         * Returns false rather than throwing on any mismatch, so callers can treat a false result
         * as a stale node.
         */
        public boolean validates(ServerLevel level, WorldLootNode node) {
            // A catalog that was never loaded, or a node built under another loot generation
            // version, never validates.
            if (generation <= 0L || node.generationVersion() != lootGenerationVersion) return false;
            List<String> componentIds = new ArrayList<>(node.componentPositions().size());
            for (WorldPoint point : node.componentPositions()) {
                // Every component must be in this level's dimension and pass m_46805_ before any
                // block is read.
                if (!point.dimension().equals(level.m_46472_().m_135782_().toString())) return false;
                BlockPos position = new BlockPos(point.x(), point.y(), point.z());
                if (!level.m_46805_(position)) return false;
                componentIds.add(profileId(level.m_8055_(position).m_60734_()));
            }
            // Non-vehicle nodes check each component on its own; componentIds and
            // componentPositions share indexes, which the later lookup by i relies on.
            if (node.groupingRule() != LootGroupingRule.VEHICLE_COMPONENTS) {
                for (int i = 0; i < componentIds.size(); i++) {
                    ObjectProfile profile = objects.get(componentIds.get(i));
                    if (profile == null
                        || profile.lootClass() != node.lootClass()
                        || profile.mode() != node.mode()) return false;
                    if (node.groupingRule() == LootGroupingRule.SINGLE_BLOCK) {
                        // Single-block node IDs must carry the profile's registry ID segment.
                        String nodeId = node.localNodeId();
                        // For example, profile ID "Mod:Tall/Crate" needs a node ID starting with
                        // "loot/mod_tall_crate/".
                        if (!nodeId.startsWith("loot/"
                            + safeNodeSegment(profile.registryId()) + "/")) return false;
                    }
                    WorldPoint point = node.componentPositions().get(i);
                    if (!blockEntityRuleMatches(level,
                        new BlockPos(point.x(), point.y(), point.z()), profile.blockEntityRule())) return false;
                }
                return true;
            }
            // Vehicle nodes must be exactly two components of class VEHICLE in FREE_LOOT mode.
            if (node.lootClass() != LootClass.VEHICLE
                || node.mode() != LootNodeMode.FREE_LOOT
                || componentIds.size() != 2) return false;
            VehicleGroup group = vehicleGroupFor(node, componentIds);
            if (group == null) return false;
            String nodeId = node.localNodeId();
            if (!nodeId.startsWith("loot/" + safeNodeSegment(group.groupId()) + "/")) return false;
            // The two resolved IDs must be exactly the group's primary and secondary, in either
            // order.
            if (!Set.of(group.primaryRegistryId(), group.secondaryRegistryId())
                .equals(Set.copyOf(componentIds))) return false;
            // indexOf maps each role back to its position, so the stored component order does not
            // matter.
            int primaryIndex = componentIds.indexOf(group.primaryRegistryId());
            int secondaryIndex = componentIds.indexOf(group.secondaryRegistryId());
            WorldPoint primaryPoint = node.componentPositions().get(primaryIndex);
            WorldPoint secondaryPoint = node.componentPositions().get(secondaryIndex);
            // The anchor must be the primary component's point, not the secondary's.
            if (!node.anchor().equals(primaryPoint)) return false;
            BlockPos primary = new BlockPos(
                primaryPoint.x(), primaryPoint.y(), primaryPoint.z());
            BlockPos secondary = new BlockPos(
                secondaryPoint.x(), secondaryPoint.y(), secondaryPoint.z());
            BlockState primaryState = level.m_8055_(primary);
            BlockState secondaryState = level.m_8055_(secondary);
            // Both blocks must carry the f_61374_ property, since its values become the facings
            // passed to matchesLayout.
            if (!primaryState.m_61138_(BlockStateProperties.f_61374_)
                || !secondaryState.m_61138_(BlockStateProperties.f_61374_)) return false;
            if (!group.matchesLayout(node, primary, secondary,
                primaryState.m_61143_(BlockStateProperties.f_61374_),
                secondaryState.m_61143_(BlockStateProperties.f_61374_))) return false;
            return componentsRespectBlockEntityRule(level, node, group.blockEntityRule());
        }

        /**
         * Returns the group only when both component IDs map to the same group instance; one
         * mapped and one not, or two different groups, gives null.
         */
        VehicleGroup vehicleGroupFor(WorldLootNode node, List<String> componentIds) {
            if (generation <= 0L || node.generationVersion() != lootGenerationVersion
                || componentIds.size() != 2) return null;
            VehicleGroup first = vehiclesByComponent.get(componentIds.get(0));
            VehicleGroup second = vehiclesByComponent.get(J17Lists.last(componentIds));
            // When neither ID is a catalog vehicle part, LegacyAuthoredVehicleContracts is asked,
            // but only if no ID is a known object, excluded or unclassified.
            if (first == null && second == null) {
                if (componentIds.stream().anyMatch(id -> objects.containsKey(id)
                    || excludedIds.contains(id) || unclassifiedIds.contains(id))) return null;
                return LegacyAuthoredVehicleContracts.forNode(node, componentIds);
            }
            return first != null && first == second ? first : null;
        }

        /**
         * Prefers an exact registry ID hit; otherwise scans every object key, then every vehicle
         * key, for an ID that resolves to the same block, and falls back to the block's own
         * registry ID.
         */
        private String profileId(Block block) {
            String id = BuiltInRegistries.f_256975_.m_7981_(block).toString();
            // The exact lookup avoids the linear scans below for the usual case.
            if (objects.containsKey(id) || vehiclesByComponent.containsKey(id)) return id;
            for (String candidate : objects.keySet()) {
                if (resolvesTo(candidate, block)) return candidate;
            }
            for (String candidate : vehiclesByComponent.keySet()) {
                if (resolvesTo(candidate, block)) return candidate;
            }
            return id;
        }

        private static boolean resolvesTo(String id, Block block) {
            // m_135820_ returns null for a string it cannot parse, which counts as no match.
            ResourceLocation location = ResourceLocation.m_135820_(id);
            return location != null
                && BuiltInRegistries.f_256975_.m_6612_(location).orElse(null) == block;
        }

        /**
         * Lowercases first, then turns ':' and '/' into '_', then replaces anything outside a-z,
         * 0-9, '.', '_' and '-' with '_', so "a b" becomes "a_b".
         */
        private static String safeNodeSegment(String registryId) {
            return registryId.toLowerCase(Locale.ROOT).replace(':', '_')
                .replace('/', '_').replaceAll("[^a-z0-9._-]", "_");
        }

        /**
         * NORTH 0, EAST 1, SOUTH 2, WEST 3; a primary facing EAST requires
         * node.quarterTurnsClockwise() of 1.
         */
        private static int quarterTurns(Direction facing) {
            return switch (facing) {
                case NORTH -> 0;
                case EAST -> 1;
                case SOUTH -> 2;
                case WEST -> 3;
                default -> throw new IllegalArgumentException("vehicle facing must be horizontal");
            };
        }

        /**
         * Applies the single group rule to every component position and fails on the first that
         * breaks it.
         */
        private static boolean componentsRespectBlockEntityRule(
            ServerLevel level, WorldLootNode node, BlockEntityRule rule) {
            for (WorldPoint point : node.componentPositions()) {
                if (!blockEntityRuleMatches(level,
                    new BlockPos(point.x(), point.y(), point.z()), rule)) return false;
            }
            return true;
        }

        private static boolean blockEntityRuleMatches(
            ServerLevel level, BlockPos position, BlockEntityRule rule) {
            // A non-null result from m_7702_ counts as a block entity being present.
            boolean hasBlockEntity = level.m_7702_(position) != null;
            return switch (rule) {
                case REQUIRE_ABSENT -> !hasBlockEntity;
                case REQUIRE_PRESENT_NATIVE -> hasBlockEntity;
            };
        }

    }

    /**
     * Generation 0, so validates rejects every node and vehicleGroupFor returns null until a
     * catalog is loaded.
     */
    private static final Snapshot BOOTSTRAP = Snapshot.empty();
    private static final LootObjectProfileCatalog INSTANCE =
        new LootObjectProfileCatalog();
    /**
     * Volatile so readers of analysisSnapshot see each Snapshot published by replace without
     * taking the lock.
     */
    private volatile Snapshot analysis = BOOTSTRAP;

    private LootObjectProfileCatalog() {}

    public static LootObjectProfileCatalog get() {
        return INSTANCE;
    }

    /**
     * Reads the live candidate epoch each call; it does not return the analysis field set by
     * replace.
     */
    public Snapshot snapshot() {
        DtcAnalysisEpoch epoch =
            DtcAnalysisEpochStore.get().state().liveCandidate();
        return epoch == null ? BOOTSTRAP : epoch.bundle().lootObjectProfiles();
    }

    public Snapshot analysisSnapshot() {
        return analysis;
    }

    /**
     * Synchronized so concurrent calls each derive their generation from the previous one; all
     * checks run on local collections before the single assignment, so a rejected document leaves
     * analysis unchanged.
     */
    public synchronized Snapshot replace(Document document) {
        Objects.requireNonNull(document, "object profile document");
        if (document.schemaVersion() != 1 || document.lootGenerationVersion() < 1) {
            throw new IllegalArgumentException("unsupported loot object profile schema/version");
        }
        Map<String, ObjectProfile> objectsById = new LinkedHashMap<>();
        for (ObjectProfile object : safe(document.objects())) {
            validateObject(object);
            // putIfAbsent returns the earlier profile on a repeat, so a second entry with the same
            // registry ID is rejected rather than overwriting the first.
            if (objectsById.putIfAbsent(object.registryId(), object) != null) {
                throw new IllegalArgumentException("duplicate loot object " + object.registryId());
            }
        }
        Map<String, VehicleGroup> vehicleById = new HashMap<>();
        List<VehicleGroup> vehicles = new ArrayList<>();
        Set<String> groupIds = new HashSet<>();
        for (VehicleGroup vehicle : safe(document.vehicleGroups())) {
            validateVehicle(vehicle);
            if (!groupIds.add(vehicle.groupId())) {
                throw new IllegalArgumentException("duplicate vehicle group " + vehicle.groupId());
            }
            // Both component IDs must be new across all groups; one ID shared by two groups would
            // make vehicleGroupFor ambiguous.
            if (vehicleById.putIfAbsent(vehicle.primaryRegistryId(), vehicle) != null
                || vehicleById.putIfAbsent(vehicle.secondaryRegistryId(), vehicle) != null) {
                throw new IllegalArgumentException("vehicle component belongs to multiple groups");
            }
            vehicles.add(vehicle);
        }
        Set<String> excluded = canonicalIds(document.excludedIds());
        Set<String> unclassified = canonicalIds(document.unclassifiedIds());
        // Objects and vehicle components together form the classified set that must not overlap
        // excluded or unclassified IDs.
        Set<String> classified = new HashSet<>(objectsById.keySet());
        classified.addAll(vehicleById.keySet());
        // An ID may sit in only one of the three sets, which vehicleGroupFor relies on when it
        // decides whether to fall back to legacy contracts.
        if (!Collections.disjoint(classified, excluded)
            || !Collections.disjoint(classified, unclassified)
            || !Collections.disjoint(excluded, unclassified)) {
            throw new IllegalArgumentException("classified, unclassified and excluded object IDs overlap");
        }
        // Map.copyOf and List.copyOf give immutable views; generation counts up from the previous
        // analysis, so the first load gives 1.
        analysis = new Snapshot(
            Map.copyOf(objectsById),
            Map.copyOf(vehicleById),
            List.copyOf(vehicles),
            excluded,
            unclassified,
            document.lootGenerationVersion(),
            analysis.generation() + 1L);
        return analysis;
    }

    private static void validateObject(ObjectProfile object) {
        Objects.requireNonNull(object, "object profile");
        requireCanonical(object.registryId());
        Objects.requireNonNull(object.lootClass(), "loot class");
        Objects.requireNonNull(object.mode(), "loot mode");
        Objects.requireNonNull(object.blockEntityRule(), "block entity rule");
        validateBoxes(object.interactionBoxes());
        // A profile is a drink vending machine shop exactly when its mode is VENDING_SHOP; either
        // one without the other is rejected.
        if ((object.lootClass() == LootClass.DRINK_VENDING_MACHINE_SHOP)
            != (object.mode() == LootNodeMode.VENDING_SHOP)) {
            throw new IllegalArgumentException("vending class/mode mismatch for " + object.registryId());
        }
    }

    private static void validateVehicle(VehicleGroup vehicle) {
        Objects.requireNonNull(vehicle, "vehicle group");
        if (vehicle.groupId() == null || vehicle.groupId().isBlank()) {
            throw new IllegalArgumentException("vehicle group ID is required");
        }
        requireCanonical(vehicle.primaryRegistryId());
        requireCanonical(vehicle.secondaryRegistryId());
        // Any vehicle that departs from the single fixed two-block contract is rejected as a
        // whole.
        if (vehicle.primaryRegistryId().equals(vehicle.secondaryRegistryId())
            || vehicle.lootClass() != LootClass.VEHICLE
            || vehicle.mode() != LootNodeMode.FREE_LOOT
            || vehicle.blockEntityRule() != BlockEntityRule.REQUIRE_ABSENT
            || vehicle.distanceBlocks() != 3
            || !vehicle.requireOppositeFacing()
            || !"OPPOSITE_PRIMARY_FACING".equals(vehicle.secondaryDirection())) {
            throw new IllegalArgumentException("invalid exact vehicle contract " + vehicle.groupId());
        }
        validateBoxes(vehicle.interactionBoxes());
        // Each of the four horizontal names needs its own box unless a "default" entry covers them
        // all.
        for (Direction facing : List.of(
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
            if (!vehicle.interactionBoxes().containsKey(facing.m_7912_())
                && !vehicle.interactionBoxes().containsKey("default")) {
                throw new IllegalArgumentException("vehicle mapping lacks "
                    + facing.m_7912_() + " interaction box for " + vehicle.groupId());
            }
        }
    }

    private static void validateBoxes(Map<String, List<Integer>> boxes) {
        if (boxes == null || boxes.isEmpty()) {
            throw new IllegalArgumentException("interaction boxes are required");
        }
        // Each box needs min strictly below max on every axis: [0,0,0,16,16,16] passes, while
        // [4,0,4,4,8,12] fails because min x equals max x.
        boxes.forEach((key, box) -> {
            if (key == null || key.isBlank()
                || box == null || box.size() != 6
                || !(box.get(0) < box.get(3)
                && box.get(1) < box.get(4)
                && box.get(2) < box.get(5))) {
                throw new IllegalArgumentException("invalid interaction box " + key);
            }
        });
    }

    private static Set<String> canonicalIds(List<String> rawIds) {
        Set<String> canonical = new HashSet<>();
        for (String raw : safe(rawIds)) {
            requireCanonical(raw);
            // A repeated ID in one list is an error rather than being merged silently.
            if (!canonical.add(raw)) {
                throw new IllegalArgumentException("duplicate object ID " + raw);
            }
        }
        return Set.copyOf(canonical);
    }

    private static void requireCanonical(String id) {
        // The ID must already equal the canonical form AssetIds produces for it, so lookups by
        // string match exactly.
        if (id == null || !AssetIds.parse(id).canonical().equals(id)) {
            throw new IllegalArgumentException("registry ID must be canonical: " + id);
        }
    }

    /**
     * Lets an absent list in the document act as an empty one.
     */
    private static <T> List<T> safe(List<T> list) {
        return list == null ? List.of() : list;
    }
}
