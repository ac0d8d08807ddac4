// Stand-in for mcjty.lostcities.worldgen.lost.regassets.PaletteRE (outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.regassets;

public class PaletteRE {
}
