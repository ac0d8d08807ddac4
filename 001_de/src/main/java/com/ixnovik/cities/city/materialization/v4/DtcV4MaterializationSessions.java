/*
 * Keeps one materialization binding per Overworld server level, tying that level's live,
 * plan-bound generator to an identity string and a chunk writer, and runs that writer one chunk at
 * a time. bind registers or confirms a binding, and findExact returns it while the generator is
 * unchanged. Binding.writeCurrentChunk publishes a thread-local ActiveWrite for the length of the
 * writer call. While it is set, permitsActiveCurrentChunkWrite and activeTemplateContext let other
 * code on the same thread check that a write targets that chunk or obtain its context. unbind
 * drops bindings by level or for a whole server.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.city.terrain.v4.DtcV4CityTerrainLifecycle;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Per-level V4 materialization bindings to the level's live chunk generator. */
public final class DtcV4MaterializationSessions {
    public static final DtcV4MaterializationSessions INSTANCE = new DtcV4MaterializationSessions();
    /**
     * Keyed by level identity rather than equals, and read or changed only inside this class's
     * synchronized methods.
     */
    private final Map<ServerLevel, Binding> bindings = new IdentityHashMap<>();
    /**
     * Per-thread, so chunks generated on different threads each see only their own active write;
     * it is empty outside a writer call.
     */
    private static final ThreadLocal<ActiveWrite> ACTIVE_WRITE = new ThreadLocal<>();

    private DtcV4MaterializationSessions() {}

    /** Binds a writer only to the live, plan-bound generator of the Overworld level. */
    public synchronized Binding bind(ServerLevel level, ChunkGenerator generator, String bindingIdentity,
                                     CurrentChunkWriter writer) {
        ServerLevel serverLevel = Objects.requireNonNull(level, "server level");
        ChunkGenerator liveGenerator = Objects.requireNonNull(generator, "chunk generator");
        String identity = requireIdentity(bindingIdentity);
        CurrentChunkWriter currentChunkWriter = Objects.requireNonNull(writer, "current-chunk writer");
        if (!Level.f_46428_.equals(serverLevel.m_46472_())) {
            throw new IllegalArgumentException("V4 city materialization can bind only to the Overworld");
        }
        if (serverLevel.m_7726_().m_8481_() != liveGenerator) {
            throw new IllegalArgumentException("V4 city materialization generator is not the level's live generator");
        }
        if (!DtcV4CityTerrainLifecycle.requiresCityPlan(liveGenerator)) {
            throw new IllegalArgumentException("V4 city materialization requires the plan-bound V4 generator path");
        }
        Binding candidate = new Binding(serverLevel, liveGenerator, identity, currentChunkWriter);
        // putIfAbsent keeps the first binding. A repeated bind with the same level, generator,
        // identity and writer returns that earlier object, and any difference throws below.
        Binding existing = bindings.putIfAbsent(serverLevel, candidate);
        if (existing == null) return candidate;
        if (existing.isExact(serverLevel, liveGenerator, identity, currentChunkWriter)) return existing;
        throw new IllegalStateException("A different V4 city materialization session is already bound to this level");
    }

    public synchronized Optional<Binding> findExact(ServerLevel level, ChunkGenerator liveGenerator) {
        ServerLevel serverLevel = Objects.requireNonNull(level, "server level");
        ChunkGenerator generator = Objects.requireNonNull(liveGenerator, "chunk generator");
        Binding binding = bindings.get(serverLevel);
        if (binding == null) return Optional.empty();
        // A stored binding whose generator differs from the argument, or from the level's current
        // generator, throws instead of being returned or replaced.
        if (binding.generator() != generator || serverLevel.m_7726_().m_8481_() != generator) {
            throw new IllegalStateException("Stale V4 city materialization session observed a different generator");
        }
        return Optional.of(binding);
    }

    public synchronized void unbind(ServerLevel level) {
        bindings.remove(Objects.requireNonNull(level, "server level"));
    }

