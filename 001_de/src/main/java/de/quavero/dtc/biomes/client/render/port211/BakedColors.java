/*
 * Holds four per-vertex colour ints, read back through color for vertices 0..3, with value
 * equality. The of factories collapse four equal colours into the uniform form and map a uniform
 * -1 to the shared DEFAULT. So of(-1, -1, -1, -1) returns DEFAULT, while of(5, 5, 5, 5) builds a
 * new instance. equals compares all four values, so identity never matters.
 */
package de.quavero.dtc.biomes.client.render.port211;

public final class BakedColors {
    public static final BakedColors DEFAULT = new BakedColors(-1, -1, -1, -1);

    private final int c0, c1, c2, c3;

    private BakedColors(final int c0, final int c1, final int c2, final int c3) {
        this.c0 = c0;
        this.c1 = c1;
        this.c2 = c2;
        this.c3 = c3;
    }

    public static BakedColors of(final int c0, final int c1, final int c2, final int c3) {
        if (c0 == c1 && c0 == c2 && c0 == c3) {
            return of(c0);
        }

        return new BakedColors(c0, c1, c2, c3);
    }

    public static BakedColors of(final int c) {
        if (c == -1) {
            return DEFAULT;
        }

        return new BakedColors(c, c, c, c);
    }

    public int color(final int vertex) {
        return switch (vertex) {
            case 0 -> c0;
            case 1 -> c1;
            case 2 -> c2;
            case 3 -> c3;
            // Only vertices 0 to 3 exist.
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof BakedColors other
               && (other.c0 == c0 && other.c1 == c1 && other.c2 == c2 && other.c3 == c3);
    }

    @Override
    public int hashCode() {
        int result = c0;
        result = 31 * result + c1;
        result = 31 * result + c2;
        result = 31 * result + c3;
        return result;
    }
}
