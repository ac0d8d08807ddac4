/*
 * Loads vehicle templates during a resource reload and hands them to PhaseFourVehicleCatalog. The
 * preparing override reads the profile and palette JSON resources and adapts them into a template
 * list through VehicleTemplateAdapter. The applying override passes that list to the catalog's
 * replace and logs the template count and new generation. Read and adapt failures surface as
 * JsonParseException, so a missing or broken resource stops before the catalog is touched.
 */
package de.quavero.settlements.runtime.worldgen.vehicle;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.vehicle.VehicleProfileDocument;
import de.quavero.settlements.common.vehicle.VehicleSpawnPaletteDocument;
import de.quavero.settlements.runtime.DtcSettlements;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public final class PhaseFourVehicleReloadListener extends SimplePreparableReloadListener<List<VehicleTemplate>> {
    public static final ResourceLocation LISTENER_ID = DtcSettlements.id("phase_four_vehicles");
    private static final ResourceLocation PROFILES = DtcSettlements.id("loot/vehicle_profiles.json");
    private static final ResourceLocation PALETTE = DtcSettlements.id("worldgen/vehicle_palette.json");
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Both documents are read fully before adaptation; runtime failures from the adapter are
     * rewrapped with the cause kept.
     */
    @Override
    protected List<VehicleTemplate> m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
        VehicleProfileDocument document = read(resourceManager, PROFILES, VehicleProfileDocument.class);
        VehicleSpawnPaletteDocument palette = read(resourceManager, PALETTE, VehicleSpawnPaletteDocument.class);
        try {
            return VehicleTemplateAdapter.adapt(document, palette);
        } catch (RuntimeException exception) {
            throw new JsonParseException("Cannot adapt reviewed Phase-4 vehicle contracts", exception);
        }
    }

    /**
     * Receives the list returned by the preparing step; replace can still throw if some macro zone
     * ends up with no template.
     */
    @Override
    protected void m_5787_(List<VehicleTemplate> prepared, ResourceManager resourceManager, ProfilerFiller profiler) {
        PhaseFourVehicleCatalog.Snapshot snapshot = PhaseFourVehicleCatalog.get().replace(prepared);
        LOGGER.info(
            "Loaded {} atomic two-part Phase-4 vehicle templates, generation={}",
            snapshot.allTemplates().size(),
            snapshot.generation()
        );
    }

    /**
     * Throws JsonParseException naming the id when the resource is absent. The reader is drained
     * in 8192-char blocks into one string before parsing and closed by try-with-resources on every
     * path. I/O and parse failures are both rewrapped with the id.
     */
    private static <T> T read(ResourceManager manager, ResourceLocation id, Class<T> type) {
        Resource resource = manager.m_213713_(id).orElseThrow(() -> new JsonParseException("Missing vehicle resource " + id));
        try (Reader reader = resource.m_215508_()) {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) >= 0) {
                builder.append(buffer, 0, count);
            }
            return DtcJson.fromJson(builder.toString(), type);
        } catch (IOException | RuntimeException exception) {
            throw new JsonParseException("Cannot read vehicle resource " + id, exception);
        }
    }
}
