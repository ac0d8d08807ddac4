// Stand-in for mcjty.lostcities.worldgen.lost.regassets.MultiBuildingRE (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.regassets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

/** Raw multibuilding: its size and the building of each tile. */
public class MultiBuildingRE extends JsonAssetRE {
    public static final Codec<MultiBuildingRE> CODEC = codec(MultiBuildingRE::new);

    public MultiBuildingRE(JsonObject json) {
        super(json);
    }

    public int getDimX() {
        Integer value = integer("dimx");
        return value == null ? 0 : value;
    }

    public int getDimZ() {
        Integer value = integer("dimz");
        return value == null ? 0 : value;
    }

    /** Rows of building ids ("buildings": one array per x, one entry per z). */
    public List<List<String>> buildings() {
        List<List<String>> result = new ArrayList<>();
        for (JsonElement row : array("buildings")) {
            List<String> ids = new ArrayList<>();
            if (row.isJsonArray()) row.getAsJsonArray().forEach(id -> ids.add(id.getAsString()));
            result.add(ids);
        }
        return result;
    }
}
