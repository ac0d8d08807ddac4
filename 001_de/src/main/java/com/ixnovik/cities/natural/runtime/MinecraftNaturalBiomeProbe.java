package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.runtime.MinecraftCapitalTerrainSampler;
import com.ixnovik.cities.capital.runtime.NativeNoiseColumnAccess;
import com.ixnovik.cities.natural.planning.BoundedNaturalBiomeProbe;
import com.ixnovik.cities.natural.planning.NaturalBiomeProbe;
import com.ixnovik.cities.natural.planning.NaturalTerrainProbe;

import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4NaturalTerrain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Server-side reader for biome roles and natural terrain samples.
 *
 * <p>When the generator provides v4 natural terrain, samples come from its
 * surface evaluator; otherwise the chunk generator's heightmaps and noise
 * columns are read.
 */
public final class MinecraftNaturalBiomeProbe implements NaturalBiomeProbe, NaturalTerrainProbe {

  private static final int MAX_TERRAIN_CACHE = 16_384;
  // Diagnostic only: distinguishes first sampling from recomputation of a
  // column that was already computed once.
  private static final boolean TRACE_WORK =
      Boolean.getBoolean("dtc.cities.traceAdditionalCityWork");
  /**
   * 1 << 20 = 1,048,576 traced keys at most; beyond that new columns are not tracked and
   * uniqueness is flagged as truncated.
   */
  private static final int MAX_TRACED_COLUMNS = 1 << 20;
  /**
   * Null when tracing is off; every use is guarded by TRACE_WORK or a null check.
   */
  private final Set<Long> tracedColumns = TRACE_WORK ? new HashSet<>() : null;
  private long terrainRequests;
  private long terrainCacheHits;
  private long terrainBatches;
  private long terrainSparseSamples;
  private long computedColumns;
  private long recomputedColumns;
  private boolean traceLimitReached;
  private final ServerLevel level;
  private final ChunkGenerator generator;
  private final RandomState randomState;
  private final BiomeSource biomeSource;
  private final NativeNoiseColumnAccess nativeTerrain;
  private final DtcV4NaturalTerrain v4NaturalTerrain;
  private final NaturalBiomeProbe cached;
  /**
   * Access order makes the first key in iteration the least recently used, which
   * cacheTerrainSample evicts.
   */
  private final Map<Long, Sample> terrainCache = new LinkedHashMap<>(256, 0.75F, true);

  // ---------------------------------------------------------------------------
  //  Chunk-batch sample cache.
  //
  // A dense miss computes a whole chunk of columns in one batch and keeps the
  // results. Sparse samples bypass it unless the chunk is already claimed.
  // ---------------------------------------------------------------------------

  /**
   * Ceiling on cached chunk batches; beyond it the least recently used slot is
   * evicted.
   */
  static final int MAX_CHUNK_BATCHES = 8_192;

  /**
   * Chunk key → in-flight or completed slot, in access order. Touched by the
   * owner thread and by prefetch tasks, so every operation happens under the
   * probe lock.
   */
  private final Map<Long, ChunkSlot> chunkBatches = new LinkedHashMap<>(256, 0.75F, true);

  /** Daemon pool shared by dense and sparse surface prefetch. */
  private java.util.concurrent.ThreadPoolExecutor prefetchExecutor;

  /**
   * Sparse warming state: columns being warmed with the count of foreground
   * reads that arrived meanwhile, and failures kept for the next foreground read.
   */
  private final Map<Long, Integer> sparseWarming = new HashMap<>();
  private final Map<Long, Throwable> sparseWarmFailures = new HashMap<>();

