/*
 * Loads the biome decor JSON resource during a resource reload. m_5944_ reads the whole file into
 * a string, parses it with DtcJson and validates it. m_5787_ then receives that document, installs
 * it in the PhaseFourDecorCatalog singleton and logs the palette counts and generation. A missing
 * file or any read, parse or validation error is thrown as a JsonParseException, so no new
 * document reaches m_5787_.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.DtcSettlements;

import java.io.IOException;
import java.io.Reader;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/** Strict fail-closed loader for the static biome-decor resource. */
public final class PhaseFourDecorReloadListener extends SimplePreparableReloadListener<PhaseFourDecorDocument> {
    public static final ResourceLocation LISTENER_ID = DtcSettlements.id("phase_four_static_decor");
    public static final ResourceLocation RESOURCE = DtcSettlements.id("worldgen/phase_four_static_decor.json");
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override protected PhaseFourDecorDocument m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        // Throws here, outside the try, so a missing resource is not wrapped a second time.
        Resource resource = manager.m_213713_(RESOURCE)
                .orElseThrow(() -> new JsonParseException("Missing Phase-4 decor contract " + RESOURCE));
        // Try-with-resources closes the reader even when parsing throws.
        try (Reader reader = resource.m_215508_()) {
            StringBuilder builder = new StringBuilder(); char[] buffer = new char[8192]; int read;
            while ((read = reader.read(buffer)) >= 0) builder.append(buffer, 0, read);
            return DtcJson.fromJson(builder.toString(), PhaseFourDecorDocument.class).validated();
        } catch (IOException | RuntimeException exception) {
            throw new JsonParseException("Cannot load Phase-4 decor contract", exception);
        }
    }

    @Override protected void m_5787_(PhaseFourDecorDocument document, ResourceManager manager, ProfilerFiller profiler) {
        // replace returns the installed snapshot, which supplies the counts and generation for the
        // log line.
        var snapshot = PhaseFourDecorCatalog.get().replace(document);
        LOGGER.info("Loaded {} natural + {} roadside loot-free Phase-4 biome decor palettes, generation={}",
                snapshot.palettesByBiome().size(), snapshot.roadsidePalettesByBiome().size(), snapshot.generation());
    }
}
