// Stand-in for net.minecraftforge.fml.event.lifecycle.FMLConstructModEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.fml.ModContainer;

/** Posted right after the mod's constructor ran. */
public class FMLConstructModEvent extends ParallelDispatchEvent {
    public FMLConstructModEvent(ModContainer container) {
        super(container);
    }
}