  public MinecraftNaturalBiomeProbe(MinecraftServer server) {
    Objects.requireNonNull(server, "server");
    this.level = Objects.requireNonNull(server.m_129783_(), "server overworld");
    this.generator = level.m_7726_().m_8481_();
    this.randomState = level.m_7726_().m_214994_();
    this.biomeSource = generator.m_62218_();
    // v4 terrain is used only when the generator is a DtcV4ChunkGenerator that requires a city
    // plan; otherwise the legacy heightmap path is used.
    this.v4NaturalTerrain = generator instanceof DtcV4ChunkGenerator v4
        && v4.requiresCityPlan() ? v4.naturalTerrain(level, randomState) : null;
    // Native column access needs both the class check and the interface; otherwise the generator's
    // heightmaps and noise columns are read.
    this.nativeTerrain = MinecraftCapitalTerrainSampler.hasNativeColumnSemantics(((Object) generator).getClass())
        && generator instanceof NativeNoiseColumnAccess access ? access : null;
    // Without v4 terrain, every uncached role lookup runs through one lock, so the live generator
    // is never queried concurrently.
    this.cached = new BoundedNaturalBiomeProbe(v4NaturalTerrain != null
        ? this::sampleUncached
        : legacySerialized(this::sampleUncached));
  }

  /** Makes a caller-supplied live sampler safe for asynchronous shared cache fills. */
  static NaturalBiomeProbe legacySerialized(NaturalBiomeProbe sampler) {
    final NaturalBiomeProbe source = Objects.requireNonNull(sampler, "legacy surface-biome function");
    final Object lock = new Object();
    // Each wrapper has its own lock, so separate wrapped samplers do not block each other.
    return (x, z) -> {
      synchronized (lock) {
        return source.roleAt(x, z);
      }
    };
  }

  @Override
  public Optional<DtcBiomeRole> roleAt(int x, int z) {
    return cached.roleAt(x, z);
  }

  @Override
  public Optional<Sample> sampleAt(int x, int z) {
    return sampleAt(x, z, false);
  }

  @Override
  public Optional<Sample> sampleSparseAt(int x, int z) {
    return sampleAt(x, z, true);
  }

  private Optional<Sample> sampleAt(int x, int z, boolean sparse) {
    return sampleAt(x, z, sparse, false);
  }

