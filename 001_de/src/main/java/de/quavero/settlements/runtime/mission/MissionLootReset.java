/*
 * Resets only the loot of a settled property, in two phases. prepareLoot checks the loot state,
 * the loot context and asset readiness, then turns each structure part of the building into a
 * placed template with its world origin, bounds, rotation, mirror and a derived seed. executeLoot
 * or executeParts walks each part's template cells, asks the optional reflective Loot bridge which
 * cells are loot, and restores them at their world positions. After the parts, the POI's
 * base-context world loot node states are dropped from the saved loot data and the registered
 * listeners are notified. The palette field and the bridge are looked up once and cached in static
 * fields.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.ExternalMissionResetSources;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Passive loot reset of a settled mission property: re-applies every cell that b7-loot tags as a
 * loot container or loose loot from the original template and leaves everything else as it is.
 * World loot nodes of the property are reset too. b7-loot is called reflectively and optionally;
 * without it only the nodes are reset.
 */
public final class MissionLootReset {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Cached palettes field of StructureTemplate, found by blocks on first use by scanning the
     * declared fields; it stays null until then and is reused for every template afterwards.
     */
    private static Field PALETTES;

    /**
     * Listener called once the loot reset of a settled property was applied. A listener throwing a
     * runtime exception is contained: it fails neither the reset nor the other listeners.
     */
    public interface Listener {
        /**
         * Called only from executeParts with a non-null POI, after the node reset; it is never
         * called when executeParts gets a null POI.
         */
        void afterLootReset(ServerLevel level, PoiRecord poi);
    }

    /**
     * Copy-on-write, so listeners can be added or removed while executeParts iterates; registered
     * listeners are called in insertion order.
     */
    public static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private MissionLootReset() {
    }

    /**
     * containers and loose count cells the bridge restored, nodes counts removed world loot node
     * states, and skipped counts loot cells the bridge refused; every result executeParts returns
     * has success true, and reason is empty on a full run.
     */
    public record LootResult(boolean success, int containers, int loose, int nodes, int skipped,
                             String reason) {
    }

