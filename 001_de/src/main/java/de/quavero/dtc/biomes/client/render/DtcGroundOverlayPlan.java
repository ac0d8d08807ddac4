/*
 * Works out how to draw a tile whose four corners each carry a palette index. When all four match,
 * the tile is plain. Otherwise the two most frequent materials fill the tile through a partition
 * pattern, and each corner holding any other material is drawn on top. composedMaterialAt resolves
 * a pixel by asking DtcGroundPartition which corner owns it.
 */
package de.quavero.dtc.biomes.client.render;

record DtcGroundOverlayPlan(
        int plainMaterial,
        int pairFirst,
        int pairSecond,
        int pairPattern,
        int overlayCorners,
        int[] corners
) {
    static final int CORNERS = 4;

    /**
     * Corners become bits 0 to 3 in the order z0x0, z0x1, z1x0, z1x1. Example, palette 9, corners
     * {2,2,5,7}: the primary is 2, and 5 beats 7 on the tie. secondaryCorners is 0b0100 and
     * overlayCorners is 0b1000. primaryPattern is 0xf & ~4 = 11, and because 2 is the lower index,
     * pairPattern is 11. Both pair materials own at least one corner, so the pattern always lies
     * in 1..14.
     */
    static DtcGroundOverlayPlan of(int paletteSize, int z0x0, int z0x1, int z1x0, int z1x1) {
        if (paletteSize < 2 || paletteSize > 9) {
            throw new IllegalArgumentException("Invalid ground palette size " + paletteSize);
        }
        int[] corners = {z0x0, z0x1, z1x0, z1x1};
        int[] counts = new int[paletteSize];
        for (int material : corners) {
            if (material < 0 || material >= paletteSize) {
                throw new IllegalArgumentException("Corner material outside palette");
            }
            counts[material]++;
        }
        int primary = leader(counts, -1);
        if (counts[primary] == CORNERS) {
            return new DtcGroundOverlayPlan(primary, -1, -1, 0, 0, corners);
        }
        // The two most frequent materials form the base pair; any other corner is drawn on top.
        int secondary = leader(counts, primary);
        int secondaryCorners = 0;
        int overlayCorners = 0;
        for (int corner = 0; corner < CORNERS; corner++) {
            if (corners[corner] == secondary) {
                secondaryCorners |= 1 << corner;
            } else if (corners[corner] != primary) {
                overlayCorners |= 1 << corner;
            }
        }
        int primaryPattern = 0xf & ~secondaryCorners;
        int first = Math.min(primary, secondary);
        int second = Math.max(primary, secondary);
        int basePattern = first == primary ? primaryPattern : secondaryCorners;
        return new DtcGroundOverlayPlan(-1, first, second, basePattern, overlayCorners, corners);
    }

    /**
     * Ties go to the lowest index because only a strictly larger count replaces the current best.
     * The result is -1 when every material other than skip has a count of zero.
     */
    private static int leader(int[] counts, int skip) {
        int best = -1;
        for (int material = 0; material < counts.length; material++) {
            if (material == skip || counts[material] == 0) {
                continue;
            }
            if (best < 0 || counts[material] > counts[best]) {
                best = material;
            }
        }
        return best;
    }

    boolean plain() {
        return plainMaterial >= 0;
    }

    int material(int corner) {
        return corners[corner];
    }

    /**
     * pairPattern marks the pixels covered by pairFirst, the lower index, and every remaining
     * pixel takes pairSecond.
     */
    int baseMaterialAt(int x, int y) {
        if (plain()) {
            return plainMaterial;
        }
        return DtcGroundPartition.covers(pairPattern, x, y) ? pairFirst : pairSecond;
    }

    int composedMaterialAt(int x, int y) {
        int corner = DtcGroundPartition.owner(x, y);
        if (((overlayCorners >>> corner) & 1) != 0) {
            return corners[corner];
        }
        return baseMaterialAt(x, y);
    }
}
