// Stand-in for mcjty.lostcities.worldgen.lost.cityassets.MultiBuilding (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.cityassets;

import mcjty.lostcities.api.ILostCityMultiBuilding;
import mcjty.lostcities.worldgen.lost.regassets.MultiBuildingRE;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** A multibuilding read from its raw definition. */
public class MultiBuilding implements ILostCityMultiBuilding {
    private final ResourceLocation id;
    private final int dimX;
    private final int dimZ;
    private final List<List<String>> buildings;

    public MultiBuilding(MultiBuildingRE raw) {
        this.id = raw.getRegistryName();
        this.dimX = raw.getDimX();
        this.dimZ = raw.getDimZ();
        this.buildings = List.copyOf(raw.buildings().stream().map(List::copyOf).toList());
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
    public int getDimX() {
        return dimX;
    }

    @Override
    public int getDimZ() {
        return dimZ;
    }

    /** The building id of tile x, z; null outside the multibuilding. */
    @Override
    public String getBuilding(int x, int z) {
        if (x < 0 || x >= buildings.size()) return null;
        List<String> row = buildings.get(x);
        return z < 0 || z >= row.size() ? null : row.get(z);
    }
}
