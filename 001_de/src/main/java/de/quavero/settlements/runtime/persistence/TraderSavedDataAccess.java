/*
 * Hands out trader saved data only through a checked path: it requires the server thread, accepts
 * only allowlisted trader types, confines the data file to the server's data folder, and then
 * delegates to a Gate shared per storage and per scoped id. The Gate probes the file on disk
 * without following symlinks, both before and after the native lookup, and creates new data only
 * when both probes prove the file absent and creation is allowed. It caches the first verified
 * instance and insists on seeing that same instance later. Any runtime failure inside a Gate
 * latches it, so every later call for that storage and id fails.
 */
package de.quavero.settlements.runtime.persistence;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.DimensionDataStorage;

public final class TraderSavedDataAccess {
    /**
     * Keys are held weakly, so a storage's gate map can be dropped once that storage is no longer
     * strongly reachable; the inner map is keyed by scoped id and is only touched inside the
     * synchronized gate method.
     */
    private static final Map<DimensionDataStorage, Map<String, Gate<?>>> GATES = new WeakHashMap<>();
    private TraderSavedDataAccess() { }

    /** On-server-thread capability passed to a guarded new-data factory. */
    public static final class NewDataPermit { private NewDataPermit() { } }

    /** Always rejects; trader data has no unguarded default factory. */
    public static <T> T rejectDefaultFactory() {
        // Declared generic so it can stand where a typed result is expected; it never returns.
        throw new IllegalStateException("TRADER_PERSISTENCE_RECOVERY_REQUIRED: unguarded factory");
    }

    /** Returns existing trader data or creates it through the guarded factory when its file is proven absent. */
    public static <T extends GuardedTraderSavedData> T getOrCreate(final MinecraftServer server, final Port211.SavedType<T> type,
                                                                   final Function<NewDataPermit, T> factory) {
        // With creation allowed, the result is either non-null or an exception, because proven
        // absence leads to the factory, whose result must be non-null.
        return access(server, type, factory, true);
    }

    /** Read-only state that may be absent without creating a replacement container. */
    public static <T extends GuardedTraderSavedData> T find(final MinecraftServer server, final Port211.SavedType<T> type) {
        // This factory is never applied: with createAllowed false the gate returns null before
        // reaching the factory, which happens only when both probes report ABSENT.
        return access(server, type, permit -> { throw new IllegalStateException("read-only access"); }, false);
    }

    private static <T extends GuardedTraderSavedData> T access(final MinecraftServer server,
                                                               final Port211.SavedType<T> type,
                                                               final Function<NewDataPermit, T> factory,
                                                               final boolean createAllowed) {
        Objects.requireNonNull(server, "server");
        // When server.m_18695_() is false, access is refused before any storage or file is
        // touched.
        if (!server.m_18695_()) throw new IllegalStateException("Trader SavedData access requires the owning server thread");
        final String id = scopedId(type);
        final DimensionDataStorage storage = SrvPort.storage(server);
        // Both paths are normalized so that ".." segments collapse before the containment check;
        // startsWith compares whole path components, so a root of /w/data does not contain
        // /w/data2/x.
        final Path root = Port211.dataPath(server).toAbsolutePath().normalize();
        final Path file = SrvPort.savedDataFile(root, type).normalize();
        if (!file.startsWith(root)) throw new IllegalArgumentException("Trader path escapes data folder");
        // The probe, the lookup and the commit are passed as suppliers so that the gate alone
        // decides their order.
        return TraderSavedDataAccess.<T>gate(storage, id).access(() -> probe(file), () -> type.getIfPresent(storage), factory,
                data -> SrvPort.set(storage, type, data), createAllowed);
    }

    static String scopedId(final Port211.SavedType<?> type) {
        final String raw = Objects.requireNonNull(type, "type").name();
        final int separator = raw.indexOf('/');
        // Only the first '/' becomes ':', for example "b7_settlements/trader_economy" becomes
        // "b7_settlements:trader_economy"; a name without '/' is kept as it is.
        final String scoped = separator < 0 ? raw : raw.substring(0, separator) + ":" + raw.substring(separator + 1);
        // Economy and missions are accepted by name alone, but the progression id is accepted only
        // for the exact TraderProgressionSavedData.TYPE instance, so another type carrying that
        // name is refused.
        if (!scoped.equals("b7_settlements:trader_economy") && !scoped.equals("b7_settlements:trader_missions")
                && !(scoped.equals("b7_settlements:trader_progression") && type == TraderProgressionSavedData.TYPE)) {
            throw new IllegalArgumentException("Not a scoped trader SavedData type: " + scoped);
        }
        return scoped;
    }