    public synchronized void unbind(MinecraftServer server) {
        MinecraftServer minecraftServer = Objects.requireNonNull(server, "Minecraft server");
        // Removes every binding whose level belongs to this server and also clears the
        // loaded-building registry, so a server with no bindings still has that registry cleared.
        bindings.entrySet().removeIf(entry -> entry.getKey().m_7654_() == minecraftServer);
        DtcV4LoadedBuildingRegistry.clear();
    }

    /** True only for a V4-owned write inside this callback's single current generation chunk. */
    public static boolean permitsActiveCurrentChunkWrite(WorldGenRegion region, ChunkGenerator generator,
            BlockPos writePosition) {
        Objects.requireNonNull(region, "worldgen region");
        Objects.requireNonNull(generator, "chunk generator");
        Objects.requireNonNull(writePosition, "write destination");
        ActiveWrite active = ACTIVE_WRITE.get();
        // All five checks must hold: the same region object, the same level and generator as the
        // binding, and the write's chunk coordinates equal to the current chunk. With no active
        // write the result is false.
        return active != null && active.region() == region
                && active.binding().level() == region.m_6018_()
                && active.binding().generator() == generator
                && active.currentChunkPos().f_45578_ == SectionPos.m_123171_(writePosition.m_123341_())
                && active.currentChunkPos().f_45579_ == SectionPos.m_123171_(writePosition.m_123343_());
    }

    /** The full context is never exposed outside the materialization package. */
    static CurrentChunkContext activeTemplateContext(WorldGenRegion region) {
        ActiveWrite active = ACTIVE_WRITE.get();
        // Unlike the permit check, this compares against the level's current generator instead of
        // a passed one, and it returns null instead of throwing on any mismatch.
        return active == null || active.region() != region
                || active.binding().level() != region.m_6018_()
                || active.binding().generator() != region.m_6018_().m_7726_().m_8481_()
                ? null : active.context();
    }

    private static String requireIdentity(String bindingIdentity) {
        String identity = Objects.requireNonNull(bindingIdentity, "binding identity");
        // Requires at least one non-whitespace character and at most 4096 characters; for example,
        // "   " and a 4097-character string both throw.
        if (identity.isBlank() || identity.length() > 4096) {
            throw new IllegalArgumentException("V4 city materialization binding identity must be non-blank and bounded");
        }
        return identity;
    }

    @FunctionalInterface
    public interface CurrentChunkWriter {
        /**
         * Writes the V4 content of the current chunk and reports whether the
         * feature step placed anything.
         */
        boolean writeCurrentChunk(CurrentChunkContext context);

    }

    public static final class Binding {
        private final ServerLevel level;
        private final ChunkGenerator generator;
        private final String bindingIdentity;
        private final CurrentChunkWriter writer;

        private Binding(ServerLevel level, ChunkGenerator generator, String bindingIdentity, CurrentChunkWriter writer) {
            this.level = level;
            this.generator = generator;
            this.bindingIdentity = bindingIdentity;
            this.writer = writer;
        }

        public ServerLevel level() { return level; }
        public ChunkGenerator generator() { return generator; }
        public String bindingIdentity() { return bindingIdentity; }

        boolean isExact(ServerLevel otherLevel, ChunkGenerator otherGenerator, String otherIdentity,
                        CurrentChunkWriter otherWriter) {
            // Level, generator and writer are compared by reference, and only the identity is
            // compared by string value.
            return this.level == otherLevel && this.generator == otherGenerator
                    && bindingIdentity.equals(otherIdentity) && this.writer == otherWriter;
        }

