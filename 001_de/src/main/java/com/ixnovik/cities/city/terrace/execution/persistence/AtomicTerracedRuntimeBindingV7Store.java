/*
 * Persists a terraced city's plan and native call directory as one validated binary file and
 * reopens it for live chunk reads. Publishing checks plan and calls against each other in
 * Content.of, encodes them, and replaces the file by an atomic move. Opening reads the file,
 * decodes it and repeats the same checks and root comparisons. Live use needs a fixed order: open
 * a durable owner, open a LiveContext for the server and its current reload epoch, issue a
 * capability after the identity checks, then activate it once into a RuntimeSession. Two kinds of
 * shared state gate every step: the static map of open contexts per server, and each owner's set
 * of issued capabilities. Closing either the owner or the context makes later session reads fail.
 */
package com.ixnovik.cities.city.terrace.execution.persistence;

import com.ixnovik.cities.city.materialization.SemanticPaletteMigrationLiveCertification;
import com.ixnovik.cities.city.terrace.execution.TerraceRoots;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePayloadPlan;
import com.ixnovik.cities.city.terrace.execution.TerracedNativeTilePlan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

/**
 * Durable V7 runtime binding of one terraced city: the world key, the V5 execution plan and the
 * V6 native part-call directory, written as one file that replaces its predecessor atomically. A
 * server opens the binding once ({@link OpenedBinding}), opens a {@link LiveContext} for its own
 * lifetime and reload epoch, and turns a once-issued {@link EphemeralSessionCapability} into a
 * {@link RuntimeSession} that answers chunk reads until the context or owner closes.
 */
public final class AtomicTerracedRuntimeBindingV7Store {
    /**
     * Written right after the magic and also used to seed Binding.canonicalRootSha256, so changing
     * it rejects old files in decode and changes every binding root.
     */
    public static final String SCHEMA = "dtc-cities:terraced-runtime-binding:v7";
    /** File magic "DTV7". */
    private static final int MAGIC = 0x44545637;
    /** Upper bound of a binding file. */
    public static final int MAX_FILE_BYTES = 64 * 1024 * 1024;
    /**
     * The temporary file uses the same stem plus this suffix and ".tmp", so both sit in one
     * directory.
     */
    private static final String SUFFIX = ".v7bin";

    /**
     * Holds every binding file, one per world key.
     */
    private final Path directory;

    /** A store over one directory, normally {@code <world>/data/b7_cities/terraced}. */
    public AtomicTerracedRuntimeBindingV7Store(Path directory) {
        this.directory = Objects.requireNonNull(directory, "terraced binding directory");
    }

    public Path directory() {
        return directory;
    }

    public Path fileFor(AtomicTerracedCityExecutionPlanV5Storage.WorldKey key) {
        // The name depends only on the key's hashed stem, so a key always maps to the same file
        // and republishing replaces it.
        return directory.resolve(key.fileStem() + SUFFIX);
    }

