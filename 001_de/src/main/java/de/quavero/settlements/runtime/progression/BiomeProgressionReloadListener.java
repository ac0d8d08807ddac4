/*
 * Reload listener for the biome progression resource. The prepare step looks the file up, reads it
 * whole, parses it and checks its schema version. The apply step then hands the result, present or
 * empty, to BiomeProgressionCatalog.replace. Failures are raised only in the prepare step. A
 * missing file reaches apply as an empty Optional, which publishes an unloaded snapshot.
 */
package de.quavero.settlements.runtime.progression;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.progression.BiomeProgressionDefinition;
import de.quavero.settlements.runtime.DtcSettlements;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

import java.io.Reader;
import java.util.Optional;

/**
 * Loads data/b7_settlements/progression/biome_progression.json. Without the file progression is
 * unloaded (trader tiers stay inactive); a malformed or invalid file fails the reload.
 */
public final class BiomeProgressionReloadListener
        extends SimplePreparableReloadListener<Optional<BiomeProgressionDefinition>> {
    public static final ResourceLocation LISTENER_ID = DtcSettlements.id("biome_progression");
    public static final ResourceLocation RESOURCE = DtcSettlements.id("progression/biome_progression.json");
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected Optional<BiomeProgressionDefinition> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        var resource = manager.m_213713_(RESOURCE).orElse(null);
        if (resource == null) return Optional.empty();
        try (Reader reader = resource.m_215508_()) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) >= 0) text.append(buffer, 0, read);
            BiomeProgressionDefinition definition = DtcJson.fromJson(text.toString(), BiomeProgressionDefinition.class);
            // A parse that yields null, or any schema version other than SCHEMA_VERSION, is
            // rejected rather than loaded partly.
            if (definition == null || definition.schemaVersion() != BiomeProgressionDefinition.SCHEMA_VERSION) {
                throw new JsonParseException("unsupported biome progression schema");
            }
            return Optional.of(definition);
        } catch (Exception exception) {
            throw new JsonParseException("Cannot load biome progression " + RESOURCE, exception);
        }
    }

    @Override
    protected void m_5787_(Optional<BiomeProgressionDefinition> definition, ResourceManager manager,
                           ProfilerFiller profiler) {
        BiomeProgressionCatalog.Snapshot snapshot = BiomeProgressionCatalog.get().replace(definition.orElse(null));
        if (!snapshot.loaded()) {
            LOGGER.warn("No biome progression definition at {}; trader progression stays inactive", RESOURCE);
            return;
        }
        LOGGER.info("Loaded biome progression: {} zones, final tier {}, hash {}, generation={}",
                snapshot.definition().zones().size(), snapshot.definition().finalUnlockTier(),
                snapshot.definitionHash(), snapshot.generation());
    }
}
