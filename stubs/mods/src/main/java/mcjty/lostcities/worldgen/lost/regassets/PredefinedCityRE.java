// Stand-in for mcjty.lostcities.worldgen.lost.regassets.PredefinedCityRE (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.regassets;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

/** Raw predefined city: a city placed at fixed chunks. */
public class PredefinedCityRE extends JsonAssetRE {
    public static final Codec<PredefinedCityRE> CODEC = codec(PredefinedCityRE::new);

    public PredefinedCityRE(JsonObject json) {
        super(json);
    }
}
