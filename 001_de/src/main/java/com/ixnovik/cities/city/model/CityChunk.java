/*
 * An immutable chunk coordinate ordered by x, then z, with exact-arithmetic offsets and a 64-bit
 * packed key.
 */
package com.ixnovik.cities.city.model;

/** A chunk of a city plan (relative to the city centre where the plan says so); ordered by x, then z. */
public record CityChunk(int x, int z) implements Comparable<CityChunk> {
    public CityChunk offset(int dx, int dz) {
        return new CityChunk(Math.addExact(x, dx), Math.addExact(z, dz));
    }

    public long packed() {
        // x fills the high 32 bits. z is masked so a negative value cannot sign-extend over x: (1,
        // -1) packs to 0x00000001FFFFFFFF.
        return ((long) x << 32) | ((long) z & 0xffff_ffffL);
    }

    @Override
    public int compareTo(CityChunk other) {
        int byX = Integer.compare(x, other.x);
        return byX != 0 ? byX : Integer.compare(z, other.z);
    }
}
