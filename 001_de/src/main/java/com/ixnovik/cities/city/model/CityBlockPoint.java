/*
 * An immutable block coordinate whose offset throws rather than wrapping on int overflow.
 */
package com.ixnovik.cities.city.model;

/** A block position of a city plan. */
public record CityBlockPoint(int x, int y, int z) {
    public CityBlockPoint offset(int dx, int dy, int dz) {
        return new CityBlockPoint(Math.addExact(x, dx), Math.addExact(y, dy), Math.addExact(z, dz));
    }
}
