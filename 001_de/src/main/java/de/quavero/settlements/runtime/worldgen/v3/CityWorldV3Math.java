/*
 * Deterministic helpers for the v3 planners, with no shared state, so equal inputs always give
 * equal outputs. mix64 scrambles a 64-bit value, and unit turns a scrambled seed into a double in
 * [0, 1). valueNoise2d builds smooth 2-D noise from unit values hashed at the corners of each
 * cell. canonicalBytes encodes a value through its codec to a JSON tree and then to bytes, which
 * sha256 can fingerprint.
 */
package de.quavero.settlements.runtime.worldgen.v3;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;

/** Hashing, canonical encoding and value noise shared by the v3 city-world planners. */
public final class CityWorldV3Math {
    /**
     * Equals 2^-53, so a 53-bit integer scales into [0, 1); the largest such integer, 2^53 - 1,
     * maps just below 1.
     */
    private static final double HASH_TO_UNIT = 1.0D / (1L << 53);
    private static final long X_GAMMA = 0x9E3779B97F4A7C15L;
    private static final long Z_GAMMA = 0xC2B2AE3D27D4EB4FL;

    private CityWorldV3Math() {
    }

    /** SplitMix64 finaliser: neighbouring inputs scatter over all 64 bits. */
    public static long mix64(long input) {
        long value = input;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /** A value in [0, 1) from the top 53 bits of the mixed seed. */
    public static double unit(long seed) {
        // The unsigned shift by 11 keeps the top 53 of the 64 bits, which is the precision a
        // double holds exactly, so the product is never negative and never reaches 1.
        return (mix64(seed) >>> 11) * HASH_TO_UNIT;
    }

    /**
     * Smooth value noise in [-1, 1) over square cells of {@code cellSizeBlocks}: the four corner
     * values of the block's cell, blended with a quintic fade.
     */
    public static double valueNoise2d(long salt, int blockX, int blockZ, int cellSizeBlocks) {
        if (cellSizeBlocks < 1) {
            throw new IllegalArgumentException("noise cell size must be positive");
        }
        // floorDiv and floorMod keep cells aligned for negative coordinates. With a cell of 16,
        // block -1 falls in cell -1 at offset 15, giving t = 15/16, rather than in cell 0.
        long cellX = Math.floorDiv(blockX, cellSizeBlocks);
        long cellZ = Math.floorDiv(blockZ, cellSizeBlocks);
        double fx = fade((double) Math.floorMod(blockX, cellSizeBlocks) / cellSizeBlocks);
        double fz = fade((double) Math.floorMod(blockZ, cellSizeBlocks) / cellSizeBlocks);
        double v00 = corner(salt, cellX, cellZ);
        double v10 = corner(salt, cellX + 1, cellZ);
        double v01 = corner(salt, cellX, cellZ + 1);
        // Neighbouring cells share their corner values and t stays below 1, so the noise is
        // continuous across cell edges; at t = 0 on both axes the result is exactly v00.
        double v11 = corner(salt, cellX + 1, cellZ + 1);
        double north = v00 + (v10 - v00) * fx;
        double south = v01 + (v11 - v01) * fx;
        return north + (south - north) * fz;
    }

    private static double corner(long salt, long cellX, long cellZ) {
        // Multiplication binds tighter than XOR, so each cell index is scaled on its own before
        // the mix, and overflow wraps. A unit value in [0, 1) times 2 minus 1 lands in [-1, 1).
        return unit(salt ^ cellX * X_GAMMA ^ cellZ * Z_GAMMA) * 2.0D - 1.0D;
    }

    private static double fade(double t) {
        // This is 6t^5 - 15t^4 + 10t^3: 0 at 0, 1 at 1 and 0.5 at 0.5, with zero slope at both
        // ends, so blends meet smoothly at cell edges.
        return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
    }

    /** Canonical JSON bytes of the codec encoding. */
    public static <T> byte[] canonicalBytes(Codec<T> codec, T value) {
        JsonElement json = Port211.getOrThrow(codec.encodeStart(JsonOps.INSTANCE, value));
        return DtcJson.toJsonBytes(json);
    }

    /** Lowercase hex SHA-256 of the bytes. */
    public static String sha256(byte[] bytes) {
        return Hashing.sha256(bytes);
    }
}