    /**
     * Prepares the loot reset of a settled property. Empty without a change when: the loot state
     * requires recovery, the property is not in its base loot context, no materialization is
     * ready, the building is unknown or its parts do not match the template, or a template is
     * missing.
     */
    public static Optional<MissionPropertyResetService.PreparedReset> prepareLoot(ServerLevel level, PoiRecord poi) {
        try {
            var lootState = LootNodeSavedData.get(level.m_7654_());
            // Pending recovery takes precedence: no reset is prepared at all while it is required.
            if (lootState.requiresRecovery()) {
                LOGGER.info("B7LOOTRESET {} {}: loot state requires recovery, no reset",
                        poi.buildingId(), poi.poiUuid());
                return Optional.empty();
            }
            // Only the base context may be reset; any other context UUID for this POI means its
            // loot belongs to a running mission and is kept.
            UUID lootContext = lootState.contextUuid(poi.poiUuid());
            if (!LootNodeSavedData.BASE_CONTEXT_UUID.equals(lootContext)) {
                LOGGER.info("B7LOOTRESET {} {}: a mission runs here (loot context {}), no reset",
                        poi.buildingId(), poi.poiUuid(), lootContext);
                return Optional.empty();
            }
            var catalogs = RuntimeCatalogContexts.get().require(level);
            var runtimeAssets = catalogs.runtimeAssets();
            var worldgen = PinnedWorldgenContexts.get().require(level);
            // Unlike the other early exits, this one logs nothing.
            if (!runtimeAssets.materializationReady()) {
                return Optional.empty();
            }
            // An external reset source, when present, supplies both the definition and the
            // templates; otherwise both come from the runtime assets, with the planner building
            // matched by the POI's building id.
            var assetSource = ExternalMissionResetSources.resolve(level, poi).orElse(null);
            var definition = assetSource != null ? assetSource.definition()
                    : runtimeAssets.buildingDefinitions().get(poi.buildingId());
            var asset = assetSource != null
                    ? null
                    : runtimeAssets.plannerBuildings().stream()
                    .filter(candidate -> candidate.id().equals(poi.buildingId()))
                    .findFirst()
                    .orElse(null);
            // The size check applies only to runtime assets, because definition parts are paired
            // with asset parts by list index below; a definition with 3 parts and an asset with 2
            // would otherwise fail at index 2.
            if (definition == null || assetSource == null && asset == null
                    || definition.structureParts().isEmpty()
                    || assetSource == null && definition.structureParts().size() != asset.structureParts().size()) {
                LOGGER.info("B7LOOTRESET {} {}: building definition / template parts missing, no reset",
                        poi.buildingId(), poi.poiUuid());
                return Optional.empty();
            }
            // The POI's quarter turns become a compass rotation (see rotation) combined with its
            // mirror flag; this one transform is used for every part.
            var transform = new AssetTransform(rotation(poi.quarterTurnsClockwise()), poi.mirror());
            // target is the world anchor that the definition origin maps to for the POI's world
            // bounds; each part is transformed around the definition origin onto that anchor.
            var target = MissionPropertyResetService.targetOrigin(definition, poi.worldBounds(), transform);
            var parts = new ArrayList<MissionPropertyResetService.PreparedPart>(definition.structureParts().size());
            for (var index = 0; index < definition.structureParts().size(); index++) {
                var part = definition.structureParts().get(index);
                // The part's minimum corner gives the template placement origin, and the whole
                // bounds give the part's world box.
                var partTarget = CoordinateTransform.transformAround(
                        part.bounds().min(), definition.origin(), target, transform);
                var partBounds = CoordinateTransform.transformAround(
                        part.bounds(), definition.origin(), target, transform);
                var templateAsset = assetSource != null ? null
                        : asset.structureParts().get(index);
                // External sources look templates up by part.index(); runtime assets look them up
                // by the template id of the asset part at the same list position, keyed by the
                // pinned worldgen catalog hash.
                var template = assetSource != null
                        ? assetSource.template(level, part.index())
                        : StructureTemplateCache.get()
                        .find(worldgen.catalogHash(), level.m_215082_(),
                                ResourceLocation.parse(templateAsset.templateId()))
                        .orElse(null);
                // One missing template aborts the whole preparation, so no partial reset is ever
                // returned.
                if (template == null) {
                    LOGGER.info("B7LOOTRESET {} {}: template of part {} missing, no reset",
                            poi.buildingId(), poi.poiUuid(), part.bundlePath());
                    return Optional.empty();
                }
                // Each part's seed is the POI's generation seed XOR its list index, passed through
                // mix64; distinct indices therefore give distinct seeds, which blocks uses later
                // to pick the palette again.
                parts.add(new MissionPropertyResetService.PreparedPart(
                        template,
                        new BlockPos(partTarget.x(), partTarget.y(), partTarget.z()),
                        box(partBounds),
                        minecraftRotation(transform.rotation()),
                        transform.mirror() ? Mirror.FRONT_BACK : Mirror.NONE,
                        mix64(poi.generationSeed() ^ index)));
            }
            // The reset carries the tag "loot_reset", a zero UUID and zero numeric fields,
            // alongside the current world day, the base loot context checked above and an
            // immutable copy of the parts.
            return Optional.of(new MissionPropertyResetService.PreparedReset(
                    poi, new UUID(0, 0), "loot_reset", 0,
                    MissionPropertyResetService.worldDay(level), lootContext, List.copyOf(parts), 0));
        } catch (RuntimeException | LinkageError ex) {
            // LinkageError is caught as well, so a missing or incompatible class during
            // preparation ends in an empty result instead of failing the caller.
            LOGGER.warn("B7LOOTRESET {} {}: prepare failed ({})", poi.buildingId(), poi.poiUuid(), ex.toString());
            return Optional.empty();
        }
    }

    /**
     * Passes the prepared POI through, so nodes and listeners are handled whenever that POI is
     * non-null.
     */
    public static LootResult executeLoot(ServerLevel level, MissionPropertyResetService.PreparedReset reset) {
        return executeParts(level, reset.parts(), reset.poi());
    }

