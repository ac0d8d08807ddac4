// Stand-in for net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.fml.ModContainer;

/** Client-only setup, after registration. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent(ModContainer container) {
        super(container);
    }
}
