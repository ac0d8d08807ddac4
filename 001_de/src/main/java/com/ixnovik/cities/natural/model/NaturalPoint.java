/*
 * A horizontal block coordinate. Its squared distance is computed in long and throws
 * ArithmeticException rather than wrapping when the square overflows.
 */
package com.ixnovik.cities.natural.model;

/** A horizontal block position. */
public record NaturalPoint(int x, int z) {
    public long distanceSquared(NaturalPoint other) {
        long dx = (long) x - other.x;
        long dz = (long) z - other.z;
        return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
    }
}
