// Stand-in for mcjty.lostcities.worldgen.lost.regassets.PredefinedSphereRE (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.regassets;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

/** Raw predefined sphere: a city sphere placed at fixed chunks. */
public class PredefinedSphereRE extends JsonAssetRE {
    public static final Codec<PredefinedSphereRE> CODEC = codec(PredefinedSphereRE::new);

    public PredefinedSphereRE(JsonObject json) {
        super(json);
    }
}
