/*
 * Pairs each generator structure state with the TerrainProbe attached to it and caches the probe's
 * yes/no answers per query, so repeated checks for the same structure, chunk, rotation and filter
 * run the probe once. attach must come before allows, which returns false for a state with no
 * probe. clear drops the pairing, while invalidate drops only the cached answers. The global map
 * is guarded by STATE_LOCK and each entry's cache by its own monitor.
 */
package de.quavero.settlements.runtime.worldgen.placement;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Per structure-state terrain probe with a bounded cache of its decisions. */
public final class FoundationTerrainFilterIndex {
	static final int MAXIMUM_CACHED_QUERIES = 4_096;

	private static final Object STATE_LOCK = new Object();
	/**
	 * Weak keys let a state's entry and cache go once nothing else references the state;
	 * WeakHashMap is not thread-safe, hence every access holds STATE_LOCK.
	 */
	private static final Map<ChunkGeneratorStructureState, StateEntry> ENTRIES = new WeakHashMap<>();

	private FoundationTerrainFilterIndex() {
	}

	/** Binds a state to a probe; returns false if that same probe is already bound. */
	public static boolean attach(ChunkGeneratorStructureState state, TerrainProbe probe) {
		final var stateSource = Objects.requireNonNull(state, "state");
		final var terrainProbe = Objects.requireNonNull(probe, "probe");
		synchronized (STATE_LOCK) {
			final var previous = ENTRIES.get(stateSource);
			// Re-attaching the identical probe keeps the existing cache, whereas a different probe
			// replaces the entry and so discards every cached answer.
			if (previous != null && previous.probe == terrainProbe) {
				return false;
			}
			ENTRIES.put(stateSource, new StateEntry(terrainProbe));
			return true;
		}
	}

	/** Removes the state's probe together with its cached outcomes. */
	public static boolean clear(ChunkGeneratorStructureState state) {
		synchronized (STATE_LOCK) {
			return ENTRIES.remove(Objects.requireNonNull(state, "state")) != null;
		}
	}

	/** Clears only cached outcomes and returns how many were removed. */
	public static int invalidate(ChunkGeneratorStructureState state) {
		final StateEntry entry;
		synchronized (STATE_LOCK) {
			entry = ENTRIES.get(Objects.requireNonNull(state, "state"));
		}
		return entry == null ? 0 : entry.invalidate();
	}

	public static boolean allows(
		ChunkGeneratorStructureState state,
		ResourceLocation structureId,
		int chunkX,
		int chunkZ,
		Rotation rotation,
		FoundationTerrainFilter filter
	) {
		Objects.requireNonNull(state, "state");
		Objects.requireNonNull(structureId, "structureId");
		Objects.requireNonNull(rotation, "rotation");
		Objects.requireNonNull(filter, "filter");
		final StateEntry entry;
		synchronized (STATE_LOCK) {
			entry = ENTRIES.get(state);
		}
		// Without an attached probe every site is denied.
		if (entry == null) {
			return false;
		}
		final var key = new QueryKey(
			structureId,
			chunkX,
			chunkZ,
			rotation,
			filter
		);
		return entry.allows(key);
	}

	static int cachedQueryCount(ChunkGeneratorStructureState state) {
		final StateEntry entry;
		synchronized (STATE_LOCK) {
			entry = ENTRIES.get(state);
		}
		return entry == null ? 0 : entry.size();
	}

	private static final class StateEntry {
		private final TerrainProbe probe;
		/**
		 * Access order makes iteration start at the least recently used key, so the eviction below
		 * is LRU; because get also reorders entries, reads need the cache lock too.
		 */
		private final LinkedHashMap<QueryKey, Boolean> cache = new LinkedHashMap<>(16, 0.75f, true);

		private StateEntry(TerrainProbe probe) {
			this.probe = probe;
		}

		boolean allows(QueryKey key) {
			synchronized (cache) {
				final var cached = cache.get(key);
				if (cached != null) {
					return cached;
				}
			}
			// The chunk coordinates pass through ChunkPos to give the block origin handed to the
			// probe, so all queries for one chunk share a single origin.
			final int minimumBlockX = new ChunkPos(key.chunkX(), key.chunkZ()).m_45604_();
			final int minimumBlockZ = new ChunkPos(key.chunkX(), key.chunkZ()).m_45605_();
			// The probe runs outside any lock, so two threads may probe the same key at once; the
			// second check below keeps whichever answer was stored first, and every caller sees
			// that value.
			final boolean allowed = probe.allows(key.filter(), minimumBlockX, minimumBlockZ, key.rotation());
			synchronized (cache) {
				final var raced = cache.get(key);
				if (raced != null) {
					return raced;
				}
				cache.put(key, allowed);
				// Evicts least recently used keys until at most 4096 remain; after a single put
				// this removes at most one.
				while (cache.size() > MAXIMUM_CACHED_QUERIES) {
					final var eldest = cache.entrySet().iterator();
					eldest.next();
					eldest.remove();
				}
				return allowed;
			}
		}

		int invalidate() {
			synchronized (cache) {
				final int removed = cache.size();
				cache.clear();
				return removed;
			}
		}

		int size() {
			synchronized (cache) {
				return cache.size();
			}
		}
	}

	/**
	 * Record equality compares the filter by its values, so equal filters from different instances
	 * share cache entries.
	 */
	private record QueryKey(
		ResourceLocation structureId,
		int chunkX,
		int chunkZ,
		Rotation rotation,
		FoundationTerrainFilter filter
	) {
	}

	@FunctionalInterface
	public interface TerrainProbe {
		boolean allows(
			FoundationTerrainFilter filter,
			int originX,
			int originZ,
			Rotation rotation
		);
	}
}
