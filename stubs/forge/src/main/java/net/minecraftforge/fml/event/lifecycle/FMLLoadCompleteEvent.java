// Stand-in for net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.fml.ModContainer;

/** The last loading step. */
public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
    public FMLLoadCompleteEvent(ModContainer container) {
        super(container);
    }
}
