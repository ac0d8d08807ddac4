// Stand-in for mcjty.lostcities.worldgen.lost.regassets.StyleRE (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.regassets;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

/** Raw style: the palettes a city style builds with. */
public class StyleRE extends JsonAssetRE {
    public static final Codec<StyleRE> CODEC = codec(StyleRE::new);

    public StyleRE(JsonObject json) {
        super(json);
    }
}
