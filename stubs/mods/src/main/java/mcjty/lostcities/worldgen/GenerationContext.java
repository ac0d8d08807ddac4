// Stand-in for mcjty.lostcities.worldgen.GenerationContext (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;

/**
 * The chunk being generated on this thread: world, seed, dimension and chunk. Contexts nest; a
 * scope restores the outer one when closed.
 */
public final class GenerationContext {
    private static final ThreadLocal<GenerationContext> CURRENT = new ThreadLocal<>();

    private final WorldGenLevel world;
    private final long seed;
    private final ResourceKey<Level> dimension;
    private final int chunkX;
    private final int chunkZ;

    private GenerationContext(WorldGenLevel world, long seed, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        this.world = world;
        this.seed = seed;
        this.dimension = dimension;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    /** The open scope; closing it restores the context that was current before. */
    public static final class Scope implements AutoCloseable {
        private final GenerationContext previous;
        private final GenerationContext context;
        private boolean closed;

        private Scope(GenerationContext previous, GenerationContext context) {
            this.previous = previous;
            this.context = context;
        }

        public GenerationContext context() {
            return context;
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            if (CURRENT.get() != context) throw new IllegalStateException("Generation contexts closed out of order");
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }

    public static Scope open(WorldGenLevel world, long seed, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        GenerationContext context = new GenerationContext(Objects.requireNonNull(world, "world"), seed,
                Objects.requireNonNull(dimension, "dimension"), chunkX, chunkZ);
        GenerationContext previous = CURRENT.get();
        CURRENT.set(context);
        return new Scope(previous, context);
    }

    /** The context of this thread, or null outside generation. */
    public static GenerationContext current() {
        return CURRENT.get();
    }

    public WorldGenLevel world() {
        return world;
    }

    public long seed() {
        return seed;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public int chunkX() {
        return chunkX;
    }

    public int chunkZ() {
        return chunkZ;
    }
}
