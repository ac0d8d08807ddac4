// Stand-in for mcjty.lostcities.worldgen.lost.regassets.PaletteRE (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.regassets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

/** Raw palette: characters of part slices mapped to blocks. */
public class PaletteRE extends JsonAssetRE {
    public static final Codec<PaletteRE> CODEC = codec(PaletteRE::new);

    public PaletteRE(JsonObject json) {
        super(json);
    }

    /** Palette entries: character and block id ("char" and "block" of each entry of "palette"). */
    public List<String[]> entries() {
        List<String[]> result = new ArrayList<>();
        for (JsonElement element : array("palette")) {
            if (!element.isJsonObject()) continue;
            JsonObject entry = element.getAsJsonObject();
            if (entry.has("char") && entry.has("block")) {
                result.add(new String[]{entry.get("char").getAsString(), entry.get("block").getAsString()});
            }
        }
        return result;
    }
}
