package de.quavero.dtc.biomes.client.render;

import org.jspecify.annotations.Nullable;

final class DtcWangMath {

    /** Tiles in one Wang set. */
    static final int TILES = 16;
    /** Upper bound on tile sets. */
    static final int MAX_SETS = 4;
    /** Packed frame: four corners, three doubled world coordinates each. */
    static final int FRAME_INTS = 12;

    private static final float EPSILON = 1.0e-3F;

    private DtcWangMath() {
    }

    /** Tile index from four corner colors, one bit per corner. */
    static int tileIndex(int upNw, int upNe, int downNw, int downNe) {
        // Gives a value in 0..15. For example, upNw=1, upNe=0, downNw=1, downNe=1 gives 1|0|4|8 =
        // 13.
        return (upNw & 1) | ((upNe & 1) << 1) | ((downNw & 1) << 2) | ((downNe & 1) << 3);
    }

    /** Corner color (0 or 1), hashed from the integer corner coordinates and the layer. */
    static int cornerColor(int cx, int cy, int cz, int layer) {
        // The int coordinates widen to long and the products may wrap. The layer term uses layer +
        // 1 so that layer 0 still changes the hash.
        long h = cx * -7046029254386353131L
                ^ cy * -4417276706812531889L
                ^ cz * 1609587929392839161L
                ^ (layer + 1) * -2960836687051489901L;
        // The top bit of the mixed hash gives 0 or 1.
        return (int) (mix(h) >>> 63);
    }

    /** Tile of the cell whose minimum corner is (cx, cy, cz) at the given layer. */
    static int tileFor(int[] sign, int layer, int cx, int cy, int cz) {
        // Coordinates are doubled so that half-block frame corners become integers. Neighbouring
        // cells then share corners: cell x=3 with sign 2 and cell x=4 with sign 0 both hash x=8,
        // so shared corners get the same color and the tiles meet.
        int x0 = cx << 1;
        int y0 = cy << 1;
        int z0 = cz << 1;
        return tileIndex(
                cornerColor(x0 + sign[0], y0 + sign[1], z0 + sign[2], layer),
                cornerColor(x0 + sign[3], y0 + sign[4], z0 + sign[5], layer),
                cornerColor(x0 + sign[6], y0 + sign[7], z0 + sign[8], layer),
                cornerColor(x0 + sign[9], y0 + sign[10], z0 + sign[11], layer));
    }

    /** Tile set of a cell: 0 for a single set, else a hash of the cell and layer modulo the set
     * count, in a hash domain distinct from the corner colors. */
    static int centerSet(int cx, int cy, int cz, int layer, int sets) {
        if (sets <= 1) {
            return 0;
        }
        long h = cx * 7146057691288625177L
                ^ cy * -8306560040656073257L
                ^ cz * -7046029254386353131L
                ^ (layer + 11) * -3335678366873096957L;
        // The shift leaves a non-negative 31-bit value, so the result lies in [0, sets).
        return (int) ((mix(h) >>> 33) % sets);
    }

    static int tileFor(int[] sign, int layer, int cx, int cy, int cz, int sets) {
        int tile = tileFor(sign, layer, cx, cy, cz);
        // each set occupies its own block of TILES consecutive tiles
        return sets <= 1 ? tile : tile + TILES * centerSet(cx, cy, cz, layer, sets);
    }

