/*
 * Stores the four packed normals of a quad, folding four equal values into one per-corner copy so
 * that all zeros always yield the shared UNSPECIFIED instance.
 */
package de.quavero.dtc.biomes.client.render.port211;

/**
 * Packed per-vertex normals for the four corners of a quad (x, y, z as signed bytes in the low
 * three bytes). All four 0 is the shared UNSPECIFIED: the renderer then uses the face normal.
 */
public final class BakedNormals {
    public static final BakedNormals UNSPECIFIED = new BakedNormals(0, 0, 0, 0);

    private final int n0, n1, n2, n3;

    private BakedNormals(final int n0, final int n1, final int n2, final int n3) {
        this.n0 = n0;
        this.n1 = n1;
        this.n2 = n2;
        this.n3 = n3;
    }

    /**
     * Equal corners go through of(int), so four zeros come back as UNSPECIFIED rather than as a
     * new object.
     */
    public static BakedNormals of(final int n0, final int n1, final int n2, final int n3) {
        if (n0 == n1 && n0 == n2 && n0 == n3) {
            return of(n0);
        }

        return new BakedNormals(n0, n1, n2, n3);
    }

    public static BakedNormals of(final int n) {
        if (n == 0) {
            return UNSPECIFIED;
        }

        return new BakedNormals(n, n, n, n);
    }

    /**
     * The vertex must be 0..3. Any other value throws IndexOutOfBoundsException.
     */
    public int normal(final int vertex) {
        return switch (vertex) {
            case 0 -> n0;
            case 1 -> n1;
            case 2 -> n2;
            case 3 -> n3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }

    @Override
    public boolean equals(final Object o) {
        // Compares the four values, so instances built apart are equal when their corners match,
        // whichever factory made them.
        return o instanceof BakedNormals other
               && (other.n0 == n0 && other.n1 == n1 && other.n2 == n2 && other.n3 == n3);
    }

    @Override
    public int hashCode() {
        // The usual multiply-by-31 fold over n0 to n3, which gives equal objects equal hashes.
        int result = n0;
        result = 31 * result + n1;
        result = 31 * result + n2;
        result = 31 * result + n3;
        return result;
    }
}