    private static synchronized <T extends GuardedTraderSavedData> Gate<T> gate(final DimensionDataStorage storage, final String id) {
        return (Gate<T>) GATES.computeIfAbsent(storage, ignored -> new HashMap<>()).computeIfAbsent(id, ignored -> new Gate<T>());
    }

    enum Presence { ABSENT, PRESENT, UNCERTAIN }

    /** Probes without following a path-component symlink and sorts inaccessible/non-regular entries into UNCERTAIN. */
    static Presence probe(final Path path) {
        final Path absolute = path.toAbsolutePath().normalize();
        // The walk starts at the filesystem root and reads each component with NOFOLLOW_LINKS, so
        // a symlink anywhere along the path is caught, not just at the last component.
        Path current = absolute.getRoot();
        if (current == null) return Presence.UNCERTAIN;
        try {
            if (!Files.readAttributes(current, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isDirectory()) return Presence.UNCERTAIN;
            for (int i = 0; i < absolute.getNameCount(); i++) {
                current = current.resolve(absolute.getName(i));
                final BasicFileAttributes attributes;
                try { attributes = Files.readAttributes(current, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS); }
                catch (final NoSuchFileException absent) { return Presence.ABSENT; }
                if (attributes.isSymbolicLink() || attributes.isOther()) return Presence.UNCERTAIN;
                // The final component must be a regular file; for example, a directory with the
                // file's name yields UNCERTAIN.
                if (i + 1 == absolute.getNameCount()) return attributes.isRegularFile() ? Presence.PRESENT : Presence.UNCERTAIN;
                if (!attributes.isDirectory()) return Presence.UNCERTAIN;
            }
            // Reached only when the path has no name components, that is, when it is just the
            // root.
            return Presence.UNCERTAIN;
        } catch (final IOException | SecurityException uncertain) { return Presence.UNCERTAIN; }
    }

    static final class Gate<T extends GuardedTraderSavedData> {
        /**
         * Once set, this stays set; no code here clears it.
         */
        private boolean recoveryRequired;
        private T verified;

        synchronized T access(final Supplier<Presence> probe, final Supplier<T> lookup, final Function<NewDataPermit, T> factory,
                              final Consumer<T> commit, final boolean createAllowed) {
            if (recoveryRequired) throw recovery("earlier access failed");
            try {
                // After the first success, the storage must keep returning the identical instance;
                // a replaced or reloaded object is treated as a recovery case.
                if (verified != null) {
                    final T current = lookup.get();
                    if (current != verified) throw recovery("verified cache entry was replaced");
                    current.requireUsable();
                    return current;
                }
                final Presence before = probe.get();
                if (before == Presence.UNCERTAIN) throw recovery("file status is uncertain");
                final T found = lookup.get();
                if (found != null) { found.requireUsable(); verified = found; return found; }
                // The second probe catches a file whose state changed during the lookup: for
                // example, before ABSENT and after PRESENT forces recovery instead of creation.
                final Presence after = probe.get();
                if (before != Presence.ABSENT || after != Presence.ABSENT) throw recovery("native lookup returned null without proven absence");
                // A read-only miss returns null without latching the gate.
                if (!createAllowed) return null;
                // NewDataPermit has a private constructor, so only this class can mint the permit
                // that the GUARDED_NEW constructor requires.
                final T created = Objects.requireNonNull(factory.apply(new NewDataPermit()), "new trader data");
                if (created.persistenceOrigin() != GuardedTraderSavedData.Origin.GUARDED_NEW) throw recovery("factory ignored guarded origin");
                // The new data is committed to storage before being cached, so the next lookup's
                // identity check matches it.
                commit.accept(created);
                verified = created;
                return created;
            } catch (final RuntimeException failure) {
                recoveryRequired = true;
                throw failure;
            }
        }

        private static IllegalStateException recovery(final String reason) {
            return new IllegalStateException("TRADER_PERSISTENCE_RECOVERY_REQUIRED: " + reason);
        }
    }
}
