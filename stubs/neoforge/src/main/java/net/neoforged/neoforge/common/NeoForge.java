// Stand-in for net.neoforged.neoforge.common.NeoForge (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** Holds the NeoForge game event bus (the served bus implementation). */
public class NeoForge {
    /** The bus for game events: server lifecycle, levels, client ticks and screens. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
