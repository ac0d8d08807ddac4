// Stand-in for de.calsator.neofab.neoforge.common.world.ModifiableStructureInfo (outside code that cannot be had here); members as the pack calls them.
package de.calsator.neofab.neoforge.common.world;

public class ModifiableStructureInfo {
}
