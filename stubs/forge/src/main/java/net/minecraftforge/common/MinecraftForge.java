// Stand-in for net.minecraftforge.common.MinecraftForge (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;

/** Holds the game event bus. */
public final class MinecraftForge {
    /** The bus for game events (server lifecycle, ticks, players, levels, commands ...). */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private MinecraftForge() {
    }
}
