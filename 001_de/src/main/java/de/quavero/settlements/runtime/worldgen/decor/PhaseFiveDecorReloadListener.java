/*
 * Reload listener that reads one fixed JSON resource, decodes it with DecorPalette.CODEC and
 * installs the result in PhaseFiveDecorCatalog. It logs the palette id, the number of LOOT entries
 * and the new generation. m_5944_ produces the parsed palette, which the base listener passes to
 * m_5787_ for validation and publishing.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.runtime.DtcSettlements;

import java.io.IOException;
import java.io.Reader;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public final class PhaseFiveDecorReloadListener
        extends SimplePreparableReloadListener<DecorPalette> {

    public static final ResourceLocation LISTENER_ID =
            DtcSettlements.id("phase_five_loot_decor");
    public static final ResourceLocation RESOURCE =
            DtcSettlements.id("decor_palette/start_forest_ground.json");

    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected DecorPalette m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        // A missing resource throws JsonParseException outside the try block, so it is not wrapped
        // again.
        Resource resource = manager.m_213713_(RESOURCE)
                .orElseThrow(() ->
                        new JsonParseException("Missing Phase-5 decor palette " + RESOURCE));
        // Any I/O error, malformed JSON or codec failure is rethrown as one JsonParseException
        // with the original as its cause. This includes the exception built from the codec
        // message.
        try (Reader reader = resource.m_215508_()) {
            return Port211.getOrThrow(
                    DecorPalette.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader)),
                    message -> new JsonParseException("Invalid Phase-5 decor palette: " + message));
        } catch (IOException | RuntimeException ex) {
            throw new JsonParseException("Cannot load Phase-5 decor palette", ex);
        }
    }

    @Override
    protected void m_5787_(
            DecorPalette palette,
            ResourceManager manager,
            ProfilerFiller profiler) {
        // replace runs the validator, so a palette that decodes but breaks a rule throws here and
        // the catalog keeps its earlier snapshot.
        PhaseFiveDecorCatalog.Snapshot snapshot =
                PhaseFiveDecorCatalog.get().replace(palette);
        // Counts only LOOT entries for the log line; the palette itself is not changed.
        long lootEntries = palette.entries().stream()
                .filter(entry -> entry.role() == DecorPalette.Role.LOOT)
                .count();
        LOGGER.info(
                "Loaded Phase-5 loot decor palette {} with {} loot entries, generation={}",
                palette.paletteId(),
                lootEntries,
                snapshot.generation());
    }
}
