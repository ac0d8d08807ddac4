/*
 * Keeps one process-wide registry, reached via get(), that maps servers, worlds and generator
 * scopes to PinnedWorldgenContext records by object identity. pinServerWorld pins an epoch once
 * per server and binds each of its worlds to that same record, pinNewWorld binds a world without a
 * server, and bindGeneratorScope aliases a scope to a world that must already be bound. Lookups
 * check the world map first and fall back to the owning server's pin for a ServerLevel. release
 * drops one world and its scopes, while beginServerSession and endServerSession wipe all four
 * maps; every public method synchronizes on the single instance.
 */
package de.quavero.settlements.runtime.worldgen.authority;

import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

/**
 * Pins worldgen contexts per server and world identity.
 * Generator scopes are aliases to a world's context, not owners of a second epoch.
 */
public final class PinnedWorldgenContexts {
    private static final PinnedWorldgenContexts INSTANCE = new PinnedWorldgenContexts();

    /**
     * All maps are IdentityHashMaps, so keys match only by reference: two distinct objects that
     * are equals() still get separate entries.
     */
    private final Map<Object, PinnedWorldgenContext> byWorld = new IdentityHashMap<>();
    private final Map<Object, PinnedWorldgenContext> byGeneratorScope = new IdentityHashMap<>();
    /**
     * Records which world bound each generator scope, so release can find the scopes to drop and a
     * scope cannot be claimed by a second world.
     */
    private final Map<Object, Object> generatorScopeOwners = new IdentityHashMap<>();
    /** Worlds of the same server share one immutable pin. */
    private final Map<Object, PinnedWorldgenContext> byServer = new IdentityHashMap<>();

    public static PinnedWorldgenContexts get() {
        return INSTANCE;
    }

    public synchronized PinnedWorldgenContext pinCurrent(ServerLevel serverWorld) {
        Objects.requireNonNull(serverWorld, "server level");
        // Only the epoch store's current candidate is used; with none present this throws instead
        // of pinning. The server key comes from serverWorld.m_7654_(), the same key resolve uses
        // for its fallback.
        DtcAnalysisEpoch epoch = DtcAnalysisEpochStore.get().state().candidate().orElseThrow(() ->
                new IllegalStateException("DTC_G1_LIVE_WORLDGEN_EPOCH_UNAVAILABLE"));
        return pinServerWorld(serverWorld.m_7654_(), serverWorld, epoch);
    }

    /** Pins {@code server} once, then aliases each of its worlds to that immutable epoch. */
    public synchronized PinnedWorldgenContext pinServerWorld(Object server,
                                                             Object worldIdentity,
                                                             DtcAnalysisEpoch epoch) {
        Objects.requireNonNull(server, "server identity");
        Objects.requireNonNull(worldIdentity, "world identity");
        Objects.requireNonNull(epoch, "initial server epoch");
        // The epoch argument is used only for a server's first pin; later calls for that server
        // reuse the stored context even if a different epoch is passed.
        PinnedWorldgenContext context = byServer.get(server);
        if (context == null) {
            context = PinnedWorldgenContext.pin(epoch);
            byServer.put(server, context);
        }
        return bindWorld(worldIdentity, context);
    }

    /** Pins the given epoch directly to a world identity, without a server. */
    public synchronized PinnedWorldgenContext pinNewWorld(Object edictsWorld,
                                                          DtcAnalysisEpoch epoch) {
        Objects.requireNonNull(edictsWorld, "world identity");
        // Each call pins afresh, so a repeated call for an already bound world succeeds only if
        // the new record equals the existing one.
        return bindWorld(edictsWorld, PinnedWorldgenContext.pin(epoch));
    }

