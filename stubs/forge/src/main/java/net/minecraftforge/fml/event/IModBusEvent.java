// Stand-in for net.minecraftforge.fml.event.IModBusEvent (outside code that cannot be had here).
package net.minecraftforge.fml.event;

/** Marks an event that is posted on each mod's own bus rather than the game bus. */
public interface IModBusEvent {
}
