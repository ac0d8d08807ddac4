// Stand-in for mcjty.lostcities.worldgen.lost.cityassets.Building (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.cityassets;

import mcjty.lostcities.api.ILostCityBuilding;
import mcjty.lostcities.worldgen.lost.regassets.BuildingRE;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** A building read from its raw definition. */
public class Building implements ILostCityBuilding {
    private final ResourceLocation id;
    private final float prefersLonely;
    private final Boolean overrideFloors;
    private final int minCellars;
    private final int maxCellars;
    private final List<String> parts;

    public Building(BuildingRE raw) {
        this.id = raw.getRegistryName();
        this.prefersLonely = raw.getPrefersLonely();
        this.overrideFloors = raw.getOverrideFloors();
        this.minCellars = raw.getMinCellars();
        this.maxCellars = raw.getMaxCellars();
        this.parts = List.copyOf(raw.parts());
    }

    @Override
    public String getName() {
        return id.toString();
    }

    @Override
    public ResourceLocation getId() {
        return id;
    }

    @Override
    public float getPrefersLonely() {
        return prefersLonely;
    }

    /** Whether the building's own floor count overrides the city's; null when unset. */
    public Boolean getOverrideFloors() {
        return overrideFloors;
    }

    public int getMinCellars() {
        return minCellars;
    }

    public int getMaxCellars() {
        return maxCellars;
    }

    /** Part ids of the floors, bottom first. */
    public List<String> getPartNames() {
        return parts;
    }
}
