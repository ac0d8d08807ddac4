// Stand-in for mcjty.lostcities.worldgen.lost.regassets.BuildingPartRE (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.regassets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

/** Raw building part: a floor of xsize by zsize given as slices of palette characters, bottom up. */
public class BuildingPartRE extends JsonAssetRE {
    public static final Codec<BuildingPartRE> CODEC = codec(BuildingPartRE::new);

    public BuildingPartRE(JsonObject json) {
        super(json);
    }

    public int getXSize() {
        Integer value = integer("xsize");
        return value == null ? 16 : value;
    }

    public int getZSize() {
        Integer value = integer("zsize");
        return value == null ? 16 : value;
    }

    /** Name of the part's own palette, or null. */
    public String getRefPaletteName() {
        return string("refpalette", null);
    }

    /** Slices bottom up; each slice is zsize rows of xsize characters. */
    public List<List<String>> slices() {
        List<List<String>> result = new ArrayList<>();
        for (JsonElement slice : array("slices")) {
            List<String> rows = new ArrayList<>();
            if (slice.isJsonArray()) slice.getAsJsonArray().forEach(row -> rows.add(row.getAsString()));
            result.add(rows);
        }
        return result;
    }
}
