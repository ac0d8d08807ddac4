// Stand-in for mcjty.lostcities.worldgen.lost.regassets.StuffSettingsRE (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.regassets;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

/** Raw stuff settings: decorations placed on top of blocks. */
public class StuffSettingsRE extends JsonAssetRE {
    public static final Codec<StuffSettingsRE> CODEC = codec(StuffSettingsRE::new);

    public StuffSettingsRE(JsonObject json) {
        super(json);
    }
}
