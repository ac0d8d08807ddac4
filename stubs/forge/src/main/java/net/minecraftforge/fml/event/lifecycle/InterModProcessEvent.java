// Stand-in for net.minecraftforge.fml.event.lifecycle.InterModProcessEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.fml.ModContainer;

/** The step in which mods read the messages sent to them. */
public class InterModProcessEvent extends ParallelDispatchEvent {
    public InterModProcessEvent(ModContainer container) {
        super(container);
    }
}
