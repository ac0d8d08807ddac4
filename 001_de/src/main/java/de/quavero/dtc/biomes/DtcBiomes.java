/*
 * The mod loader constructs this class as the mod's entry point. It registers the client config
 * spec, then passes the mod event bus to the biome, stump and attachment registries. The
 * chunk-sync registration takes no bus.
 */
package de.quavero.dtc.biomes;

import de.quavero.dtc.biomes.api.DtcRiverGroundAttachments;
import de.quavero.dtc.biomes.api.DtcRiverGroundChunkSync;
import de.quavero.dtc.biomes.client.DtcBiomesClientConfig;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(DtcBiomes.MOD_ID)
public final class DtcBiomes {
    /**
     * The namespace used for every registry entry, key and tag in these files.
     */
    public static final String MOD_ID = "b7_biomes";

    public DtcBiomes() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModLoadingContext.get().getActiveContainer();
        net.minecraftforge.fml.ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, DtcBiomesClientConfig.SPEC);
        // This must run during construction, so the deferred registers are attached before the
        // registry events fire.
        DtcBiomeRegistries.register(modBus);
        DtcStumpRegistries.register(modBus);
        DtcRiverGroundAttachments.register(modBus);
        DtcRiverGroundChunkSync.register();
    }
}
