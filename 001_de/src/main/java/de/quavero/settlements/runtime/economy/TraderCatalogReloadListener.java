/*
 * Loads every JSON file under trader_catalog in the b7_settlements namespace and publishes the
 * result through TraderCatalog.replace. The first stage only reads and parses, returning the
 * documents in resource location order. The second stage passes that list to replace and logs
 * skipped entries and a summary. A read or parse failure in the first stage, or a header rejected
 * by replace in the second, ends the reload without touching the stored snapshot.
 */
package de.quavero.settlements.runtime.economy;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.runtime.DtcSettlements;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Loads the trader catalog files data/b7_settlements/trader_catalog/*.json (in id order) and
 * publishes them as the next trader catalog generation. A file that cannot be read fails the
 * reload and keeps the previous catalog.
 */
public final class TraderCatalogReloadListener extends SimplePreparableReloadListener<List<TraderCatalogDocument>> {
    public static final ResourceLocation LISTENER_ID = DtcSettlements.TRADER_CATALOG_RELOAD_LISTENER_ID;
    private static final FileToIdConverter FILES = FileToIdConverter.m_246568_("trader_catalog");
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected List<TraderCatalogDocument> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        List<TraderCatalogDocument> documents = new ArrayList<>();
        var resources = SrvPort.listMatchingResourcesFromNamespace(FILES, manager, "b7_settlements")
                .entrySet().stream().sorted(Map.Entry.comparingByKey()).toList();
        for (Map.Entry<ResourceLocation, Resource> entry : resources) {
            try (Reader reader = entry.getValue().m_215508_()) {
                documents.add(TraderCatalogJson.read(reader));
            } catch (Exception exception) {
                // Any failure, including the empty-document error, is rethrown with the failing
                // location, so no partial list is ever returned.
                throw new JsonParseException("Cannot load trader catalog " + entry.getKey(), exception);
            }
        }
        return documents;
    }

    @Override
    protected void m_5787_(List<TraderCatalogDocument> documents, ResourceManager manager, ProfilerFiller profiler) {
        // May throw IllegalArgumentException for a bad header, in which case the analysis snapshot
        // stays as before and nothing is logged.
        TraderCatalog.Snapshot snapshot = TraderCatalog.get().replace(documents);
        if (!snapshot.skippedEntries().isEmpty()) {
            LOGGER.warn("Skipped {} trader catalog entries: {}", snapshot.skippedEntries().size(),
                    snapshot.skippedEntries());
        }
        LOGGER.info("Loaded trader catalog: {} entries, trading {}, generation={}", snapshot.entriesById().size(),
                snapshot.tradingEnabled() ? "enabled" : "disabled", snapshot.generation());
    }
}