    private PinnedWorldgenContext bindWorld(Object edictsWorld, PinnedWorldgenContext context) {
        // An existing binding wins: an equal record, compared component by component, returns the
        // stored one, while a differing one throws and leaves the first binding in place.
        PinnedWorldgenContext existing = byWorld.get(edictsWorld);
        if (existing == null) {
            byWorld.put(edictsWorld, context);
            return context;
        }
        if (!existing.equals(context)) {
            throw new IllegalStateException("worldgen context is already pinned to another epoch");
        }
        return existing;
    }

    public synchronized Optional<PinnedWorldgenContext> context(Object edictsWorld) {
        return Optional.ofNullable(resolve(Objects.requireNonNull(edictsWorld, "world identity")));
    }

    public synchronized PinnedWorldgenContext require(Object edictsWorld) {
        PinnedWorldgenContext context = resolve(Objects.requireNonNull(edictsWorld, "world identity"));
        if (context == null) {
            throw new IllegalStateException("DTC_G1_PINNED_WORLDGEN_CONTEXT_UNAVAILABLE");
        }
        return context;
    }

    private PinnedWorldgenContext resolve(Object edictsWorld) {
        PinnedWorldgenContext exact = byWorld.get(edictsWorld);
        if (exact != null) {
            return exact;
        }
        // A ServerLevel never bound directly still resolves to its server's pin, so any world of a
        // pinned server sees the shared context.
        return edictsWorld instanceof ServerLevel serverWorld ? byServer.get(serverWorld.m_7654_()) : null;
    }

    /** Aliases a generator scope to the world's already-pinned context. */
    public synchronized void bindGeneratorScope(Object edictsWorld, Object generatorScope) {
        // require throws when the world has no context, so a scope can only be aliased after its
        // world is pinned.
        PinnedWorldgenContext worldContext = require(edictsWorld);
        Object validScope = Objects.requireNonNull(generatorScope, "generator scope");
        PinnedWorldgenContext scopeContext = byGeneratorScope.putIfAbsent(validScope, worldContext);
        // Compares by reference, so an equal but distinct context record is still rejected.
        if (scopeContext != null && scopeContext != worldContext) {
            throw new IllegalStateException("generator scope is already pinned to another worldgen epoch");
        }
        // A scope already bound to the same context but owned by another world identity is still
        // rejected, e.g. two levels of one server sharing a pin.
        Object owner = generatorScopeOwners.putIfAbsent(validScope, edictsWorld);
        if (owner != null && owner != edictsWorld) {
            throw new IllegalStateException("generator scope is already owned by another server level");
        }
    }

    public synchronized PinnedWorldgenContext requireGeneratorScope(Object generatorScope) {
        // Scopes resolve only through their explicit alias, with no fallback to a world or server.
        PinnedWorldgenContext context = byGeneratorScope.get(Objects.requireNonNull(generatorScope, "generator scope"));
        if (context == null) {
            throw new IllegalStateException("DTC_G1_PINNED_GENERATOR_SCOPE_UNAVAILABLE");
        }
        return context;
    }

    /** Releases only the chosen level's authority and generator aliases. */
    public synchronized void release(Object edictsWorld) {
        Object world = Objects.requireNonNull(edictsWorld, "world identity");
        // byServer is left untouched, so a released ServerLevel still resolves through its
        // server's pin until the session is cleared.
        byWorld.remove(world);
        // Removes every scope this world owns from both scope maps in one pass over the owner map.
        generatorScopeOwners.entrySet().removeIf(entry -> {
            if (entry.getValue() != world) {
                return false;
            }
            byGeneratorScope.remove(entry.getKey());
            return true;
        });
    }

    /** Clears all pinned contexts left from a prior server session. */
    public synchronized void beginServerSession() {
        clear();
    }

    /** Clears all pinned contexts when the server session ends. */
    public synchronized void endServerSession() {
        clear();
    }

    private void clear() {
        // Dropping server pins as well means the next pinServerWorld pins whatever epoch it is
        // given.
        byServer.clear();
        generatorScopeOwners.clear();
        byGeneratorScope.clear();
        byWorld.clear();
    }
}
