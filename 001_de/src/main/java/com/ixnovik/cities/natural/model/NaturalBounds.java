/*
 * Half-open horizontal rectangle used to clip planning queries. The constructor rejects empty or
 * inverted areas, so every instance covers at least one block.
 */
package com.ixnovik.cities.natural.model;

/**
 * A horizontal block area, minimum inclusive and maximum exclusive: [minX, maxX) x [minZ, maxZ).
 * A chunk is new NaturalBounds(16 * cx, 16 * cz, 16 * cx + 16, 16 * cz + 16).
 */
public record NaturalBounds(int minX, int minZ, int maxX, int maxZ) {
    public NaturalBounds {
        if (minX >= maxX || minZ >= maxZ) {
            throw new IllegalArgumentException("Natural bounds must be non-empty: " + minX + "," + minZ + ".." + maxX + "," + maxZ);
        }
    }

    public boolean contains(int x, int z) {
        return x >= minX && x < maxX && z >= minZ && z < maxZ;
    }

    public boolean contains(NaturalPoint point) {
        return contains(point.x(), point.z());
    }

    /** True when a circle around the centre reaches into this area. */
    public boolean intersectsCircle(NaturalPoint center, int radius) {
        // Clamps the centre to the last covered block of each axis (max - 1) to find the nearest
        // block inside. Example: bounds x [0,16) with centre (20, 5) and radius 4 gives nearest x
        // 15, dx -5, and 25 > 16, so the circle misses.
        long nearestX = Math.max(minX, Math.min(center.x(), maxX - 1L));
        long nearestZ = Math.max(minZ, Math.min(center.z(), maxZ - 1L));
        long dx = nearestX - center.x();
        long dz = nearestZ - center.z();
        // The squares are taken in long, so coordinates near the int limits cannot wrap.
        return dx * dx + dz * dz <= (long) radius * radius;
    }

    public NaturalBounds expand(int blocks) {
        // Grows every side by blocks. Exact arithmetic throws ArithmeticException instead of
        // wrapping near the int limits. A negative amount that shrinks the area to nothing throws
        // from the constructor.
        return new NaturalBounds(Math.subtractExact(minX, blocks), Math.subtractExact(minZ, blocks),
                Math.addExact(maxX, blocks), Math.addExact(maxZ, blocks));
    }
}
