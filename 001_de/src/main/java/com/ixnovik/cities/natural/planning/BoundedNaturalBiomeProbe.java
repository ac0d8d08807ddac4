/*
 * Puts an access-ordered LRU cache of at most capacity columns, keyed by packed coordinates, in
 * front of another biome probe. roleAt answers hits under the lock but calls the source outside
 * it, so two threads can compute the same column, and the later store simply overwrites the
 * earlier one. warm lets background workers fill entries and records a failure instead of
 * throwing; warmFailed reports it, and a later successful store or forgetWarmFailures clears it. A
 * single monitor, the cache map, guards both the map and the failure set.
 */
package com.ixnovik.cities.natural.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * A bounded, thread-safe cache in front of a biome probe. Background workers may warm columns; a
 * warm that fails is remembered so the owner samples the column itself, until the failure is
 * forgotten.
 */
public final class BoundedNaturalBiomeProbe implements NaturalBiomeProbe {
    public static final int DEFAULT_CAPACITY = 65_536;

    private final NaturalBiomeProbe source;
    private final int capacity;
    private final LinkedHashMap<Long, Optional<DtcBiomeRole>> cache;
    private final Set<Long> warmFailures = new HashSet<>();

    public BoundedNaturalBiomeProbe(NaturalBiomeProbe source) {
        this(source, DEFAULT_CAPACITY);
    }

    public BoundedNaturalBiomeProbe(NaturalBiomeProbe source, int capacity) {
        this.source = Objects.requireNonNull(source, "biome probe");
        if (capacity < 1) {
            throw new IllegalArgumentException("cache capacity must be positive");
        }
        this.capacity = capacity;
        // The third argument, true, selects access order: get moves an entry to the end, so the
        // first entry in iteration is the least recently used. Because even get changes the map,
        // reads also hold the lock.
        this.cache = new LinkedHashMap<>(256, 0.75F, true);
    }

    @Override
    public Optional<DtcBiomeRole> roleAt(int x, int z) {
        long key = key(x, z);
        synchronized (cache) {
            Optional<DtcBiomeRole> cached = cache.get(key);
            if (cached != null) {
                return cached;
            }
        }
        // The source runs outside the lock so a slow lookup does not block other threads. A null
        // result throws instead of being cached.
        Optional<DtcBiomeRole> role = Objects.requireNonNull(source.roleAt(x, z), "biome role");
        store(key, role);
        return role;
    }

    /** Fills the cache for one column while active says so; a failure is recorded, not thrown. */
    public void warm(int x, int z, BooleanSupplier active) {
        if (!active.getAsBoolean()) {
            return;
        }
        long key = key(x, z);
        synchronized (cache) {
            if (cache.containsKey(key)) {
                return;
            }
        }
        try {
            Optional<DtcBiomeRole> role = Objects.requireNonNull(source.roleAt(x, z), "biome role");
            // Checked again after the lookup, so a warm that was deactivated in the meantime drops
            // its result.
            if (active.getAsBoolean()) {
                store(key, role);
            }
        } catch (RuntimeException failure) {
            synchronized (cache) {
                warmFailures.add(key);
            }
        }
    }

    public boolean warmFailed(int x, int z) {
        synchronized (cache) {
            return warmFailures.contains(key(x, z));
        }
    }

    /**
     * Pairs the two arrays by index; entries beyond the shorter array are ignored.
     */
    public void forgetWarmFailures(int[] x, int[] z) {
        synchronized (cache) {
            for (int i = 0; i < Math.min(x.length, z.length); i++) {
                warmFailures.remove(key(x[i], z[i]));
            }
        }
    }

    public int size() {
        synchronized (cache) {
            return cache.size();
        }
    }

    private void store(long key, Optional<DtcBiomeRole> role) {
        synchronized (cache) {
            cache.put(key, role);
            warmFailures.remove(key);
            // Each put adds at most one entry, so removing one eldest entry keeps the size at
            // capacity.
            if (cache.size() > capacity) {
                Map.Entry<Long, Optional<DtcBiomeRole>> eldest = cache.entrySet().iterator().next();
                cache.remove(eldest.getKey());
            }
        }
    }

    private static long key(int x, int z) {
        // x takes the high 32 bits and z's raw bits the low 32. The mask stops a negative z from
        // sign-extending over x: for example, (1, -1) packs to 0x1_FFFF_FFFF.
        return (long) x << 32 | z & 0xFFFF_FFFFL;
    }
}
