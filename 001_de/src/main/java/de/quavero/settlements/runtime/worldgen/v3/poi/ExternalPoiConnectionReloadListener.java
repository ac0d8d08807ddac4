/*
 * Reads every .json document under worldgen/external_poi_connections on resource reload, decodes
 * each into a list of connection profiles and publishes the combined list to the shared
 * ExternalPoiConnectionCatalog. m_5944_ builds the list, and through
 * SimplePreparableReloadListener its result is what m_5787_ receives. One failing document aborts
 * the whole load rather than being skipped.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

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

/** Loads external POI profile documents into the connection catalogue. */
public final class ExternalPoiConnectionReloadListener
        extends SimplePreparableReloadListener<List<ExternalPoiConnectionProfile>> {

    public static final ResourceLocation LISTENER_ID =
            DtcSettlements.id("external_poi_connections_v1");
    public static final String RESOURCE_DIRECTORY = "worldgen/external_poi_connections";
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected List<ExternalPoiConnectionProfile> m_5944_(
            ResourceManager resourceManager,
            ProfilerFiller profiler) {
        Map<ResourceLocation, Resource> resources =
                resourceManager.m_214159_(
                        RESOURCE_DIRECTORY,
                        id -> id.m_135815_().endsWith(".json"));
        ArrayList<Map.Entry<ResourceLocation, Resource>> orderedResources =
                new ArrayList<>(resources.entrySet());
        // Documents are read in resource id order rather than map order, so the combined list
        // comes out the same on every reload.
        orderedResources.sort(Map.Entry.comparingByKey());
        ArrayList<ExternalPoiConnectionProfile> result = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Resource> entry : orderedResources) {
            // Try-with-resources closes the Reader even when parsing or decoding fails.
            try (Reader reader = entry.getValue().m_215508_()) {
                result.addAll(Port211.getOrThrow(ExternalPoiConnectionDocument.CODEC.parse(
                        JsonOps.INSTANCE,
                        JsonParser.parseReader(reader))).profiles());
            } catch (IOException | RuntimeException e) {
                throw new JsonParseException(
                        "Cannot load external POI profile document " + entry.getKey(),
                        e);
            }
        }
        // The final order is by selector, then structureTag with false before true. The stream
        // sort is stable, so profiles with equal keys keep their document order, and duplicates
        // are not merged here.
        return result.stream()
                .sorted(Comparator.comparing(ExternalPoiConnectionProfile::selector)
                        .thenComparing(ExternalPoiConnectionProfile::structureTag))
                .toList();
    }

    @Override
    protected void m_5787_(
            List<ExternalPoiConnectionProfile> profiles,
            ResourceManager resourceManager,
            ProfilerFiller profiler) {
        // The snapshot returned by replace supplies the logged count, generation and fingerprint.
        ExternalPoiConnectionCatalog.Snapshot snapshot =
                ExternalPoiConnectionCatalog.get().replace(profiles);
        LOGGER.info(
                "Loaded {} external POI connection profiles, generation={}, fingerprint={}",
                snapshot.profiles().size(),
                snapshot.generation(),
                snapshot.fingerprint());
    }
}
