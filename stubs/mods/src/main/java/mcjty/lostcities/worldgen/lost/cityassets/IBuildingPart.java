// Stand-in for mcjty.lostcities.worldgen.lost.cityassets.IBuildingPart (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.cityassets;

/** A floor (or other piece) of a building: slices of palette characters. */
public interface IBuildingPart {
    String getName();

    int getXSize();

    int getZSize();

    /** Number of slices (blocks of height). */
    int getSliceCount();

    /** The palette character at local x, slice y, local z. */
    char getC(int x, int y, int z);

    /** Name of the part's own palette, or null. */
    String getRefPaletteName();
}
