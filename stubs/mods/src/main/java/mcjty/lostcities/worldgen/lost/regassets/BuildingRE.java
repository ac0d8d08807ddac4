// Stand-in for mcjty.lostcities.worldgen.lost.regassets.BuildingRE (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.regassets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

/** Raw building: its floor parts and placement rules. */
public class BuildingRE extends JsonAssetRE {
    public static final Codec<BuildingRE> CODEC = codec(BuildingRE::new);

    public BuildingRE(JsonObject json) {
        super(json);
    }

    public float getPrefersLonely() {
        Float value = number("prefersLonely");
        return value == null ? 0.0f : value;
    }

    public Boolean getOverrideFloors() {
        return bool("overrideFloors");
    }

    public int getMinCellars() {
        Integer value = integer("minCellars");
        return value == null ? -1 : value;
    }

    public int getMaxCellars() {
        Integer value = integer("maxCellars");
        return value == null ? -1 : value;
    }

    /** Part ids of the floors ("parts" entries, by "part"), bottom first. */
    public List<String> parts() {
        List<String> result = new ArrayList<>();
        for (JsonElement element : array("parts")) {
            if (element.isJsonObject() && element.getAsJsonObject().has("part")) {
                result.add(element.getAsJsonObject().get("part").getAsString());
            } else if (element.isJsonPrimitive()) {
                result.add(element.getAsString());
            }
        }
        return result;
    }
}
