/*
 * Plans trader towns for a level's zone layout once, then writes the matching template parts into
 * each chunk as it is decorated. place asks placements for the level's cached list. The first call
 * for a level runs plan under the class lock. plan plans each trader anchor's town, builds it
 * twice to put its trader on the anchor, commits its index metadata if the town is new, and
 * resolves its templates. The resulting unmodifiable list is kept per level in a weak map and
 * shared by every later chunk, so a part is written into each chunk it overlaps as that chunk is
 * decorated.
 */
package de.quavero.settlements.runtime.worldgen;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.planner.DeterministicRandom;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.planner.SettlementPlanner;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContext;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

import org.slf4j.Logger;

/**
 * The settlements of the V10 macro plan: a trader town at every trader anchor of the world's bound
 * zone layout, its trader standing on the anchor. The first chunk a level decorates plans them all
 * (the settlement planner, then {@link SettlementStructureBuilder}), indexes each with its POIs
 * and resolves its templates; every decorated chunk then receives the parts that reach into it.
 */
public final class MacroPlanSettlements {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Added to with the anchor ordinal when deriving each town's seed, so each anchor gets its own
     * deterministic seed from the one world seed.
     */
    private static final long TRADER_TOWN_SALT = 0x5452_4144_544F_574EL;
    /** Written as worldgen writes: clients are told, neighbours are not updated. */
    private static final int WRITE_FLAGS = 2;
    /** The resolved parts of each level's plan, in plan order; weak keys drop a closed level. */
    private static final Map<ServerLevel, List<SettlementStructureBuilder.ResolvedPlacement>> PLACEMENTS =
            new WeakHashMap<>();

    private MacroPlanSettlements() {
    }

    /** Writes the parts of the level's macro plan settlements that lie in the chunk. */
    public static void place(WorldGenRegion region, ChunkAccess chunk, DtcCityWorldV10ChunkGenerator generator) {
        ChunkPos pos = chunk.m_7697_();
        BoundingBox box = new BoundingBox(pos.m_45604_(), chunk.m_141937_(), pos.m_45605_(),
                pos.m_45608_(), chunk.m_151558_() - 1, pos.m_45609_());
        for (SettlementStructureBuilder.ResolvedPlacement resolved : placements(region.m_6018_(), generator)) {
            StructurePlacement placement = resolved.placement();
            // Skips parts with no resolved template, which plan already warned about, and parts
            // whose world bounds miss this chunk's X and Z range; the height range is not
            // compared.
            if (resolved.template().isEmpty()
                    || placement.worldBounds().maxX() < pos.m_45604_() || placement.worldBounds().minX() > pos.m_45608_()
                    || placement.worldBounds().maxZ() < pos.m_45605_() || placement.worldBounds().minZ() > pos.m_45609_()) {
                continue;
            }
            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .m_74379_(placement.rotation())
                    .m_74377_(placement.mirror())
                    .m_74381_(box)
                    .m_74392_(true);
            // orElseThrow cannot fail here because parts with empty templates were skipped above.
            // Each part's random source comes from its own placement seed, so the same part gets
            // the same random choices in every chunk it is written into.
            resolved.template().orElseThrow().m_230328_(region, placement.origin(), placement.origin(), settings,
                    RandomSource.m_216335_(placement.placementSeed()), WRITE_FLAGS);
        }
    }

    /** The level's resolved parts, planned and indexed on the first call. */
    private static synchronized List<SettlementStructureBuilder.ResolvedPlacement> placements(
            ServerLevel level, DtcCityWorldV10ChunkGenerator generator) {
        // The lock is held across planning, so concurrent decoration of one level waits for a
        // single plan instead of planning twice. An empty list is cached like any other, so a
        // level with no layout or with blocked assets is not planned again. An exception thrown
        // out of plan leaves nothing cached, and the next chunk tries again.
        List<SettlementStructureBuilder.ResolvedPlacement> placements = PLACEMENTS.get(level);
        if (placements == null) {
            placements = plan(level, generator);
            PLACEMENTS.put(level, placements);
        }
        return placements;
    }

