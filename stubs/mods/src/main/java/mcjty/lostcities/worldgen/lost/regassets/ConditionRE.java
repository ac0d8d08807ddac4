// Stand-in for mcjty.lostcities.worldgen.lost.regassets.ConditionRE (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.regassets;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

/** Raw condition: a value chosen by conditions on the position. */
public class ConditionRE extends JsonAssetRE {
    public static final Codec<ConditionRE> CODEC = codec(ConditionRE::new);

    public ConditionRE(JsonObject json) {
        super(json);
    }
}
