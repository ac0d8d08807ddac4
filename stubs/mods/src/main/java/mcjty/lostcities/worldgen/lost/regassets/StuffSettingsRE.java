// Stand-in for mcjty.lostcities.worldgen.lost.regassets.StuffSettingsRE (outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.regassets;

public class StuffSettingsRE {
}