    /**
     * Writes the binding of a compiled city: plan and calls must belong together (every native V5
     * chunk has its call stack and no other chunk has one). The file is written beside its target,
     * forced to disk and moved over it in one step.
     */
    public Binding publish(AtomicTerracedCityExecutionPlanV5Storage.WorldKey key, TerracedCityExecutionPlanV5 plan,
            TerracedNativePartCallPlanV2 calls) throws IOException {
        Objects.requireNonNull(key, "terraced world key");
        // Validation comes first, so a plan and call directory that do not belong together fail
        // before anything touches the disk.
        Content content = Content.of(key, plan, calls);
        // The whole file is built in memory, so an encoding failure, such as a string too long for
        // writeUTF, leaves the directory unchanged.
        byte[] bytes = encode(content);
        Files.createDirectories(directory);
        Path target = fileFor(key);
        // The temporary file is kept in the target's directory so the move below stays within one
        // file system.
        Path temporary = directory.resolve(key.fileStem() + SUFFIX + ".tmp");
        try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(bytes);
            // FileChannel.write may write fewer bytes than remain, so it loops until the buffer is
            // drained.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            // Flushing content and metadata before the rename puts the new bytes on disk before
            // they become visible under the target name.
            channel.force(true);
        }
        try {
            // With ATOMIC_MOVE and REPLACE_EXISTING, a reader sees either the previous complete
            // file or the new one, not a partly written file.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            // Without an atomic replace the method refuses rather than copying. It removes its
            // temporary file and leaves the previous binding in place.
            Files.deleteIfExists(temporary);
            throw new IOException("Terraced V7 binding needs an atomic replace in " + directory, unsupported);
        }
        // This is the binding computed from the in-memory content, the same one decode recomputes
        // from the file.
        return content.binding();
    }

    /** Opens the persisted binding of a key, if one was published; a damaged file fails. */
    public Optional<OpenedBinding> open(AtomicTerracedCityExecutionPlanV5Storage.WorldKey key) throws IOException {
        Optional<Content> content = read(Objects.requireNonNull(key, "terraced world key"));
        // A missing file gives an empty result; a damaged or foreign file throws an IOException
        // from read.
        return content.map(OpenedBinding::new);
    }

    /**
     * Opens a persisted binding whose palette migration was reviewed: the certification must project
     * exactly this persisted key and durable root.
     */
    public Optional<ReviewedPaletteOpenedBinding> openReviewed(
            AtomicTerracedCityExecutionPlanV5Storage.WorldKey persistedKey,
            SemanticPaletteMigrationLiveCertification certification,
            String migrationReservationRootSha256) throws IOException {
        Objects.requireNonNull(certification, "reviewed palette certification");
        TerraceRoots.requireRoot(migrationReservationRootSha256, "migration reservation root");
        Optional<Content> content = read(Objects.requireNonNull(persistedKey, "persisted world key"));
        // Absence is checked before the certification, so a missing file gives an empty result
        // even for a certification of another key.
        if (content.isEmpty()) {
            return Optional.empty();
        }
        // Only the persisted key is compared here. The current key, the certification root and the
        // reservation root are compared when a capability is issued.
        require(persistedKey.equals(certification.persistedWorldKey()),
                "Reviewed palette certification belongs to another persisted world key");
        return Optional.of(new ReviewedPaletteOpenedBinding(content.get(), certification,
                migrationReservationRootSha256));
    }

    private Optional<Content> read(AtomicTerracedCityExecutionPlanV5Storage.WorldKey key) throws IOException {
        Path file = fileFor(key);
        // A missing path or a directory counts as never published.
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        long size = Files.size(file);
        // An empty file or one above MAX_FILE_BYTES is rejected before readAllBytes loads it into
        // memory.
        if (size <= 0 || size > MAX_FILE_BYTES) {
            throw new IOException("Terraced V7 binding file size is outside its budget: " + file);
        }
        Content content = decode(Files.readAllBytes(file));
        // The file also records its key, so content whose key differs from the requested one fails
        // even when it sits under the requested key's file name.
        if (!content.binding().worldKey().equals(key)) {
            throw new IOException("Terraced V7 binding file belongs to another world key: " + file);
        }
        return Optional.of(content);
    }

    // ------------------------------------------------------------------ records

    /** The roots a live session must reproduce from the current compilation. */
    public record ExactRuntimeRoots(
            String v5ExecutionPlanRootSha256,
            String nativePayloadPlanRootSha256,
            String v6CallPlanRootSha256) {
        /**
         * Each root must pass TerraceRoots.requireRoot, so a malformed root fails at construction
         * instead of in a later comparison.
         */
        public ExactRuntimeRoots {
            TerraceRoots.requireRoot(v5ExecutionPlanRootSha256, "V5 plan root");
            TerraceRoots.requireRoot(nativePayloadPlanRootSha256, "native payload root");
            TerraceRoots.requireRoot(v6CallPlanRootSha256, "V6 call plan root");
        }

        /**
         * The payload root comes from the call plan, not from the V5 plan.
         */
        public static ExactRuntimeRoots of(TerracedCityExecutionPlanV5 plan, TerracedNativePartCallPlanV2 calls) {
            return new ExactRuntimeRoots(plan.canonicalRootSha256(), calls.payloadPlanRootSha256(),
                    calls.canonicalRootSha256());
        }

        /**
         * Compares the three roots only. The world key and the durable root are compared
         * separately by the capability issuers.
         */
        boolean matches(Binding binding) {
            return v5ExecutionPlanRootSha256.equals(binding.v5ExecutionPlanRootSha256())
                    && nativePayloadPlanRootSha256.equals(binding.nativePayloadPlanRootSha256())
                    && v6CallPlanRootSha256.equals(binding.v6CallPlanRootSha256());
        }
    }

    /** The durable binding record: key, roots and counts; its canonical root covers all of them. */
    public record Binding(
            AtomicTerracedCityExecutionPlanV5Storage.WorldKey worldKey,
            String v5ExecutionPlanRootSha256,
            String nativePayloadPlanRootSha256,
            String v6CallPlanRootSha256,
            int v5ChunkCount,
            int v6ChunkCount,
            int v6CallCount) {
        /**
         * These checks also run for every decoded file, because decode builds its Binding through
         * Content.of.
         */
        public Binding {
            Objects.requireNonNull(worldKey, "terraced world key");
            TerraceRoots.requireRoot(v5ExecutionPlanRootSha256, "V5 plan root");
            TerraceRoots.requireRoot(nativePayloadPlanRootSha256, "native payload root");
            TerraceRoots.requireRoot(v6CallPlanRootSha256, "V6 call plan root");
            // There must be at least one V5 chunk, no more call chunks than V5 chunks, and at
            // least one call per call chunk on average. For example, 10, 4 and 6 passes, while 10,
            // 4 and 3 fails.
            if (v5ChunkCount <= 0 || v6ChunkCount < 0 || v6ChunkCount > v5ChunkCount || v6CallCount < v6ChunkCount) {
                throw new IllegalArgumentException("Terraced V7 binding counts are inconsistent");
            }
        }

        /**
         * The key-derived accessors delegate to worldKey, so a projected binding reports the
         * current world's values.
         */
        public String cityId() {
            return worldKey.cityId();
        }

        public long worldSeed() {
            return worldKey.worldSeed();
        }

        public String dimensionId() {
            return worldKey.dimensionId();
        }

        public int minimumY() {
            return worldKey.minimumY();
        }

        public int maximumYExclusive() {
            return worldKey.maximumYExclusive();
        }

        public String canonicalRootSha256() {
            // The key enters through its stem, which already hashes every key field. A change in
            // the key, any root or any count therefore changes this root, and decode compares it
            // with the stored one.
            return TerraceRoots.of(SCHEMA).text(worldKey.fileStem()).text(v5ExecutionPlanRootSha256)
                    .text(nativePayloadPlanRootSha256).text(v6CallPlanRootSha256).number(v5ChunkCount)
                    .number(v6ChunkCount).number(v6CallCount).finish();
        }
    }

    /** Identity of an exact (unmigrated) live session. */
    public record LiveSessionIdentity(
            AtomicTerracedCityExecutionPlanV5Storage.WorldKey worldKey,
            ExactRuntimeRoots exactRuntimeRoots,
            String durableRootSha256) {
        /**
         * Only the shape is checked here; issueAfterExactLiveValidation matches each field against
         * the opened binding.
         */
        public LiveSessionIdentity {
            Objects.requireNonNull(worldKey, "live world key");
            Objects.requireNonNull(exactRuntimeRoots, "exact runtime roots");
            TerraceRoots.requireRoot(durableRootSha256, "durable binding root");
        }
    }

    /** Identity of a live session over a binding whose palette migration was reviewed. */
    public record ReviewedPaletteLiveSessionIdentity(
            AtomicTerracedCityExecutionPlanV5Storage.WorldKey currentWorldKey,
            AtomicTerracedCityExecutionPlanV5Storage.WorldKey persistedWorldKey,
            ExactRuntimeRoots exactRuntimeRoots,
            String durableRootSha256,
            String certificationRootSha256,
            String migrationReservationRootSha256) {
        /**
         * Only the shape is checked here; issueAfterReviewedPaletteMigration compares each field
         * with the owner, the certification and the persisted binding.
         */
        public ReviewedPaletteLiveSessionIdentity {
            Objects.requireNonNull(currentWorldKey, "current world key");
            Objects.requireNonNull(persistedWorldKey, "persisted world key");
            Objects.requireNonNull(exactRuntimeRoots, "exact runtime roots");
            TerraceRoots.requireRoot(durableRootSha256, "durable binding root");
            Objects.requireNonNull(certificationRootSha256, "certification root");
            TerraceRoots.requireRoot(migrationReservationRootSha256, "migration reservation root");
        }
    }

    // ------------------------------------------------------------------ live objects

    /** Plan, calls and binding read from one file and checked against each other. */
    private record Content(Binding binding, TerracedCityExecutionPlanV5 plan, TerracedNativePartCallPlanV2 calls) {
        /**
         * Both publish and decode build content here, so a file is accepted on read only if it
         * passes the same checks as at publishing.
         */
        static Content of(AtomicTerracedCityExecutionPlanV5Storage.WorldKey key, TerracedCityExecutionPlanV5 plan,
                TerracedNativePartCallPlanV2 calls) {
            Objects.requireNonNull(plan, "V5 execution plan");
            Objects.requireNonNull(calls, "V6 native call plan");
            // The plan's city must be the key's city, and its world identity root must be the
            // key's pin root.
            require(plan.identity().cityId().equals(key.cityId())
                            && plan.identity().worldIdentityRootSha256().equals(key.worldPinRootSha256()),
                    "V5 plan belongs to another city or world pin");
            int nativeChunks = 0;
            // Each V5 chunk looks up the call stack at its own position; a chunk with no native
            // tile actions is supplemental and must have no stack.
            for (TerracedCityExecutionPlanV5.ChunkExecution chunk : plan.chunks()) {
                Optional<TerracedNativePartCallPlanV2.ChunkCalls> stack =
                        calls.chunk(chunk.position().x(), chunk.position().z());
                if (chunk.nativeTileActions().isEmpty()) {
                    require(stack.isEmpty(), "Supplemental V5 chunk has native calls: " + chunk.position());
                    continue;
                }
                nativeChunks++;
                // Only the first tile is compared with the calls; decode accepts at most one tile
                // per chunk.
                TerracedCityExecutionPlan.NativeTileAction tile = chunk.nativeTileActions().get(0);
                List<TerracedNativePartCallPlanV2.PartCallDescriptor> floors = stack
                        .orElseThrow(() -> new IllegalArgumentException("Native V5 chunk lacks its calls: "
                                + chunk.position()))
                        .calls();
                // Every floor must repeat the tile's pad, native building and multibuilding, and
                // its rotation must equal the tile's transform. One mismatching floor rejects the
                // whole content.
                for (TerracedNativePartCallPlanV2.PartCallDescriptor call : floors) {
                    require(call.padId().equals(tile.padId())
                                    && call.nativeBuildingId().equals(tile.nativeBuildingId())
                                    && call.multibuildingId().equals(tile.multibuildingId())
                                    && call.rotation() == tile.transform(),
                            "Native calls differ from their V5 tile at " + chunk.position());
                }
            }
            // Each native chunk has exactly one stack at its own position. A directory larger than
            // nativeChunks therefore holds stacks elsewhere: for example, 3 native chunks with 4
            // stacks fails.
            require(nativeChunks == calls.chunks().size(), "V6 call directory holds chunks outside the V5 plan");
            // The V5 count includes supplemental chunks, while the V6 count covers only native
            // ones, which keeps the Binding count rule satisfied.
            Binding binding = new Binding(key, plan.canonicalRootSha256(), calls.payloadPlanRootSha256(),
                    calls.canonicalRootSha256(), plan.chunks().size(), calls.chunks().size(), calls.callCount());
            return new Content(binding, plan, calls);
        }
    }

    /** Common part of the two durable owners. */
    private abstract static class DurableOwner implements AutoCloseable {
        /**
         * Shared with every session of this owner, and sessions read plan and calls through it
         * rather than through copies.
         */
        final Content content;
        /**
         * Volatile, so isClosed and RuntimeSession.requireLive see a close made on another thread
         * without taking the lock.
         */
        private volatile boolean closed;
        /**
         * Keyed by identity: a capability can be redeemed only as the exact object issued, and it
         * leaves the map when activated or when the owner closes.
         */
        private final Map<EphemeralSessionCapability, Boolean> issued = new IdentityHashMap<>();

        DurableOwner(Content content) {
            this.content = content;
        }

        public Binding binding() {
            return content.binding();
        }

        public boolean isClosed() {
            return closed;
        }

        /** The binding a runtime session of this owner answers with; the persisted one by default. */
        Binding sessionBinding() {
            // The reviewed owner overrides this to project the binding onto the certified current
            // world key.
            return content.binding();
        }

        /**
         * Closing does not reach sessions directly; they notice through isClosed on their next
         * read.
         */
        @Override
        public synchronized void close() {
            // Clearing the map voids every capability issued but not yet activated.
            closed = true;
            issued.clear();
        }

        /**
         * Called from issue; a closed owner refuses new capabilities.
         */
        synchronized void remember(EphemeralSessionCapability capability) {
            require(!closed, "Terraced durable owner was closed");
            issued.put(capability, Boolean.TRUE);
        }

        /** Consumes a capability issued for this owner and context, exactly once. */
        synchronized RuntimeSession activateOwned(EphemeralSessionCapability capability, LiveContext context) {
            // Synchronized with close and remember, so a capability cannot be consumed while the
            // owner is being closed.
            Objects.requireNonNull(capability, "session capability");
            Objects.requireNonNull(context, "live context");
            require(!closed, "Terraced durable owner was closed");
            // The remove both tests and consumes, so a second activation of the same capability
            // fails. The owner and the context are compared by reference.
            require(issued.remove(capability) != null && capability.owner == this && capability.context == context,
                    "Session capability was not issued for this owner and context or was already used");
            // Liveness is checked again because the context may have closed, or the server's epoch
            // changed, since the capability was issued.
            require(context.isLiveFor(capability.worldKey, capability.server, capability.reloadEpoch),
                    "Session capability outlived its live context");
            // The session gets the owner's session binding, persisted or projected, together with
            // the tickets fixed at issue time.
            return new RuntimeSession(this, sessionBinding(), context, capability.nativeModeTicket,
                    capability.parityTicket);
        }
    }

    /** The owner of one exact persisted binding. */
    public static final class OpenedBinding extends DurableOwner {
        private OpenedBinding(Content content) {
            super(content);
        }

        public TerracedCityExecutionPlanV5 plan() {
            // After close the plan is refused even though the owner still holds it.
            require(!isClosed(), "Terraced durable owner was closed");
            return content.plan();
        }

        public TerracedNativePartCallPlanV2 calls() {
            require(!isClosed(), "Terraced durable owner was closed");
            return content.calls();
        }

        /**
         * Only capabilities issued through issueAfterExactLiveValidation can name this owner.
         */
        public RuntimeSession activate(EphemeralSessionCapability capability, LiveContext context) {
            return activateOwned(capability, context);
        }
    }

    /** The owner of a persisted binding whose palette migration was reviewed and certified. */
    public static final class ReviewedPaletteOpenedBinding extends DurableOwner {
        private final SemanticPaletteMigrationLiveCertification certification;
        private final String migrationReservationRootSha256;

        private ReviewedPaletteOpenedBinding(Content content, SemanticPaletteMigrationLiveCertification certification,
                String migrationReservationRootSha256) {
            super(content);
            this.certification = certification;
            this.migrationReservationRootSha256 = migrationReservationRootSha256;
        }

        public SemanticPaletteMigrationLiveCertification certification() {
            return certification;
        }

        public String migrationReservationRootSha256() {
            return migrationReservationRootSha256;
        }

        /**
         * Only capabilities issued through issueAfterReviewedPaletteMigration can name this owner.
         */
        public RuntimeSession activate(EphemeralSessionCapability capability, LiveContext context) {
            return activateOwned(capability, context);
        }

        /**
         * Sessions of a reviewed owner run in the current world: the persisted binding projected
         * onto the certified current world key, with the same roots and counts.
         */
        @Override
        Binding sessionBinding() {
            // Only the world key changes; roots and counts are kept. Because the stem feeds the
            // canonical root, the projected root differs from the persisted one.
            Binding persisted = content.binding();
            return new Binding(certification.currentWorldKey(), persisted.v5ExecutionPlanRootSha256(),
                    persisted.nativePayloadPlanRootSha256(), persisted.v6CallPlanRootSha256(),
                    persisted.v5ChunkCount(), persisted.v6ChunkCount(), persisted.v6CallCount());
        }
    }

    /**
     * The lifetime of one server and reload epoch for one world key. At most one context per
     * server is open; closing it revokes every session opened on it.
     */
    public static final class LiveContext implements AutoCloseable {
        /**
         * One map for the whole process, keyed by server identity and guarded by synchronizing on
         * the map itself.
         */
        private static final Map<MinecraftServer, LiveContext> OPEN = new IdentityHashMap<>();

        private final AtomicTerracedCityExecutionPlanV5Storage.WorldKey worldKey;
        private final MinecraftServer server;
        /**
         * Compared by reference with the server's m_177941_() value, never by equals.
         */
        private final Object reloadEpoch;
        private volatile boolean closed;

        private LiveContext(AtomicTerracedCityExecutionPlanV5Storage.WorldKey worldKey, MinecraftServer server,
                Object reloadEpoch) {
            this.worldKey = worldKey;
            this.server = server;
            this.reloadEpoch = reloadEpoch;
        }

        public static LiveContext open(AtomicTerracedCityExecutionPlanV5Storage.WorldKey worldKey,
                MinecraftServer server, Object reloadEpoch) {
            Objects.requireNonNull(worldKey, "live world key");
            Objects.requireNonNull(server, "live server");
            Objects.requireNonNull(reloadEpoch, "live reload epoch");
            // The epoch must be the same object the server returns now; an equal but distinct
            // object fails.
            require(server.m_177941_() == reloadEpoch, "Live context epoch is not the server's current epoch");
            synchronized (OPEN) {
                // A second open for the same server fails until the first context closes, even for
                // a different world key.
                require(!OPEN.containsKey(server), "A terraced live context is already open for this server");
                LiveContext context = new LiveContext(worldKey, server, reloadEpoch);
                OPEN.put(server, context);
                return context;
            }
        }

        /** True while open, for this key, this server instance and its still current epoch instance. */
        public boolean isLiveFor(AtomicTerracedCityExecutionPlanV5Storage.WorldKey key, MinecraftServer actualServer,
                Object epoch) {
            // The last term reads the server's epoch again, so a reload that replaces it makes
            // this context dead without an explicit close.
            return !closed
                    && worldKey.equals(key)
                    && server == actualServer
                    && reloadEpoch == epoch
                    && actualServer.m_177941_() == epoch;
        }

        public AtomicTerracedCityExecutionPlanV5Storage.WorldKey worldKey() {
            return worldKey;
        }

        @Override
        public void close() {
            // The flag is set before removal, and sessions read it directly. remove(server, this)
            // drops the entry only while it still maps to this context, so a repeated close does
            // nothing.
            closed = true;
            synchronized (OPEN) {
                OPEN.remove(server, this);
            }
        }
    }

    /**
     * A one-use permission to activate a runtime session, issued only after the live identity was
     * checked against the durable owner and context.
     */
    public static final class EphemeralSessionCapability {
        /**
         * Captured at issue; activateOwned compares owner and context by reference and passes the
         * key, server and epoch back to isLiveFor.
         */
        private final DurableOwner owner;
        private final LiveContext context;
        private final AtomicTerracedCityExecutionPlanV5Storage.WorldKey worldKey;
        private final MinecraftServer server;
        private final Object reloadEpoch;
        private final int nativeModeTicket;
        private final int parityTicket;

        private EphemeralSessionCapability(DurableOwner owner, LiveContext context,
                AtomicTerracedCityExecutionPlanV5Storage.WorldKey worldKey, MinecraftServer server,
                Object reloadEpoch, int nativeModeTicket, int parityTicket) {
            this.owner = owner;
            this.context = context;
            this.worldKey = worldKey;
            this.server = server;
            this.reloadEpoch = reloadEpoch;
            this.nativeModeTicket = nativeModeTicket;
            this.parityTicket = parityTicket;
        }

        /**
         * An exact identity must name the persisted key, the binding's canonical root and the same
         * three runtime roots; the capability is then bound to the persisted key.
         */
        public static EphemeralSessionCapability issueAfterExactLiveValidation(OpenedBinding opened,
                LiveContext context, MinecraftServer server, Object reloadEpoch, LiveSessionIdentity identity,
                int nativeModeTicket, int parityTicket) {
            Objects.requireNonNull(opened, "exact durable owner");
            Objects.requireNonNull(identity, "exact live identity");
            Binding binding = opened.binding();
            require(!opened.isClosed(), "Exact durable owner was closed");
            require(identity.worldKey().equals(binding.worldKey())
                            && identity.durableRootSha256().equals(binding.canonicalRootSha256())
                            && identity.exactRuntimeRoots().matches(binding),
                    "Exact live identity differs from its durable binding");
            return issue(opened, context, identity.worldKey(), server, reloadEpoch, nativeModeTicket, parityTicket);
        }

        /**
         * The capability is bound to the certification's current key, so the context must be open
         * for the current world key, not the persisted one.
         */
        public static EphemeralSessionCapability issueAfterReviewedPaletteMigration(
                ReviewedPaletteOpenedBinding opened, LiveContext context, MinecraftServer server, Object reloadEpoch,
                ReviewedPaletteLiveSessionIdentity identity, int nativeModeTicket, int parityTicket) {
            Objects.requireNonNull(opened, "reviewed durable owner");
            Objects.requireNonNull(identity, "reviewed live identity");
            Binding binding = opened.binding();
            SemanticPaletteMigrationLiveCertification certification = opened.certification();
            require(!opened.isClosed(), "Reviewed durable owner was closed");
            // All seven comparisons must hold, and the durable root is the persisted binding's
            // root, not the projected one.
            require(identity.persistedWorldKey().equals(binding.worldKey())
                            && identity.currentWorldKey().equals(certification.currentWorldKey())
                            && identity.persistedWorldKey().equals(certification.persistedWorldKey())
                            && identity.durableRootSha256().equals(binding.canonicalRootSha256())
                            && identity.certificationRootSha256().equals(certification.canonicalRootSha256())
                            && identity.migrationReservationRootSha256().equals(opened.migrationReservationRootSha256())
                            && identity.exactRuntimeRoots().matches(binding),
                    "Reviewed live identity differs from its durable binding or certification");
            return issue(opened, context, identity.currentWorldKey(), server, reloadEpoch, nativeModeTicket,
                    parityTicket);
        }

        /**
         * Shared tail of both issuers: it checks the context, range-checks the tickets and
         * registers the capability with its owner.
         */
        private static EphemeralSessionCapability issue(DurableOwner owner, LiveContext context,
                AtomicTerracedCityExecutionPlanV5Storage.WorldKey key, MinecraftServer server, Object reloadEpoch,
                int nativeModeTicket, int parityTicket) {
            Objects.requireNonNull(context, "live context");
            // A null context is rejected above, and then it must be open for this key, server
            // instance and current epoch.
            require(context.isLiveFor(key, server, reloadEpoch), "Live context is revoked or belongs elsewhere");
            // Tickets are only range-checked here and are carried into the session unchanged.
            require(nativeModeTicket >= 0 && parityTicket >= 0, "Session tickets are negative");
            EphemeralSessionCapability capability = new EphemeralSessionCapability(owner, context, key, server,
                    reloadEpoch, nativeModeTicket, parityTicket);
            // remember refuses once the owner is closed, so no capability is returned for a closed
            // owner.
            owner.remember(capability);
            return capability;
        }
    }

    /** Chunk reads of one activated binding, valid while its owner and context stay open. */
    public static final class RuntimeSession {
        /**
         * Holds the owner rather than its content, so every read can check the owner's closed
         * flag.
         */
        private final DurableOwner owner;
        private final Binding binding;
        private final LiveContext context;
        private final int nativeModeTicket;
        private final int parityTicket;

        private RuntimeSession(DurableOwner owner, Binding binding, LiveContext context, int nativeModeTicket,
                int parityTicket) {
            this.owner = owner;
            this.binding = binding;
            this.context = context;
            this.nativeModeTicket = nativeModeTicket;
            this.parityTicket = parityTicket;
        }

        private void requireLive(LiveContext liveContext) {
            // The context must be the same instance the session was activated with; the context's
            // closed field is read directly.
            require(liveContext == context && !context.closed && !owner.isClosed(),
                    "Terraced runtime session was revoked or is used with another context");
        }

        /** The binding in the live world: the persisted one, or its reviewed projection. */
        public Binding binding(LiveContext liveContext) {
            // For a reviewed owner this is the projection onto the current world key.
            requireLive(liveContext);
            return binding;
        }

        /** The persisted V5 chunk at a position; a position outside the plan fails. */
        public TerracedCityExecutionPlanV5.ChunkExecution requireV5Chunk(LiveContext liveContext, int chunkX,
                int chunkZ) {
            requireLive(liveContext);
            // Positions come from the persisted plan for both owner kinds; only binding(...) is
            // projected.
            return owner.content.plan().chunk(chunkX, chunkZ).orElseThrow(() -> new IllegalStateException(
                    "Terraced V5 plan has no chunk " + chunkX + "," + chunkZ));
        }

        /** The persisted native call stack at a position; empty for supplemental-only chunks. */
        public Optional<TerracedNativePartCallPlanV2.ChunkCalls> readChunk(LiveContext liveContext, int chunkX,
                int chunkZ) {
            requireLive(liveContext);
            // Empty for supplemental chunks and also for positions outside the plan;
            // requireV5Chunk tells the two cases apart.
            return owner.content.calls().chunk(chunkX, chunkZ);
        }

        public int nativeModeTicket() {
            return nativeModeTicket;
        }

        public int parityTicket() {
            return parityTicket;
        }
    }

    // ------------------------------------------------------------------ file format

    private static byte[] encode(Content content) throws IOException {
        // The layout is the magic, the schema, the key fields, the world identity root, the V5
        // chunks, the payload root, the call stacks, the call root and the binding root. decode
        // reads the same order field by field.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            Binding binding = content.binding();
            AtomicTerracedCityExecutionPlanV5Storage.WorldKey key = binding.worldKey();
            out.writeInt(MAGIC);
            // writeUTF fails with UTFDataFormatException for strings longer than 65535 encoded
            // bytes; that propagates as IOException from publish.
            out.writeUTF(SCHEMA);
            out.writeUTF(key.worldPinRootSha256());
            out.writeLong(key.worldSeed());
            out.writeUTF(key.dimensionId());
            out.writeInt(key.minimumY());
            out.writeInt(key.maximumYExclusive());
            out.writeUTF(key.cityId());
            TerracedCityExecutionPlanV5 plan = content.plan();
            out.writeUTF(plan.identity().worldIdentityRootSha256());
            out.writeInt(plan.chunks().size());
            for (TerracedCityExecutionPlanV5.ChunkExecution chunk : plan.chunks()) {
                out.writeInt(chunk.position().x());
                out.writeInt(chunk.position().z());
                // A count of zero marks a supplemental chunk; decode accepts only zero or one
                // tile.
                out.writeInt(chunk.nativeTileActions().size());
                for (TerracedCityExecutionPlan.NativeTileAction tile : chunk.nativeTileActions()) {
                    out.writeUTF(tile.padId());
                    out.writeUTF(tile.nativeBuildingId());
                    out.writeUTF(tile.multibuildingId());
                    out.writeInt(tile.sourceTileX());
                    out.writeInt(tile.sourceTileZ());
                    // Enum constants are stored by name, so renaming a Rotation constant makes
                    // valueOf fail in decode, and the file is reported as damaged.
                    out.writeUTF(tile.transform().name());
                    out.writeInt(tile.nativeBaseY());
                    out.writeInt(tile.nativePartOffsetDeltaY());
                }
                out.writeInt(chunk.recipes().size());
                for (TerracedCityExecutionPlanV5.Recipe recipe : chunk.recipes()) {
                    out.writeUTF(recipe.recipeId());
                    out.writeLong(recipe.cells());
                }
                // Each chunk's own root is stored and handed back to ChunkExecution on decode.
                out.writeUTF(chunk.canonicalRootSha256());
            }
            TerracedNativePartCallPlanV2 calls = content.calls();
            out.writeUTF(calls.payloadPlanRootSha256());
            out.writeInt(calls.chunks().size());
            // The call stacks are written in the map's iteration order, and decode rebuilds the
            // map through TerracedNativePartCallPlanV2.of.
            for (TerracedNativePartCallPlanV2.ChunkCalls chunk : calls.chunks().values()) {
                out.writeInt(chunk.position().x());
                out.writeInt(chunk.position().z());
                out.writeInt(chunk.calls().size());
                for (TerracedNativePartCallPlanV2.PartCallDescriptor call : chunk.calls()) {
                    out.writeUTF(call.padId());
                    out.writeUTF(call.buildingId());
                    out.writeUTF(call.nativeBuildingId());
                    out.writeUTF(call.multibuildingId());
                    out.writeUTF(call.partId());
                    out.writeInt(call.floor());
                    out.writeInt(call.sourceTileX());
                    out.writeInt(call.sourceTileZ());
                    out.writeUTF(call.rotation().name());
                    out.writeUTF(call.hardAirMode().name());
                    out.writeInt(call.nativeUnalignedOffsetY());
                    out.writeInt(call.worldOffsetY());
                    out.writeInt(call.worldMaximumY());
                }
            }
            // The last two roots are written only as checks; decode recomputes both and compares
            // them with these.
            out.writeUTF(calls.canonicalRootSha256());
            out.writeUTF(binding.canonicalRootSha256());
        }
        return bytes.toByteArray();
    }

    private static Content decode(byte[] bytes) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // The magic and schema are checked first, and input that ends early fails with
            // EOFException.
            if (in.readInt() != MAGIC || !SCHEMA.equals(in.readUTF())) {
                throw new IOException("Not a terraced V7 binding file");
            }
            // Constructor checks on the key fire here; their IllegalArgumentException becomes the
            // "damaged" IOException below.
            AtomicTerracedCityExecutionPlanV5Storage.WorldKey key = new AtomicTerracedCityExecutionPlanV5Storage.WorldKey(
                    in.readUTF(), in.readLong(), in.readUTF(), in.readInt(), in.readInt(), in.readUTF());
            String worldIdentityRoot = in.readUTF();
            // Each count is bounded before a list is allocated from it, so a corrupt count cannot
            // trigger a huge allocation.
            int chunkCount = bounded(in.readInt(), TerracedCityExecutionPlanV5.MAX_CHUNKS, "V5 chunk count");
            List<TerracedCityExecutionPlanV5.ChunkExecution> chunks = new ArrayList<>(chunkCount);
            for (int i = 0; i < chunkCount; i++) {
                TerracedCityExecutionPlanV5.ChunkPosition position =
                        new TerracedCityExecutionPlanV5.ChunkPosition(in.readInt(), in.readInt());
                // Zero tiles means a supplemental chunk, and more than one fails.
                int tileCount = bounded(in.readInt(), 1, "V5 tile count");
                List<TerracedCityExecutionPlan.NativeTileAction> tiles = new ArrayList<>(tileCount);
                for (int t = 0; t < tileCount; t++) {
                    tiles.add(new TerracedCityExecutionPlan.NativeTileAction(in.readUTF(), in.readUTF(), in.readUTF(),
                            in.readInt(), in.readInt(), TerracedNativeTilePlan.Rotation.valueOf(in.readUTF()),
                            in.readInt(), in.readInt()));
                }
                int recipeCount = bounded(in.readInt(), 65536, "V5 recipe count");
                List<TerracedCityExecutionPlanV5.Recipe> recipes = new ArrayList<>(recipeCount);
                // The chunk's cells are summed with addExact, so an overflowing sum throws
                // ArithmeticException, which is reported as damage. The total is passed to
                // ChunkExecution.
                long cells = 0L;
                for (int r = 0; r < recipeCount; r++) {
                    TerracedCityExecutionPlanV5.Recipe recipe =
                            new TerracedCityExecutionPlanV5.Recipe(in.readUTF(), in.readLong());
                    cells = Math.addExact(cells, recipe.cells());
                    recipes.add(recipe);
                }
                chunks.add(new TerracedCityExecutionPlanV5.ChunkExecution(position, tiles, recipes, cells, in.readUTF()));
            }
            TerracedCityExecutionPlanV5 plan = new TerracedCityExecutionPlanV5(
                    new TerracedCityExecutionPlanV5.Identity(key.cityId(), worldIdentityRoot), chunks);
            String payloadRoot = in.readUTF();
            // There can be no more call chunks than V5 chunks, matching the Binding count rule.
            int callChunks = bounded(in.readInt(), chunkCount, "V6 chunk count");
            List<TerracedNativePartCallPlanV2.ChunkCalls> stacks = new ArrayList<>(callChunks);
            for (int i = 0; i < callChunks; i++) {
                TerracedCityExecutionPlanV5.ChunkPosition position =
                        new TerracedCityExecutionPlanV5.ChunkPosition(in.readInt(), in.readInt());
                int floors = bounded(in.readInt(), 64, "V6 floor count");
                List<TerracedNativePartCallPlanV2.PartCallDescriptor> calls = new ArrayList<>(floors);
                for (int f = 0; f < floors; f++) {
                    // The payload root is stored once and attached to every descriptor, so each
                    // call is written without it.
                    calls.add(new TerracedNativePartCallPlanV2.PartCallDescriptor(payloadRoot, in.readUTF(),
                            in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readInt(), in.readInt(),
                            in.readInt(), TerracedNativeTilePlan.Rotation.valueOf(in.readUTF()),
                            TerracedNativePayloadPlan.HardAirMode.valueOf(in.readUTF()), in.readInt(), in.readInt(),
                            in.readInt()));
                }
                stacks.add(new TerracedNativePartCallPlanV2.ChunkCalls(position, calls));
            }
            TerracedNativePartCallPlanV2 calls = TerracedNativePartCallPlanV2.of(payloadRoot, stacks);
            String callRoot = in.readUTF();
            String bindingRoot = in.readUTF();
            // The stream must end exactly after the binding root.
            if (in.read() != -1) {
                throw new IOException("Terraced V7 binding file has trailing bytes");
            }
            // The same pairing checks as publishing run here, and their IllegalStateException is
            // caught below.
            Content content = Content.of(key, plan, calls);
            // Recomputed roots must equal the stored ones. For example, a flipped byte inside a
            // call field changes the call root and fails here.
            if (!calls.canonicalRootSha256().equals(callRoot)
                    || !content.binding().canonicalRootSha256().equals(bindingRoot)) {
                throw new IOException("Terraced V7 binding file roots differ from its content");
            }
            return content;
        } catch (IllegalArgumentException | IllegalStateException | ArithmeticException damaged) {
            // Runtime failures from constructors, valueOf, require and addExact all surface as one
            // IOException, so callers handle a damaged file in a single way.
            throw new IOException("Terraced V7 binding file is damaged", damaged);
        }
    }

    /**
     * The range is inclusive of both ends: bounded(1, 1, ...) passes and bounded(2, 1, ...) fails,
     * and the message shows the range.
     */
    private static int bounded(int value, int maximum, String role) throws IOException {
        if (value < 0 || value > maximum) {
            throw new IOException(role + " is outside 0.." + maximum);
        }
        return value;
    }

    /**
     * Throws IllegalStateException, which decode converts into an IOException and other callers
     * receive as is.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
