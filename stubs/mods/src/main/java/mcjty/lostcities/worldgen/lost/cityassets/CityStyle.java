// Stand-in for mcjty.lostcities.worldgen.lost.cityassets.CityStyle (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.cityassets;

import mcjty.lostcities.api.ILostCityCityStyle;
import mcjty.lostcities.worldgen.lost.regassets.CityStyleRE;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** A city style read from its raw definition. */
public class CityStyle implements ILostCityCityStyle {
    private final ResourceLocation id;
    private final String style;
    private final List<String> buildings;

    public CityStyle(CityStyleRE raw) {
        this.id = raw.getRegistryName();
        this.style = raw.getStyle();
        this.buildings = List.copyOf(raw.buildings());
    }

    @Override
    public String getName() {
        return id.toString();
    }

    @Override
    public ResourceLocation getId() {
        return id;
    }

    /** The style (palette set) reference, or null. */
    public String getStyle() {
        return style;
    }

    public List<String> getBuildings() {
        return buildings;
    }
}