    /** Affine texture frame of a baked quad, or null when the UVs are not an affine map along two
     * distinct world axes. Packed as the doubled world coordinates of the UV corners (0,0), (1,0),
     * (0,1) and (1,1), three ints each. */
    static int @Nullable [] frame(float[] x, float[] y, float[] z, float[] u, float[] v) {
        // Three vertices whose UVs are not collinear fix the affine map. All four triples are
        // tried so that one degenerate triple does not reject the quad.
        int[][] triples = {{0, 1, 2}, {0, 1, 3}, {0, 2, 3}, {1, 2, 3}};
        for (int[] triple : triples) {
            int p = triple[0];
            int q = triple[1];
            int r = triple[2];
            float detUv = (u[q] - u[p]) * (v[r] - v[p]) - (v[q] - v[p]) * (u[r] - u[p]);
            if (Math.abs(detUv) < 1e-06F) {
                continue;
            }
            float[] bu = new float[3];
            float[] bv = new float[3];
            float[] eq = {x[q] - x[p], y[q] - y[p], z[q] - z[p]};
            float[] er = {x[r] - x[p], y[r] - y[p], z[r] - z[p]};
            for (int k = 0; k < 3; k++) {
                // Solves world delta = bu*du + bv*dv from the two edges by Cramer's rule.
                bu[k] = (eq[k] * (v[r] - v[p]) - er[k] * (v[q] - v[p])) / detUv;
                bv[k] = (er[k] * (u[q] - u[p]) - eq[k] * (u[r] - u[p])) / detUv;
            }
            // the fit must hold for every vertex, or the UVs are not affine over the face
            for (int k = 0; k < 4; k++) {
                float du = u[k] - u[p];
                float dv = v[k] - v[p];
                if (Math.abs(x[p] + bu[0] * du + bv[0] * dv - x[k]) > EPSILON
                        || Math.abs(y[p] + bu[1] * du + bv[1] * dv - y[k]) > EPSILON
                        || Math.abs(z[p] + bu[2] * du + bv[2] * dv - z[k]) > EPSILON) {
                    return null;
                }
            }
            // du/dv must each be exactly one world axis: a rotated or diagonal face is not a tile
            int axU = unitAxis(bu);
            int axV = unitAxis(bv);
            if (axU < 0 || axV < 0 || axU == axV) {
                return null;
            }
            int[] frame = new int[FRAME_INTS];
            // The fitted map is evaluated at the unit UV square, not at the quad's own vertices.
            float[][] corners = {{0, 0}, {1, 0}, {0, 1}, {1, 1}};
            for (int k = 0; k < 4; k++) {
                float du = corners[k][0] - u[p];
                float dv = corners[k][1] - v[p];
                float px = x[p] + bu[0] * du + bv[0] * dv;
                float py = y[p] + bu[1] * du + bv[1] * dv;
                float pz = z[p] + bu[2] * du + bv[2] * dv;
                // doubled coordinates must be integral and within [-2, 4]
                for (int comp = 0; comp < 3; comp++) {
                    float c = (comp == 0 ? px : comp == 1 ? py : pz) * 2.0F;
                    int rounded = Math.round(c);
                    // The range [-2, 4] in doubled units is [-1, 2] in blocks.
                    if (Math.abs(c - rounded) > EPSILON * 2.0F || rounded < -2 || rounded > 4) {
                        return null;
                    }
                    frame[k * 3 + comp] = rounded;
                }
            }
            return frame;
        }
        // Null is returned when every triple has collinear UVs.
        return null;
    }

    private static int unitAxis(float[] vector) {
        int axis = -1;
        for (int i = 0; i < 3; i++) {
            float component = Math.abs(vector[i]);
            // Both +1 and -1 count, so a flipped texture axis is accepted.
            if (Math.abs(component - 1.0F) <= EPSILON) {
                if (axis >= 0) {
                    return -1; // two components active: combined UVs, not a clean tiling axis
                }
                axis = i;
            } else if (component > EPSILON) {
                return -1; // diagonal: the quad is aligned obliquely to the grid
            }
        }
        return axis;
    }

    /**
     * Each xor-shift and each multiply by an odd constant can be undone, so the step maps distinct
     * inputs to distinct outputs while scattering nearby inputs.
     */
    static long mix(long h) {
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        return h ^ (h >>> 31);
    }

    static String tilePath(String namespace, String texturePath, int tile) {
        String relative = texturePath.startsWith("block/") ? texturePath.substring("block/".length()) : texturePath;
        // The tile number is padded to two digits. For example, "block/stone" with tile 7 gives
        // "block/wang/<namespace>/stone/07". Tile 100 or higher would get three digits.
        return "block/wang/" + namespace + "/" + relative + "/" + (tile < 10 ? "0" : "") + tile;
    }
}
