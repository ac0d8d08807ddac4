// Stand-in for mcjty.lostcities.worldgen.lost.cityassets.BuildingPart (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.cityassets;

import mcjty.lostcities.worldgen.lost.regassets.BuildingPartRE;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** A building part read from its raw definition. */
public class BuildingPart implements IBuildingPart {
    private final ResourceLocation id;
    private final int xSize;
    private final int zSize;
    private final List<List<String>> slices;
    private final String refPalette;

    public BuildingPart(BuildingPartRE raw) {
        this.id = raw.getRegistryName();
        this.xSize = raw.getXSize();
        this.zSize = raw.getZSize();
        this.slices = List.copyOf(raw.slices().stream().map(List::copyOf).toList());
        this.refPalette = raw.getRefPaletteName();
    }

    public ResourceLocation getId() {
        return id;
    }

    @Override
    public String getName() {
        return id == null ? "" : id.toString();
    }

    @Override
    public int getXSize() {
        return xSize;
    }

    @Override
    public int getZSize() {
        return zSize;
    }

    @Override
    public int getSliceCount() {
        return slices.size();
    }

    /** Rows are z, characters x; cells outside the given rows are air (' '). */
    @Override
    public char getC(int x, int y, int z) {
        if (y < 0 || y >= slices.size()) return ' ';
        List<String> rows = slices.get(y);
        if (z < 0 || z >= rows.size()) return ' ';
        String row = rows.get(z);
        return x < 0 || x >= row.length() ? ' ' : row.charAt(x);
    }

    @Override
    public String getRefPaletteName() {
        return refPalette;
    }
}
