/*
 * Entry point that registers the leisure blocks, items, block entities, entities and network
 * channel on the mod event bus, and adds client setup only on a client distribution.
 */
package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.client.DtcLeisureClient;
import com.ixnovik.cities.leisure.network.LeisureNetwork;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Registers the leisure content into the {@code b7_cities} namespace. */
public final class DtcLeisure {
    /**
     * ConstructionBlocks builds its translation keys with this same namespace literal.
     */
    public static final String MOD_ID = "b7_cities";

    private DtcLeisure() {}

    public static void register(IEventBus modBus) {
        LeisureBlocks.register(modBus);
        LeisureItems.register(modBus);
        LeisureBlockEntities.register(modBus);
        LeisureEntities.register(modBus);
        LeisureNetwork.register();
        // A dedicated server skips DtcLeisureClient.init, so client-side setup is never called
        // there.
        if (FMLEnvironment.dist.isClient()) {
            DtcLeisureClient.init(modBus);
        }
    }
}