    /**
     * Executes the loot reset synchronously: re-apply the loot-tagged template cells per part,
     * then reset the world loot nodes of the POI and notify the listeners. Cells whose reset
     * fails are counted as skipped and left untouched. Without b7-loot only the nodes are reset;
     * without a POI only the parts are handled.
     */
    public static LootResult executeParts(ServerLevel level, List<MissionPropertyResetService.PreparedPart> parts,
                                          @Nullable PoiRecord poi) {
        // Resolved once and then reused; null means the bridge is unavailable, which skips the
        // cell loop below but not the node reset.
        var loot = Loot.get();
        var containers = 0;
        var loose = 0;
        var skipped = 0;
        var nodes = 0;
        // Open loot sessions of the POI are closed before any cell changes; a failure there is
        // ignored and the reset continues.
        if (poi != null) {
            try {
                DtcSettlements.closeLootSessionsForPoi(poi.poiUuid());
            } catch (RuntimeException | LinkageError ignored) {
                // Closing open loot sessions is best effort.
            }
        }
        if (loot != null) {
            for (var part : parts) {
                // The settings carry the part's rotation and mirror, so cell positions and the
                // palette choice below follow the part's placement.
                var settings = new StructurePlaceSettings()
                        .m_74379_(part.rotation())
                        .m_74377_(part.mirror());
                for (var info : blocks(part.template(), settings, part)) {
                    var blockState = info.f_74676_();
                    // Only cells the bridge classifies as loot, judged on the untransformed
                    // template state and its block entity data, are touched; all other cells stay
                    // as they are in the world.
                    if (!loot.isLoot(level, blockState, info.f_74677_())) {
                        continue;
                    }
                    // The cell's template position is mapped through the placement settings and
                    // then combined with the part origin to give its world position.
                    var localPos = net.minecraft.world.level.levelgen.structure.templatesystem
                            .StructureTemplate.m_74563_(settings, info.f_74675_());
                    var targetPos = localPos.m_121955_(part.origin());
                    // The state is mirrored first and then rotated, giving the orientation that is
                    // restored at the target.
                    var transformedState = blockState.m_60715_(part.mirror()).m_60717_(part.rotation());
                    // Loose loot is restored from the block state alone, while containers also
                    // receive the template's block entity data.
                    var performed = loot.isLoose(transformedState)
                            ? loot.restoreLoose(level, targetPos, transformedState)
                            : loot.resetAt(level, targetPos, transformedState, info.f_74677_());
                    // A false from the bridge, including a reflective failure, counts as skipped
                    // and leaves that cell unchanged.
                    if (performed) {
                        if (loot.isLoose(transformedState)) {
                            loose++;
                        } else {
                            containers++;
                        }
                    } else {
                        skipped++;
                    }
                }
            }
        }
        // Without a POI there are no nodes or listeners to handle, so nodes is reported as 0.
        if (poi == null) {
            return new LootResult(true, containers, loose, 0, skipped, "parts only");
        }
        // The node reset and listeners run even when the bridge is missing; the result then holds
        // only a node count.
        nodes = resetNodes(level, poi);
        // Only RuntimeException is caught here: an Error thrown by a listener propagates out of
        // executeParts after the world changes above were already made.
        for (var listener : LISTENERS) {
            try {
                listener.afterLootReset(level, poi);
            } catch (RuntimeException listenerError) {
                LOGGER.warn("B7LOOTRESET listener {} failed for {} ({})",
                        listener, poi.poiUuid(), listenerError.toString());
            }
        }
        LOGGER.info("B7LOOTRESET {} {}: containers {}, loose loot {}, world loot nodes {}, cells left as they are {} (building unchanged)",
                poi.buildingId(), poi.poiUuid(), containers, loose, nodes, skipped);
        return new LootResult(true, containers, loose, nodes, skipped,
                loot == null ? "b7-loot missing: only world loot nodes" : "");
    }