  private Optional<Sample> sampleAt(
      int x, int z, boolean sparse, boolean warming) {
    // Packs x into the high 32 bits and z into the low 32. The mask stops a negative z from
    // sign-extending over x: x=1, z=-1 gives 0x00000001_FFFFFFFF.
    final long key = (long) x << 32 | z & 0xFFFF_FFFFL;
    final ChunkSlot slot;
    synchronized (this) {
      if (TRACE_WORK) {
        terrainRequests++;
      }
      if (!warming) {
        // A failure recorded by background sparse warming is rethrown once, on the next foreground
        // read of that column, and then forgotten. warmSparse stores only RuntimeException or
        // Error, so the two checks cover every stored value.
        final Throwable warmingFailure = sparseWarmFailures.remove(key);
        if (warmingFailure instanceof RuntimeException runtimeFailure) {
          throw runtimeFailure;
        }
        if (warmingFailure instanceof Error errorFailure) {
          throw errorFailure;
        }
        // Counts foreground reads that arrive while the column is being warmed; a nonzero count
        // makes the warmer drop its failure, because that foreground read already sampled on its
        // own.
        sparseWarming.computeIfPresent(key, (ignored, probes) -> probes + 1);
      }
      final Sample cached = terrainCache.get(key);
      if (cached != null) {
        if (TRACE_WORK) {
          terrainCacheHits++;
        }
        return Optional.of(cached);
      }
      if (v4NaturalTerrain == null) {
        // Legacy sampling runs while holding the probe lock, so all legacy reads are serialized,
        // including their generator calls.
        return sampleLegacyLocked(x, z, key);
      }
      // Dense probes create the chunk slot if needed so their neighbours become
      // cache reads. Sparse probes never create or claim a slot; they only join
      // one that is already claimed, and otherwise sample the single column.
      if (sparse) {
        final long chunkKey = chunkKey(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        final ChunkSlot existing = chunkBatches.get(chunkKey);
        // A sparse read never claims an unclaimed slot, because that would turn one column into a
        // whole-chunk computation.
        slot = existing != null && existing.claimed.get() ? existing : null;
      } else {
        final int chunkX = Math.floorDiv(x, 16);
        final int chunkZ = Math.floorDiv(z, 16);
        final long chunkKey = chunkKey(chunkX, chunkZ);
        ChunkSlot existing = chunkBatches.get(chunkKey);
        if (existing == null) {
          existing = new ChunkSlot(chunkX, chunkZ);
          putChunkSlot(chunkKey, existing);
        }
        slot = existing;
      }
    }
    if (slot != null) {
      // Never hold the probe lock while computing a chunk or while joining an
      // in-flight computation. A ChunkSamples result is immutable, and cache
      // publication takes the lock separately.
      final Sample batched = obtain(slot, x, z);
      // Null means the owner failed or was cancelled, or the column lies outside the batch. The
      // read then samples directly below.
      if (batched != null) {
        synchronized (this) {
          // Counted as a hit because the column came from a batch already computed, not from a new
          // computation here.
          if (TRACE_WORK) {
            terrainCacheHits++;
          }
          cacheTerrainSample(key, batched);
        }
        return Optional.of(batched);
      }
    }
    // A dense read whose join failed computes a fresh batch here without a slot. A sparse read
    // computes only its own column.
    final Map<Long, Sample> computed = sparse
        ? Map.of(key, sampleV4NaturalSurface(v4NaturalTerrain, x, z))
        : sampleV4NaturalBatch(v4NaturalTerrain, x, z);
    synchronized (this) {
      if (TRACE_WORK) {
        if (sparse) {
          terrainSparseSamples++;
        } else {
          terrainBatches++;
        }
        computedColumns += computed.size();
        for (final long computedKey : computed.keySet()) {
          if (tracedColumns.contains(computedKey)) {
            recomputedColumns++;
          } else if (tracedColumns.size() < MAX_TRACED_COLUMNS) {
            tracedColumns.add(computedKey);
          } else {
            traceLimitReached = true;
          }
        }
      }
      // Every column of the batch is cached, not just the requested one.
      computed.forEach(this::cacheTerrainSample);
      // Never null in practice: sampleV4NaturalBatch rejects batches without the requested column,
      // and the sparse map is keyed by it.
      return Optional.of(
          Objects.requireNonNull(computed.get(key), "requested natural column"));
    }
  }

  private static long chunkKey(int chunkX, int chunkZ) {
    return (long) chunkX << 32 | chunkZ & 0xFFFF_FFFFL;
  }

  private void putChunkSlot(long key, ChunkSlot slot) {
    // Same least-recently-used eviction as the terrain cache; replacing an existing key never
    // evicts.
    if (chunkBatches.size() >= MAX_CHUNK_BATCHES && !chunkBatches.containsKey(key)) {
      chunkBatches.remove(chunkBatches.keySet().iterator().next());
    }
    chunkBatches.put(key, slot);
  }

  /**
   * Returns the requested sample from the slot. The caller runs outside the
   * probe lock: the first claimant computes the chunk, everyone else joins its
   * result. Returns null if the owning computation failed or was cancelled.
   */
  private Sample obtain(ChunkSlot slot, int x, int z) {
    // The claim is taken here or inside a prefetch task, never when the slot is created, so a
    // prefetch task cancelled before it starts leaves the slot unclaimed and the next dense read
    // computes it itself.
    if (slot.claimed.compareAndSet(false, true)) {
      return compute(slot, x, z).get(x, z);
    }
    final ChunkSamples result;
    try {
      result = slot.result.join();
    } catch (java.util.concurrent.CompletionException
        | java.util.concurrent.CancellationException failed) {
      return null;
    }
    return result.get(x, z);
  }

  /**
   * Computing half, shared by the dense owner and a prefetch task. A failed
   * claim removes its own slot and completes exceptionally, so any joiner sees
   * either the whole immutable chunk or no result.
   */
  private ChunkSamples compute(ChunkSlot slot, int x, int z) {
    final ChunkSamples samples;
    try {
      final Map<Long, Sample> computed = sampleV4NaturalBatch(v4NaturalTerrain, x, z);
      samples = ChunkSamples.of(slot.chunkX, slot.chunkZ, computed);
      // All batch columns enter the terrain cache before the future completes, so joiners woken by
      // the result find their neighbours already cached.
      recordBatch(computed);
    } catch (Throwable failure) {
      // Remove only this exact slot so later requests start a fresh chunk,
      // then publish the failure to every waiting reader.
      synchronized (this) {
        // Two-argument remove deletes the entry only while it still maps to this slot, so a newer
        // slot created under the same chunk key after eviction is kept.
        chunkBatches.remove(chunkKey(slot.chunkX, slot.chunkZ), slot);
      }
      slot.result.completeExceptionally(failure);
      // The dense owner gets the failure; computeAhead swallows it for prefetch workers.
      throw failure;
    }
    slot.result.complete(samples);
    return samples;
  }

  private void computeAhead(ChunkSlot slot) {
    try {
      // The chunk's minimum corner is used as the requested column, so the batch is validated
      // against a column inside this chunk.
      compute(slot, slot.chunkX * 16, slot.chunkZ * 16);
    } catch (Throwable ignored) {
      // The claimed slot has already published its exception and removed
      // itself from the cache. Prefetch is only advisory; it must not kill its
      // worker.
    }
  }

  private synchronized void recordBatch(Map<Long, Sample> computed) {
    if (TRACE_WORK) {
      terrainBatches++;
      computedColumns += computed.size();
      for (final long computedKey : computed.keySet()) {
        if (tracedColumns.contains(computedKey)) {
          recomputedColumns++;
        } else if (tracedColumns.size() < MAX_TRACED_COLUMNS) {
          tracedColumns.add(computedKey);
        } else {
          traceLimitReached = true;
        }
      }
    }
    computed.forEach(this::cacheTerrainSample);
  }

  /** Cancellation handle for one bounded batch of prefetch tasks. */
  public static final class Prefetch {
    /**
     * The empty task list makes cancel a no-op.
     */
    static final Prefetch NONE = new Prefetch(List.of());

    private final List<java.util.concurrent.Future<?>> tasks;

    private Prefetch(List<java.util.concurrent.Future<?>> tasks) {
      this.tasks = tasks;
    }

    /** Cancels tasks that have not started; a running chunk still finishes. */
    public void cancel() {
      for (final java.util.concurrent.Future<?> task : tasks) {
        // Does not interrupt, so a running task finishes its chunk.
        task.cancel(false);
      }
    }
  }

  /**
   * Computes the given chunk keys on background workers, so that later
   * foreground sampling of those chunks only joins the published results.
   *
   * @return a cancellation handle; {@link Prefetch#NONE} when prefetching is
   *     not applicable
   */
  public Prefetch prefetchBatches(java.util.List<Long> chunkKeys) {
    // Prefetch needs v4 terrain that accepts concurrent planning queries; otherwise every read
    // stays on the caller's thread.
    if (!concurrentPrefetch() || chunkKeys.isEmpty()) {
      return Prefetch.NONE;
    }
    final List<ChunkSlot> created = new ArrayList<>(chunkKeys.size());
    final java.util.concurrent.ThreadPoolExecutor executor;
    synchronized (this) {
      executor = prefetchExecutor();
      if (executor == null) {
        return Prefetch.NONE;
      }
      for (final long key : chunkKeys) {
        ChunkSlot slot = chunkBatches.get(key);
        if (slot == null) {
          // Inverse of chunkKey: the high half is chunkX, and the int cast keeps the low half as
          // chunkZ.
          slot = new ChunkSlot((int) (key >> 32), (int) key);
          putChunkSlot(key, slot);
        }
        // A slot claimed earlier is already being or has been computed. Keep
        // only the work that this prefetch can own.
        if (!slot.claimed.get()) {
          created.add(slot);
        }
      }
    }
    final List<java.util.concurrent.Future<?>> futures = new ArrayList<>(created.size());
    for (final ChunkSlot slot : created) {
      futures.add(executor.submit(() -> {
        // Claiming only once the task runs means cancel(false) on a queued task never strands a
        // claimed slot that no one computes; two prefetches that submit the same unclaimed slot
        // still compute it only once.
        if (slot.claimed.compareAndSet(false, true)) {
          computeAhead(slot);
        }
      }));
    }
    return new Prefetch(futures);
  }

  /**
   * Warms the cached biome roles of the given columns on background workers.
   * The returned action stops the warming and forgets its recorded failures.
   */
  @Override
  public Runnable prefetchRoles(int[] x, int[] z) {
    if (!concurrentPrefetch() || x.length != z.length || x.length == 0
        || !(cached instanceof BoundedNaturalBiomeProbe bounded)) {
      return () -> {};
    }
    final java.util.concurrent.ThreadPoolExecutor executor;
    synchronized (this) {
      executor = prefetchExecutor();
    }
    if (executor == null) {
      return () -> {};
    }
    final List<java.util.concurrent.Future<?>> futures = new ArrayList<>(x.length);
    final AtomicBoolean active = new AtomicBoolean(true);
    for (int index = 0; index < x.length; index++) {
      final int columnX = x[index];
      final int columnZ = z[index];
      futures.add(executor.submit(() -> bounded.warm(columnX, columnZ, active::get)));
    }
    final Prefetch prefetch = new Prefetch(futures);
    // Copies keep the columns whose failures are forgotten fixed, even if the caller later changes
    // its arrays.
    final int[] plannedX = x.clone();
    final int[] plannedZ = z.clone();
    return () -> {
      // Clearing the flag first lets tasks already running stop before cancel reaches the queued
      // ones.
      active.set(false);
      prefetch.cancel();
      bounded.forgetWarmFailures(plannedX, plannedZ);
    };
  }

  @Override
  public Runnable prefetchSparse(int[] x, int[] z) {
    if (!concurrentPrefetch() || x.length != z.length || x.length == 0) {
      return () -> {};
    }
    final java.util.concurrent.ThreadPoolExecutor executor;
    synchronized (this) {
      executor = prefetchExecutor();
    }
    if (executor == null) {
      return () -> {};
    }
    final List<java.util.concurrent.Future<?>> futures = new ArrayList<>(x.length);
    final AtomicBoolean active = new AtomicBoolean(true);
    for (int index = 0; index < x.length; index++) {
      final int columnX = x[index];
      final int columnZ = z[index];
      futures.add(executor.submit(() -> warmSparse(columnX, columnZ, active)));
    }
    final Prefetch prefetch = new Prefetch(futures);
    final int[] plannedX = x.clone();
    final int[] plannedZ = z.clone();
    return () -> {
      active.set(false);
      prefetch.cancel();
      synchronized (this) {
        // Stops early once no recorded failure remains.
        for (int index = 0; index < plannedX.length && !sparseWarmFailures.isEmpty(); index++) {
          sparseWarmFailures.remove((long) plannedX[index] << 32
              | plannedZ[index] & 0xFFFF_FFFFL);
        }
      }
    };
  }

  private void warmSparse(int x, int z, AtomicBoolean active) {
    final long key = (long) x << 32 | z & 0xFFFF_FFFFL;
    synchronized (this) {
      // Skips columns already cached, with a pending failure, or already being warmed by another
      // task.
      if (!active.get() || terrainCache.containsKey(key)
          || sparseWarmFailures.containsKey(key) || sparseWarming.containsKey(key)) {
        return;
      }
      sparseWarming.put(key, 0);
    }
    try {
      // warming is true, so this read neither consumes a pending failure nor counts itself as a
      // foreground probe.
      sampleAt(x, z, true, true);
    } catch (RuntimeException | Error failure) {
      synchronized (this) {
        final Integer probes = sparseWarming.remove(key);
        // Keep the failure only if no foreground read has asked meanwhile.
        if (probes != null && probes == 0 && active.get()) {
          sparseWarmFailures.put(key, failure);
        }
      }
      return;
    }
    synchronized (this) {
      sparseWarming.remove(key);
    }
  }

  private boolean concurrentPrefetch() {
    return v4NaturalTerrain != null
        && v4NaturalTerrain.supportsConcurrentPlanningQueries();
  }

  /**
   * Detached probe over v4 terrain only. It has no biome source, so biome
   * role queries fail.
   */
  MinecraftNaturalBiomeProbe(DtcV4NaturalTerrain terrain) {
    // v4 terrain is non-null, so sampling never reaches the legacy path that uses these null
    // fields.
    this.level = null;
    this.generator = null;
    this.randomState = null;
    this.biomeSource = null;
    this.nativeTerrain = null;
    this.v4NaturalTerrain = Objects.requireNonNull(terrain, "natural terrain");
    this.cached = new BoundedNaturalBiomeProbe((x, z) -> {
      throw new UnsupportedOperationException("Detached terrain probe has no biome source");
    });
  }

  /**
   * Lazily starts one shared prefetch pool of at most twelve threads, leaving
   * two processors free; null when fewer than three processors are available.
   */
  private java.util.concurrent.ThreadPoolExecutor prefetchExecutor() {
    // Worked values: 8 processors give 6 threads, 16 give 12 (capped), and 2 give 0, so the method
    // returns null.
    final int threads = Math.min(12, Runtime.getRuntime().availableProcessors() - 2);
    if (threads < 1) {
      return null;
    }
    if (prefetchExecutor == null) {
      final AtomicInteger counter = new AtomicInteger();
      // A fixed-size pool with an unbounded queue. Core threads time out after 10 idle seconds, so
      // an idle pool holds no threads, and daemon threads do not keep the JVM alive.
      final java.util.concurrent.ThreadPoolExecutor executor =
          new java.util.concurrent.ThreadPoolExecutor(threads, threads, 10L,
              java.util.concurrent.TimeUnit.SECONDS,
              new java.util.concurrent.LinkedBlockingQueue<>(),
              runnable -> {
                final Thread thread = new Thread(
                    runnable,
                    "dtc-natural-terrain-prefetch-" + counter.incrementAndGet());
                thread.setDaemon(true);
                return thread;
              });
      executor.allowCoreThreadTimeOut(true);
      prefetchExecutor = executor;
    }
    return prefetchExecutor;
  }

  /** Compute claim and result for one chunk batch. */
  private static final class ChunkSlot {
    /** The single compute claim: whoever wins the CAS computes. */
    final AtomicBoolean claimed = new AtomicBoolean();

    /** Published once (normally or exceptionally) by the claim owner. */
    final CompletableFuture<ChunkSamples> result = new CompletableFuture<>();
    final int chunkX;
    final int chunkZ;

    ChunkSlot(int chunkX, int chunkZ) {
      this.chunkX = chunkX;
      this.chunkZ = chunkZ;
    }
  }

  /**
   * Immutable samples of one chunk. A complete 16x16 batch is stored in dense
   * arrays addressed by local x/z; any other batch keeps its map.
   */
  private record ChunkSamples(
      int minX,
      int minZ,
      int[] firstFree,
      int[] support,
      long[] wet,
      Map<Long, Sample> partial) {
    static ChunkSamples of(int chunkX, int chunkZ, Map<Long, Sample> samples) {
      final int minX = chunkX * 16;
      final int minZ = chunkZ * 16;
      // Dense storage needs exactly 256 distinct keys all inside this chunk, which together fill
      // every cell of the 16x16 grid.
      boolean dense = samples.size() == 256;
      for (final long key : samples.keySet()) {
        final int dx = (int) (key >> 32) - minX;
        final int dz = (int) key - minZ;
        if (dx < 0 || dx > 15 || dz < 0 || dz > 15) {
          dense = false;
          break;
        }
      }
      if (!dense) {
        return new ChunkSamples(minX, minZ, null, null, null, Map.copyOf(samples));
      }
      final int[] firstFree = new int[256];
      final int[] support = new int[256];
      final long[] wet = new long[4];
      samples.forEach((key, sample) -> {
        // Row-major index dz*16+dx: dx=3, dz=2 gives 35. The wet bit lives in word index>>6 at bit
        // index&63, so index 200 is word 3, bit 8.
        final int index = ((int) key.longValue() - minZ) * 16 + ((int) (key >> 32) - minX);
        firstFree[index] = sample.firstFreeY();
        support[index] = sample.supportGroundY();
        if (sample.wet()) {
          wet[index >> 6] |= 1L << (index & 63);
        }
      });
      return new ChunkSamples(minX, minZ, firstFree, support, wet, null);
    }

    Sample get(int x, int z) {
      if (partial != null) {
        return partial.get((long) x << 32 | z & 0xFFFF_FFFFL);
      }
      final int dx = x - minX;
      final int dz = z - minZ;
      // Columns outside this chunk return null, and the caller samples them directly.
      if (dx < 0 || dx > 15 || dz < 0 || dz > 15) {
        return null;
      }
      final int index = dz * 16 + dx;
      return new Sample(
          firstFree[index],
          (wet[index >> 6] & 1L << (index & 63)) != 0L,
          support[index]);
    }
  }

  private Optional<Sample> sampleLegacyLocked(int x, int z, long key) {
    final int surfaceY;
    final boolean wet;
    // Integer.MIN_VALUE marks "not set". Wet native columns keep it in their sample.
    int supportGroundY = Integer.MIN_VALUE;
    if (nativeTerrain != null) {
      final BlockState[] topBlock = new BlockState[1];
      surfaceY = nativeTerrain.dtcCities$iterateNoiseColumn(
          level,
          randomState,
          x,
          z,
          null,
          state -> {
            // The iteration stops at the first block that passes the WORLD_SURFACE_WG predicate
            // and remembers it to test for fluid. If no block matches, the result falls back to
            // level.m_141937_().
            if (!Heightmap.Types.WORLD_SURFACE_WG.m_64299_().test(state)) {
              return false;
            }
            topBlock[0] = state;
            return true;
          }).orElse(level.m_141937_());
      wet = topBlock[0] != null && !topBlock[0].m_60819_().m_76178_();
    } else {
      surfaceY = generator.m_214096_(
          x,
          z,
          Heightmap.Types.WORLD_SURFACE_WG,
          level,
          randomState);
      final int oceanFloorY = generator.m_214096_(
          x,
          z,
          Heightmap.Types.OCEAN_FLOOR_WG,
          level,
          randomState);
      final NoiseColumn column =
          generator.m_214184_(x, z, level, randomState);
      wet = hasSurfaceWater(column, oceanFloorY, surfaceY);
      // subtractExact throws ArithmeticException instead of wrapping on overflow.
      supportGroundY = Math.subtractExact(oceanFloorY, 1);
    }
    if (!wet && supportGroundY == Integer.MIN_VALUE) {
      // Dry native columns rest on the block just below the first free Y.
      supportGroundY = Math.subtractExact(surfaceY, 1);
    }
    return cacheTerrainSample(
        key,
        new Sample(surfaceY, wet, supportGroundY));
  }

  /** Compact work counters for diagnostics. */
  synchronized String workDescription() {
    return "requests=" + terrainRequests
        + " cache_hits=" + terrainCacheHits
        + " batches=" + terrainBatches
        + " sparse_samples=" + terrainSparseSamples
        + " computed_columns=" + computedColumns
        + " unique_computed_columns=" + (tracedColumns == null ? 0 : tracedColumns.size())
        + " recomputed_columns=" + recomputedColumns
        + " uniqueness_truncated=" + traceLimitReached
        + " query_mode=" + (v4NaturalTerrain == null ? "legacy" : "surface_sparse_or_batch");
  }

  /** Caller must hold the probe lock: every cache touch does. */
  private Optional<Sample> cacheTerrainSample(long key, Sample sample) {
    // The cache grows by at most one per put, so equality is enough. A key already present
    // replaces its value without eviction.
    if (terrainCache.size() == MAX_TERRAIN_CACHE && !terrainCache.containsKey(key)) {
      terrainCache.remove(terrainCache.keySet().iterator().next());
    }
    terrainCache.put(key, sample);
    return Optional.of(sample);
  }

  /** Pure v4 column read; no server or registry object is touched. */
  static Sample sampleV4NaturalColumn(
      DtcV4NaturalTerrain terrain, int x, int z) {
    return sampleV4Column(terrain.sampleColumn(x, z));
  }

  /** Pure v4 surface read of a single column, used by sparse sampling. */
  static Sample sampleV4NaturalSurface(
      DtcV4NaturalTerrain terrain, int x, int z) {
    final DtcV4NaturalTerrain.SurfaceSample sample = Objects.requireNonNull(
        terrain.sampleSurface(x, z),
        "natural surface sample");
    return new Sample(
        sample.worldSurfaceFreeY(),
        sample.wet(),
        Math.subtractExact(sample.oceanFloorFreeY(), 1));
  }

  /**
   * Batch v4 surface read for chunk misses. The batch is checked before
   * publication; a malformed sampler cannot poison the cache with an
   * incomplete result.
   */
  static Map<Long, Sample> sampleV4NaturalBatch(
      DtcV4NaturalTerrain terrain, int x, int z) {
    final Map<Long, DtcV4NaturalTerrain.SurfaceSample> computed =
        Objects.requireNonNull(terrain.sampleSurfaceBatch(x, z), "natural surface batch");
    // Rejects an empty batch and any batch larger than one chunk of 256 columns.
    if (computed.isEmpty() || computed.size() > 256) {
      throw new IllegalStateException("Natural surface batch must contain its requested column");
    }
    final long requested = (long) x << 32 | z & 0xFFFF_FFFFL;
    if (!computed.containsKey(requested)) {
      throw new IllegalStateException("Natural surface batch must contain its requested column");
    }
    // Insertion order keeps the sampler's column order.
    final Map<Long, Sample> samples = new LinkedHashMap<>();
    computed.forEach((key, sample) -> samples.put(key, new Sample(
        sample.worldSurfaceFreeY(),
        sample.wet(),
        java.lang.Math.subtractExact(sample.oceanFloorFreeY(), 1))));
    return samples;
  }

  private static Sample sampleV4Column(DtcV4NaturalTerrain.ColumnSample sample) {
    return new Sample(
        sample.worldSurfaceFreeY(),
        hasSurfaceWater(sample.column(), sample.oceanFloorFreeY(), sample.worldSurfaceFreeY()),
        Math.subtractExact(sample.oceanFloorFreeY(), 1));
  }

  /**
   * True if water or lava lies between the ocean floor and the first free Y,
   * or if up to four of the listed cover blocks at the top sit directly on
   * water or lava.
   */
  private static boolean hasSurfaceWater(
      NoiseColumn column,
      int oceanFloorFreeY,
      int firstFreeY) {
    // Scans from the ocean floor free Y up to, but excluding, the first free Y.
    for (int y = oceanFloorFreeY; y < firstFreeY; y++) {
      final FluidState fluid = column.m_183556_(y).m_60819_();
      if (fluid.m_76152_().m_6212_(Fluids.f_76193_)
          || fluid.m_76152_().m_6212_(Fluids.f_76192_)) {
        return true;
      }
    }
    final int firstSupportY = firstFreeY - 1;
    final BlockState firstSupport = column.m_183556_(firstSupportY);
    if (!firstSupport.m_60713_(Blocks.f_50126_)
        && !firstSupport.m_60713_(Blocks.f_50354_)
        && !firstSupport.m_60713_(Blocks.f_50568_)
        && !firstSupport.m_60713_(Blocks.f_50449_)) {
      return false;
    }
    // Example: firstFreeY=64 puts the top support at 63, so depths 1–4 examine Y 62 down to 59.
    for (int depth = 1; depth <= 4; depth++) {
      final BlockState state = column.m_183556_(firstSupportY - depth);
      final FluidState fluid = state.m_60819_();
      if (fluid.m_76152_().m_6212_(Fluids.f_76193_)
          || fluid.m_76152_().m_6212_(Fluids.f_76192_)) {
        return true;
      }
      if (!state.m_60713_(Blocks.f_50126_)
          && !state.m_60713_(Blocks.f_50354_)
          && !state.m_60713_(Blocks.f_50568_)
          && !state.m_60713_(Blocks.f_50449_)) {
        return false;
      }
    }
    // Four listed cover blocks in a row with no fluid beneath count as dry.
    return false;
  }

  private Optional<DtcBiomeRole> sampleUncached(int x, int z) {
    final int surfaceY = v4NaturalTerrain == null
        ? generator.m_214096_(
            x,
            z,
            Heightmap.Types.WORLD_SURFACE_WG,
            level,
            randomState)
        : v4NaturalTerrain.baseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG);
    final Holder<Biome> biome = biomeSource.m_203407_(
        QuartPos.m_175400_(x),
        QuartPos.m_175400_(surfaceY),
        QuartPos.m_175400_(z),
        randomState.m_224579_());
    // Order in DtcBiomeRole.ordered() sets priority when a biome matches several roles. The result
    // is empty if none match.
    return DtcBiomeRole.ordered().stream()
        .filter(role -> biome.m_203565_(role.registryKey()))
        .findFirst();
  }
}
