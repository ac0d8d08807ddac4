// Stand-in for mcjty.lostcities.worldgen.lost.regassets.ScatteredRE (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.regassets;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

/** Raw scattered building set placed outside cities. */
public class ScatteredRE extends JsonAssetRE {
    public static final Codec<ScatteredRE> CODEC = codec(ScatteredRE::new);

    public ScatteredRE(JsonObject json) {
        super(json);
    }
}