    /**
     * Drops the persisted base-context states of the POI's world loot nodes. The states map is
     * read reflectively.
     */
    static int resetNodes(ServerLevel level, PoiRecord poi) {
        // Null and empty node lists both return 0 without reading the saved data.
        if (poi.lootNodes() == null || poi.lootNodes().isEmpty()) {
            return 0;
        }
        try {
            var state = LootNodeSavedData.get(level.m_7654_());
            // The states map is private, so it is read through reflection; a missing field lands
            // in the catch and reports 0 removed.
            var statesField = LootNodeSavedData.class.getDeclaredField("states");
            statesField.setAccessible(true);
            // Stable keys go into a set, so each stored state is checked against the POI's nodes
            // with a single lookup.
            var keys = new java.util.HashSet<String>();
            for (var node : poi.lootNodes()) {
                keys.add(node.stableKey());
            }
            var removed = 0;
            // Locking the saved data instance serializes this iteration with other code that
            // synchronizes on the same object.
            synchronized (state) {
                @SuppressWarnings("unchecked")
                var states = (Map<String, LootNodeSavedData.LootNodeState>) statesField.get(state);
                var iterator = states.entrySet().iterator();
                while (iterator.hasNext()) {
                    var entry = iterator.next();
                    var stateEntry = entry.getValue();
                    // Only base-context states of this POI's nodes are removed; states recorded
                    // under a mission context stay, even for the same node key.
                    if (keys.contains(stateEntry.stableNodeKey())
                            && LootNodeSavedData.BASE_CONTEXT_UUID.equals(stateEntry.contextUuid())) {
                        iterator.remove();
                        removed++;
                    }
                }
            }
            // The follow-up call on the saved data is made only when at least one state was
            // removed.
            if (removed > 0) {
                state.m_77762_();
            }
            return removed;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A reflective or runtime failure leaves the states as they were and reports 0.
            LOGGER.warn("B7LOOTRESET {}: world loot nodes not reset ({})", poi.poiUuid(), e.toString());
            return 0;
        }
    }

    /**
     * Block cells of the template palette that placement chooses for this part; with several
     * palettes the choice is seeded by the part's original placement seed.
     */
    @SuppressWarnings("unchecked")
    static List<net.minecraft.world.level.levelgen.structure.templatesystem
            .StructureTemplate.StructureBlockInfo> blocks(
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate template,
            StructurePlaceSettings settings, MissionPropertyResetService.PreparedPart part) {
        try {
            // The first call looks for a List field whose generic type name contains Palette; if
            // none matches, field stays null, the get below throws, and the catch returns no
            // cells.
            var field = PALETTES;
            if (field == null) {
                for (var candidate : net.minecraft.world.level.levelgen.structure.templatesystem
                        .StructureTemplate.class.getDeclaredFields()) {
                    if (List.class.isAssignableFrom(candidate.getType())
                            && candidate.getGenericType().getTypeName().contains("Palette")) {
                        candidate.setAccessible(true);
                        field = candidate;
                        PALETTES = candidate;
                        break;
                    }
                }
            }
            var palettes = (List<net.minecraft.world.level.levelgen.structure.templatesystem
                    .StructureTemplate.Palette>) field.get(template);
            if (palettes.isEmpty()) {
                return List.of();
            }
            // A single palette needs no random choice, so the settings' random source is left
            // alone.
            if (palettes.size() == 1) {
                return palettes.get(0).m_74652_();
            }
            // The random source is seeded from the part's placement seed before the palette is
            // chosen, so the same part selects the same palette on every reset.
            settings.m_230324_(RandomSource.m_216335_(part.originalPlacementSeed()));
            return settings.m_74387_(palettes, part.origin()).m_74652_();
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("B7LOOTRESET template cells not readable ({})", e.toString());
            return List.of();
        }
    }

    /**
     * floorMod keeps the result in 0..3 even for negative turns: -1 gives 3 (WEST), 5 gives 1
     * (EAST), and 0 or any multiple of 4 gives NORTH.
     */
    static Geometry.QuarterRotation rotation(int quarterTurnsClockwise) {
        return switch (Math.floorMod(quarterTurnsClockwise, 4)) {
            case 1 -> Geometry.QuarterRotation.EAST;
            case 2 -> Geometry.QuarterRotation.SOUTH;
            case 3 -> Geometry.QuarterRotation.WEST;
            default -> Geometry.QuarterRotation.NORTH;
        };
    }

