/*
 * Holds the mod id used by every registry and key in these files, and wires each feature group
 * onto the mod event bus in one call. register must be called once with the mod bus, and the
 * client setup runs only on a client.
 */
package com.ixnovik.cities.deko;

import com.ixnovik.cities.deko.client.DtcDekoClient;
import com.ixnovik.cities.deko.neu.DekoNeu;
import com.ixnovik.cities.leisure.KranBlocks;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class DtcDeko {
    /**
     * DekoTraps writes the same text b7_cities literally into its item name keys, so a change here
     * must be made there as well.
     */
    public static final String MOD_ID = "b7_cities";

    private DtcDeko() {
    }

    public static void register(IEventBus modBus) {
        DekoBlocks.register(modBus);
        DekoItems.register(modBus);
        CompactedBlocks.register(modBus);
        DekoPosters.register(modBus);
        DekoBoards.register(modBus);
        DekoTraps.register(modBus);
        DekoWardrobe.register(modBus);
        DekoNeu.register(modBus);
        KranBlocks.register(modBus);
        if (FMLEnvironment.dist.isClient()) {
            DtcDekoClient.init(modBus);
        }
    }
}
