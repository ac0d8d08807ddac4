// Stand-in for mcjty.lostcities.worldgen.lost.regassets.CityStyleRE (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.regassets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

/** Raw city style: its style, building and multibuilding choices. */
public class CityStyleRE extends JsonAssetRE {
    public static final Codec<CityStyleRE> CODEC = codec(CityStyleRE::new);

    public CityStyleRE(JsonObject json) {
        super(json);
    }

    public String getStyle() {
        return string("style", null);
    }

    /** Building ids of the style ("buildings" entries, by "building"). */
    public List<String> buildings() {
        List<String> result = new ArrayList<>();
        for (JsonElement element : array("buildings")) {
            if (element.isJsonObject() && element.getAsJsonObject().has("building")) {
                result.add(element.getAsJsonObject().get("building").getAsString());
            }
        }
        return result;
    }
}
