// Stand-in for mcjty.lostcities.worldgen.lost.regassets.WorldStyleRE (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.regassets;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

/** Raw world style: which city styles appear where. */
public class WorldStyleRE extends JsonAssetRE {
    public static final Codec<WorldStyleRE> CODEC = codec(WorldStyleRE::new);

    public WorldStyleRE(JsonObject json) {
        super(json);
    }
}
