// Stand-in for net.minecraftforge.fml.event.lifecycle.FMLConstructModEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml.event.lifecycle;

public class FMLConstructModEvent {
}