        boolean writeCurrentChunk(WorldGenRegion region) {
            // B7Freiflaechen.vorStadt runs before any argument or binding check. nachStadt
            // receives the writer's boolean, and its return becomes this method's result.
            B7Freiflaechen.vorStadt();

            Objects.requireNonNull(region, "worldgen region");
            if (region.m_6018_() != level) {
                throw new IllegalStateException("V4 city materialization callback changed its bound level");
            }
            if (level.m_7726_().m_8481_() != generator) {
                throw new IllegalStateException("V4 city materialization callback changed its bound generator");
            }
            // The writable chunk is the region's current chunk; its ChunkAccess is fetched from
            // the region so the context constructor can confirm the two agree.
            ChunkPos writable = region.m_143488_();
            ChunkAccess currentProto = region.m_6325_(writable.f_45578_, writable.f_45579_);
            // Checked before setting, so a writer that triggers another callback on the same
            // thread fails instead of overwriting the active write.
            if (ACTIVE_WRITE.get() != null) {
                throw new IllegalStateException("Nested V4 city materialization callbacks are not supported");
            }
            CurrentChunkContext context = new CurrentChunkContext(region, currentProto, writable);
            ACTIVE_WRITE.set(new ActiveWrite(this, region, writable, context));
            try {
                return B7Freiflaechen.nachStadt(writer.writeCurrentChunk(context));
            } finally {
                // Cleared in finally so an exception from the writer cannot leave a stale active
                // write on the thread.
                ACTIVE_WRITE.remove();
            }
        }
    }

    /** The only write capability passed to V4 template code. */
    public record CurrentChunkContext(WorldGenRegion writeLevel, ChunkAccess currentChunk,
                                      ChunkPos currentChunkPos) {
        public CurrentChunkContext(WorldGenRegion writeLevel, ChunkAccess currentChunk, ChunkPos currentChunkPos) {
            WorldGenRegion region = Objects.requireNonNull(writeLevel, "worldgen region");
            ChunkAccess access = Objects.requireNonNull(currentChunk, "current chunk");
            ChunkPos pos = Objects.requireNonNull(currentChunkPos, "current chunk position");
            // Together with the next check, this ensures the context names the region's current
            // chunk and a ChunkAccess at that same position; any other combination fails at
            // construction.
            if (!region.m_143488_().equals(pos)) {
                throw new IllegalArgumentException("V4 materialization context is not the WorldGenRegion center chunk");
            }
            if (!access.m_7697_().equals(pos)) {
                throw new IllegalArgumentException("V4 materialization context carries a different ChunkAccess");
            }
            this.writeLevel = region;
            this.currentChunk = access;
            this.currentChunkPos = pos;
        }

        public int minBlockX() { return currentChunkPos.m_45604_(); }
        public int maxBlockX() { return currentChunkPos.m_45608_(); }
        public int minBlockZ() { return currentChunkPos.m_45605_(); }
        public int maxBlockZ() { return currentChunkPos.m_45609_(); }

        public boolean contains(BlockPos pos) {
            Objects.requireNonNull(pos, "write position");
            // Bounds are inclusive at both ends and Y is not checked: with a minimum of 32 and a
            // maximum of 47, x=47 passes and x=48 fails.
            return pos.m_123341_() >= minBlockX() && pos.m_123341_() <= maxBlockX()
                    && pos.m_123343_() >= minBlockZ() && pos.m_123343_() <= maxBlockZ();
        }

        /**
         * Returns the same position so callers can wrap the argument inline, as resolve in the
         * natural-ground runtime does.
         */
        public BlockPos requireInside(BlockPos pos) {
            if (!contains(pos)) {
                throw new IllegalArgumentException(
                        "V4 materialization attempted a non-current-chunk write at " + pos);
            }
            return pos;
        }
    }

    private record ActiveWrite(Binding binding, WorldGenRegion region, ChunkPos currentChunkPos,
                               CurrentChunkContext context) {
        private ActiveWrite {
            Objects.requireNonNull(binding, "V4 materialization binding");
            Objects.requireNonNull(region, "worldgen region");
            Objects.requireNonNull(currentChunkPos, "current chunk position");
            Objects.requireNonNull(context, "current chunk context");
        }
    }
}
