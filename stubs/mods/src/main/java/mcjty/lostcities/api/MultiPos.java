// Stand-in for mcjty.lostcities.api.MultiPos (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.api;

/** Position of a chunk inside a multibuilding (x, z) and the multibuilding's size (w, h). */
public record MultiPos(int x, int z, int w, int h) {
    /** A chunk that is not part of a multibuilding. */
    public static final MultiPos SINGLE = new MultiPos(0, 0, 0, 0);

    public boolean isSingle() {
        return w == 0 && h == 0;
    }

    public boolean isMulti() {
        return !isSingle();
    }
}
