/*
 * Repairs terrain inside city interiors when a chunk loads. It gathers POIs found near the chunk
 * and turns each one's interior rooms and mission-marker metadata into block boxes. Within the
 * part of each box that falls inside the chunk, it replaces every block that isNaturalTerrain
 * accepts. Progress is recorded in CityVegetationRepairSavedData under a key of dimension, POI,
 * chunk and policy version, and POIs whose key is already complete are skipped. Keys are written
 * only after all pending POIs have been cleared without an exception; a failure is logged and
 * leaves them pending for a later load.
 */
package de.quavero.settlements.runtime.worldgen.migration;

import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldRoom;
import de.quavero.settlements.runtime.index.CityVegetationRepairSavedData;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainClearanceMetadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoadedCityInteriorRepairService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadedCityInteriorRepairService.class);
    /**
     * Forms part of every receipt key, so changing this value produces keys that match none stored
     * under the old value, and every overlapping POI is processed again.
     */
    public static final int POLICY_VERSION = 1_002;

    public void onChunkLoad(ServerLevel level, ChunkAccess access) {
        // Other ChunkAccess kinds return immediately, with no POI lookup and no saved data
        // touched.
        if (!(access instanceof LevelChunk chunk)) return;
        String dimension = level.m_46472_().m_135782_().toString();
        BlockPos center = new BlockPos(chunk.m_7697_().m_151390_(), level.m_141937_(), chunk.m_7697_().m_151393_());
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.m_7654_());
        Map<UUID, PoiRecord> pois = new LinkedHashMap<>();
        // findPois runs once for each type value from 1 to 6, with 32 as its third argument.
        // Results are merged by poiUuid with putIfAbsent, so a POI returned by several queries
        // keeps its first record and is processed once. LinkedHashMap keeps the query order.
        for (int type = 1; type <= 6; type++) {
            index.findPois(dimension, center, 32, type).forEach(poi -> pois.putIfAbsent(poi.poiUuid(), poi));
        }
        final List<PoiRecord> clearancePois;
        // clearanceBoxes can throw on malformed marker metadata. Catching here drops the whole
        // chunk before any block changes or receipts, so the same error recurs on every load until
        // the data changes.
        try {
            clearancePois = pois.values().stream()
                    .filter(poi -> clearanceBoxes(poi).stream().anyMatch(box -> intersectsChunk(box, chunk.m_7697_())))
                    .toList();
        } catch (RuntimeException error) {
            LOGGER.error("DTC authored-clearance repair rejected malformed metadata for chunk {}", chunk.m_7697_(), error);
            return;
        }
        // Neither early return reads or writes repair state, so chunks with no overlapping or no
        // pending POIs cost only the lookups above.
        if (clearancePois.isEmpty()) return;
        CityVegetationRepairSavedData repairState = CityVegetationRepairSavedData.get(level.m_7654_());
        List<PoiRecord> unreceipted = clearancePois.stream()
                .filter(poi -> !repairState.isComplete(receipt(dimension, poi, chunk.m_7697_())))
                .toList();
        if (unreceipted.isEmpty()) return;
        try {
            int cleared = 0;
            for (PoiRecord poi : unreceipted) {
                for (BlockBox box : clearanceBoxes(poi)) {
                    // Boxes that touch other chunks are clamped inside clearTerrain, so only this
                    // chunk's part is edited; a box that misses the chunk adds 0.
                    cleared += clearTerrain(chunk, box);
                }
            }
            // Receipts come after the whole loop, so an exception part-way leaves earlier POIs'
            // blocks already replaced but unreceipted, and all of them are attempted again next
            // load.
            unreceipted.forEach(poi -> repairState.complete(receipt(dimension, poi, chunk.m_7697_())));
            // The summary is logged only when blocks changed; receipts are still written when
            // nothing qualified, so unchanged POIs are not rescanned.
            if (cleared > 0) LOGGER.info("DTC repaired filled authored interiors: poiCount={}, chunk={}, blocks={}, policyVersion={}, forcedChunkLoads=0, chunkTickets=0", unreceipted.size(), chunk.m_7697_(), cleared, POLICY_VERSION);
        } catch (RuntimeException error) {
            LOGGER.error("DTC authored-interior repair failed closed for chunk {}; no receipt was written", chunk.m_7697_(), error);
        }
    }

    /**
     * Combines the bounds of rooms whose interior flag is set with every box
     * TerrainClearanceMetadata derives from each mission marker; non-interior rooms contribute
     * nothing. Duplicates are kept, and the returned list is an unmodifiable copy.
     */
    private static List<BlockBox> clearanceBoxes(PoiRecord poi) {
        ArrayList<BlockBox> boxes = new ArrayList<>();
        poi.rooms().stream().filter(WorldRoom::interior).map(WorldRoom::bounds).forEach(boxes::add);
        poi.missionMarkers().stream()
                .flatMap(marker -> TerrainClearanceMetadata.boxes(marker).stream())
                .forEach(boxes::add);
        return List.copyOf(boxes);
    }

    /**
     * Clamps the box to the chunk's X, Z and Y limits and scans the intersection. For example, a
     * box spanning X -5 to 40 against chunk limits 0 and 15 scans X 0 to 15. It returns the number
     * of blocks replaced, and an empty intersection returns 0 before any block is read.
     */
    private static int clearTerrain(LevelChunk chunk, BlockBox box) {
        int minimumX = Math.max(box.minX(), chunk.m_7697_().m_45604_());
        int maximumX = Math.min(box.maxX(), chunk.m_7697_().m_45608_());
        int minimumZ = Math.max(box.minZ(), chunk.m_7697_().m_45605_());
        int maximumZ = Math.min(box.maxZ(), chunk.m_7697_().m_45609_());
        int minimumY = Math.max(box.minY(), chunk.m_141937_());
        int maximumY = Math.min(box.maxY(), chunk.m_151558_() - 2);
        if (minimumX > maximumX || minimumY > maximumY || minimumZ > maximumZ) return 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int cleared = 0;
        for (int x = minimumX; x <= maximumX; x++) {
            for (int z = minimumZ; z <= maximumZ; z++) {
                for (int y = minimumY; y <= maximumY; y++) {
                    cursor.m_122178_(x, y, z);
                    // Blocks that isNaturalTerrain rejects are left untouched, so only blocks
                    // matching its rules are replaced inside authored rooms.
                    if (isNaturalTerrain(chunk.m_8055_(cursor))) {
                        SrvPort.setBlockStateSkipAllSideEffects(chunk, cursor, Blocks.f_50016_.m_49966_());
                        cleared++;
                    }
                }
            }
        }
        return cleared;
    }

    /**
     * Checks run in order: a true m_155947_() result rejects the block first; the two named blocks
     * are then accepted whatever their namespace; any non-minecraft namespace is rejected; what
     * remains is accepted by the four tags, three named blocks, or a registry path ending in
     * "_ore", such as "iron_ore".
     */
    public static boolean isNaturalTerrain(BlockState state) {
        if (state.m_155947_()) return false;
        if (state.m_60713_(Blocks.f_49990_) || state.m_60713_(Blocks.f_49991_)) return true;
        String namespace = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135827_();
        if (!"minecraft".equals(namespace)) return false;
        String path = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
        return state.m_204336_(BlockTags.f_13061_) || state.m_204336_(BlockTags.f_13062_)
                || state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13029_)
                || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_50129_) || state.m_60713_(Blocks.f_50352_)
                || path.endsWith("_ore");
    }

    /**
     * Closed-interval overlap on X and Z only, with m_45608_/m_45604_ and m_45609_/m_45605_ acting
     * as the upper and lower limits. Height is ignored here and handled by clearTerrain's clamp.
     */
    private static boolean intersectsChunk(BlockBox box, net.minecraft.world.level.ChunkPos chunk) {
        return box.minX() <= chunk.m_45608_()
                && box.maxX() >= chunk.m_45604_()
                && box.minZ() <= chunk.m_45609_()
                && box.maxZ() >= chunk.m_45605_();
    }

    /**
     * The key joins the dimension string, POI UUID, the chunk's m_45588_() value and
     * POLICY_VERSION, so one POI spanning several chunks gets a separate receipt in each chunk.
     */
    private static CityVegetationRepairSavedData.CompletionKey receipt(
            String dimension,
            PoiRecord poi,
            net.minecraft.world.level.ChunkPos chunk
    ) {
        return new CityVegetationRepairSavedData.CompletionKey(
                dimension,
                poi.poiUuid(),
                chunk.m_45588_(),
                POLICY_VERSION
        );
    }
}
