/*
 * Hands the mod event bus to SignBlocks.register; the class holds no state and cannot be
 * instantiated.
 */
package com.ixnovik.cities.signs;

import net.minecraftforge.eventbus.api.IEventBus;

/** Registers the sign blocks. */
public final class DtcSigns {

    private DtcSigns() {
    }

    public static void register(IEventBus modBus) {
        SignBlocks.register(modBus);
    }
}
