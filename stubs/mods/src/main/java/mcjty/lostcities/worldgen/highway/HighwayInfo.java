// Stand-in for mcjty.lostcities.worldgen.highway.HighwayInfo (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.highway;

/** The highway levels crossing a chunk on the x and z axis (-1 for none). */
public record HighwayInfo(int levelX, int levelZ) {
    public static final HighwayInfo NONE = new HighwayInfo(-1, -1);

    public boolean hasXHighway() {
        return levelX >= 0;
    }

    public boolean hasZHighway() {
        return levelZ >= 0;
    }
}
