// Stand-in for net.minecraft.world.level.saveddata.SavedData (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.saveddata;

public class SavedData {
}