    /**
     * EAST, SOUTH and WEST become 90, 180 and 270 degrees clockwise, the last expressed as
     * counterclockwise 90.
     */
    static Rotation minecraftRotation(Geometry.QuarterRotation rotation) {
        return switch (rotation) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    /**
     * Copies both corners coordinate by coordinate; min (0,64,0) and max (7,70,9) become
     * BlockBox(0,64,0,7,70,9).
     */
    static BlockBox box(Geometry.Bounds bounds) {
        return new BlockBox(bounds.min().x(), bounds.min().y(), bounds.min().z(),
                bounds.max().x(), bounds.max().y(), bounds.max().z());
    }

    /**
     * Scrambles a 64-bit value with three xor-shift steps and two odd multiplications; every step
     * is invertible, so distinct inputs give distinct outputs, and mix64(0) is 0.
     */
    static long mix64(long value) {
        var z = value;
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        return z ^ (z >>> 31);
    }

    /** Optional reflective bridge to b7-loot's LootReset (no compile dependency). */
    static final class Loot {
        /**
         * Written only by get; volatile so other threads see the resolved bridge or its absence.
         */
        private static volatile Loot instance;
        private static volatile boolean tried;

        /**
         * The wrappers below invoke isLoot, isLoose, resetAt and restoreLoose as static methods
         * with a null receiver.
         */
        final Method isLoot;
        final Method isLoose;
        final Method resetAt;
        final Method restoreLoose;
        final Method days;
        final Method ticksPerDay;
        final Method now;
        final java.lang.reflect.Field touch;

        /**
         * Any missing method, or a missing TOUCH field, makes the constructor throw, so get treats
         * the whole bridge as unavailable rather than partly present.
         */
        private Loot(Class<?> type) throws ReflectiveOperationException {
            this.isLoot = type.getMethod("isLoot", ServerLevel.class, BlockState.class, CompoundTag.class);
            this.isLoose = type.getMethod("isLoose", BlockState.class);
            this.resetAt = type.getMethod("resetAt",
                    ServerLevel.class, BlockPos.class, BlockState.class, CompoundTag.class);
            this.restoreLoose = type.getMethod("restoreLoose", ServerLevel.class, BlockPos.class, BlockState.class);
            this.days = type.getMethod("days");
            this.ticksPerDay = type.getMethod("ticksPerDay");
            this.now = type.getMethod("now", ServerLevel.class);
            this.touch = type.getField("TOUCH");
        }

        /**
         * The lookup is attempted once: after a failure get keeps returning null without retrying,
         * and the reason is logged only that once.
         */
        static Loot get() {
            if (!tried) {
                tried = true;
                try {
                    instance = new Loot(Class.forName("com.ixnovik.immersiveloot.LootReset"));
                } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                    LOGGER.info("B7LOOTRESET b7-loot LootReset not available ({}): only world loot nodes are reset",
                            e.toString());
                    instance = null;
                }
            }
            return instance;
        }

        /**
         * Each wrapper unboxes the boolean result and turns a reflective failure, including an
         * exception thrown inside the target method, into false.
         */
        boolean isLoot(ServerLevel level, BlockState state, CompoundTag blockEntityData) {
            try {
                return (boolean) isLoot.invoke(null, level, state, blockEntityData);
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }

        boolean isLoose(BlockState state) {
            try {
                return (boolean) isLoose.invoke(null, state);
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }

        boolean resetAt(ServerLevel level, BlockPos pos, BlockState state, CompoundTag blockEntityData) {
            try {
                return (boolean) resetAt.invoke(null, level, pos, state, blockEntityData);
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }

        boolean restoreLoose(ServerLevel level, BlockPos pos, BlockState state) {
            try {
                return (boolean) restoreLoose.invoke(null, level, pos, state);
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }
    }
}
