// Stand-in for net.minecraftforge.event.BuildCreativeModeTabContentsEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event;

public class BuildCreativeModeTabContentsEvent {
}
