// Stand-in for mcjty.lostcities.worldgen.lost.regassets.data.DataTools (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.regassets.data;

import net.minecraft.resources.ResourceLocation;

/** Helpers for asset references in data files. */
public final class DataTools {
    private DataTools() {}

    /** An asset reference as id: a name without namespace belongs to the generator ("lostcities"). */
    public static ResourceLocation fromName(String name) {
        if (name == null) return null;
        int colon = name.indexOf(':');
        return colon < 0 ? new ResourceLocation("lostcities", name)
                : new ResourceLocation(name.substring(0, colon), name.substring(colon + 1));
    }
}