    private static List<SettlementStructureBuilder.ResolvedPlacement> plan(
            ServerLevel level, DtcCityWorldV10ChunkGenerator generator) {
        // Without a bound layout or world seed there is nothing to anchor or seed the towns, so
        // the level gets no settlements.
        ZoneLayoutSnapshot layout = generator.boundZoneLayoutSnapshot().orElse(null);
        OptionalLong worldSeed = generator.boundWorldSeed();
        if (layout == null || worldSeed.isEmpty()) {
            return List.of();
        }
        PinnedWorldgenContext context = PinnedWorldgenContexts.get().require(level);
        RuntimeAssetCatalog.Snapshot assets = context.runtimeAssets();
        // Blocked assets also give an empty list, which placements caches, so this warning is
        // logged once per level.
        if (!assets.materializationReady()) {
            LOGGER.warn("DTC macro plan settlements are not generated: the runtime assets are blocked by {}",
                    assets.materializationReadiness().blockingReasons());
            return List.of();
        }
        RuntimeWorldgenConfiguration configuration = assets.worldgenConfiguration();
        // Lies outside the per-anchor try, so a missing road profile fails the whole plan rather
        // than one town.
        RoadModels.RoadProfile profile = assets.roadProfile(configuration.roadProfile()).orElseThrow(
                () -> new IllegalStateException("settlement road profile is missing: " + configuration.roadProfile()));
        String dimension = level.m_46472_().m_135782_().toString();
        SettlementStructureBuilder builder = new SettlementStructureBuilder();
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.m_7654_());
        List<SettlementStructureBuilder.ResolvedPlacement> placements = new ArrayList<>();
        List<ZoneLayoutSnapshot.TraderAnchor> anchors = layout.traderAnchors();
        for (int ordinal = 0; ordinal < anchors.size(); ordinal++) {
            ZoneLayoutSnapshot.TraderAnchor anchor = anchors.get(ordinal);
            try {
                // Each town is seeded from the world seed and the salt plus its place in the
                // anchor list. The same world and layout therefore always plan the same towns, and
                // a failed anchor does not shift the seeds of later ones.
                SettlementPlan plan = new SettlementPlanner().plan(
                        DeterministicRandom.derive(worldSeed.getAsLong(), TRADER_TOWN_SALT + ordinal),
                        SettlementSize.TOWN, profile, assets.plannerRoads(), assets.plannerBuildings(),
                        configuration::settlementRules);
                // Every part stands on the anchor's top block; the town is built once at the
                // column origin to learn where its trader stands, then moved onto the anchor.
                int y = generator.m_214096_(anchor.x(), anchor.z(), Heightmap.Types.WORLD_SURFACE_WG,
                        level, level.m_7726_().m_214994_()) - 1;
                // Example: the trial build puts the trader at x 5, z -3 and the anchor is at x
                // 100, z 200, so the real origin is (95, y, 203). That lands the trader on the
                // anchor as long as the build shifts with its origin.
                WorldPoint trader = trader(builder.build(plan, new BlockPos(0, y, 0), dimension, assets));
                SettlementStructureBuilder.BuildResult result = builder.build(plan,
                        new BlockPos(anchor.x() - trader.x(), y, anchor.z() - trader.z()), dimension, assets);
                // Metadata is committed only for a settlement id not yet in the index, so planning
                // again after a restart does not index the town twice. Templates are still
                // resolved below, so its parts are written either way.
                if (index.settlement(result.settlement().settlementUuid()).isEmpty()) {
                    builder.commitMetadata(DtcSettlementsApi.get(level.m_7654_()), result);
                    LOGGER.info("DTC_MACRO_PLAN_SETTLEMENT_INDEXED tier={} zone={} settlement={} size={} buildings={} "
                                    + "pois={} trader={},{},{}", anchor.zone().tier(), anchor.zone(),
                            result.settlement().settlementUuid(), result.settlement().size(),
                            plan.buildings().size(), result.pois().size(), anchor.x(), trader.y(), anchor.z());
                }
                List<SettlementStructureBuilder.ResolvedPlacement> resolved =
                        builder.resolveTemplates(context.catalogHash(), level.m_215082_(), result);
                resolved.stream().filter(part -> part.template().isEmpty()).forEach(part -> LOGGER.warn(
                        "DTC macro plan settlement {} misses its template {}",
                        result.settlement().settlementUuid(), part.placement().templateId()));
                placements.addAll(resolved);
            } catch (IllegalArgumentException | IllegalStateException failure) {
                // Only this anchor's town is dropped, including one whose trial build has no
                // trader; the loop goes on with the next anchor.
                LOGGER.error("DTC macro plan settlement at trader anchor {} is not generated: {}",
                        anchor.anchorId(), failure.getMessage());
            }
        }
        // An unmodifiable copy, since the same list is handed to every chunk of the level.
        return List.copyOf(placements);
    }

    /** Where the built town's trader stands. */
    private static WorldPoint trader(SettlementStructureBuilder.BuildResult result) {
        // The trader is the first POI whose id matches the settlement's trader POI id, and its
        // trader anchor's position is returned. A town without one throws IllegalStateException,
        // which plan catches for that anchor.
        return result.pois().stream()
                .filter(poi -> poi.poiUuid().equals(result.settlement().traderPoiUuid()))
                .map(PoiRecord::traderAnchor)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("the planned " + result.settlement().size()
                        + " has no trader"))
                .position();
    }
}
