/*
 * Loads road connector profiles from JSON files under the dtc_road_connectors resource directory
 * during a server data reload. The first override reads every matching file in location order,
 * decodes each through RoadConnectorProfile.CODEC and returns the profiles sorted by profile id.
 * The superclass then hands that list to the second override, which installs it in
 * RoadConnectorCatalog and logs the resulting snapshot. A single unreadable or invalid file aborts
 * the whole preparation with a JsonParseException naming that file.
 */
package de.quavero.settlements.runtime.worldgen.road;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.runtime.DtcSettlements;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Server datapack loader for road connector profiles. The parsed profiles are sorted by id and
 * handed to {@link RoadConnectorCatalog#replace(List)} as one set.
 */
public final class RoadConnectorReloadListener
        extends SimplePreparableReloadListener<List<RoadConnectorProfile>> {
    public static final ResourceLocation LISTENER_ID = DtcSettlements.id("dynamic_road_connectors");
    public static final String RESOURCE_DIRECTORY = "dtc_road_connectors";
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected List<RoadConnectorProfile> m_5944_(
            ResourceManager resourceManager, ProfilerFiller profiler
    ) {
        // Keeps only locations whose m_135815_ value ends in .json.
        Map<ResourceLocation, Resource> resources = resourceManager.m_214159_(
                RESOURCE_DIRECTORY,
                location -> location.m_135815_().endsWith(".json")
        );
        // Sorting by location makes the parse order, and so which failing file is reported first,
        // independent of the map's iteration order.
        ArrayList<Map.Entry<ResourceLocation, Resource>> sorted = new ArrayList<>(resources.entrySet());
        sorted.sort(Map.Entry.comparingByKey());
        ArrayList<RoadConnectorProfile> profiles = new ArrayList<>(sorted.size());
        for (Map.Entry<ResourceLocation, Resource> entry : sorted) {
            // The reader from m_215508_ is closed by try-with-resources whether parsing succeeds
            // or not. Any IOException or RuntimeException here, including JSON syntax errors,
            // codec range errors and constructor validation errors, is rewrapped with the file
            // location.
            try (Reader reader = entry.getValue().m_215508_()) {
                profiles.add(Port211.getOrThrow(
                        RoadConnectorProfile.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader))
                ));
            } catch (IOException | RuntimeException error) {
                throw new JsonParseException("Cannot load road connector profile " + entry.getKey(), error);
            }
        }
        // The final order is by profile id, and the sort is stable, so profiles sharing an id keep
        // their file-location order; duplicate ids are not rejected here.
        return profiles.stream()
                .sorted(Comparator.comparing(RoadConnectorProfile::profileId))
                .toList();
    }

    @Override
    protected void m_5787_(
            List<RoadConnectorProfile> profiles,
            ResourceManager resourceManager,
            ProfilerFiller profiler
    ) {
        // The whole prepared list goes to the catalog in one replace call; the count, generation
        // and fingerprint logged come from the returned snapshot, not from the input list.
        RoadConnectorCatalog.Snapshot snapshot = RoadConnectorCatalog.get().replace(profiles);
        LOGGER.info(
                "Loaded {} dynamic road connector profiles, generation={}, fingerprint={}",
                snapshot.profilesById().size(), snapshot.generation(), snapshot.fingerprint()
        );
    }
}
