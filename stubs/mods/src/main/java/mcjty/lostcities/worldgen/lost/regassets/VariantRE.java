// Stand-in for mcjty.lostcities.worldgen.lost.regassets.VariantRE (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.regassets;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

/** Raw variant: alternative blocks for a palette entry. */
public class VariantRE extends JsonAssetRE {
    public static final Codec<VariantRE> CODEC = codec(VariantRE::new);

    public VariantRE(JsonObject json) {
        super(json);
    }
}
