/*
 * Tracks one server's exact classifier through fixed phases under the instance lock. Capture moves
 * NEW to INITIAL_CAPTURED, and discard moves it back. Bind moves it to BOUND, after which a live
 * reload leads to RELOADING, a stop to STOPPED and close to CLOSED. Only BOUND has an open epoch,
 * and pinForGeneration hands out snapshots only then, registering each in openSnapshots. Every
 * snapshot read asks the owner, under the same lock, whether the snapshot is unrevoked, the phase
 * is still BOUND and its epoch is still the open one, so ending the epoch invalidates every
 * snapshot at once.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/**
 * Owns the exact terrain classifier of one server from the initial server-data load to the stop.
 * The classifier captured from the initial load is bound when that same load's server starts,
 * which opens one classifier epoch; generation work pins snapshots of it. A live reload or the
 * stop ends the epoch, and from then on every snapshot of it fails its checks. Server and
 * resources are compared by identity only, so the types stay open.
 *
 * @param <S> the server type
 * @param <R> the server-data resources type
 */
public final class NativeMinecraftExactTerrainClassifierLifecycle<S, R> implements AutoCloseable {
    private static final String BINDING_SCHEMA = "dtc-cities:exact-terrain-classifier-binding:v1";

    private enum Phase {
        NEW,
        INITIAL_CAPTURED,
        BOUND,
        RELOADING,
        STOPPED,
        CLOSED
    }

    /**
     * Every mutable field is read and written only inside synchronized methods of this instance.
     */
    private Phase phase = Phase.NEW;
    private Object initialAttemptToken;
    private R initialResources;
    private NativeMinecraftExactTerrainCellClassifier classifier;
    private S server;
    private R resources;
    private EpochToken epoch;
    private long epochSequence;
    /**
     * Snapshots pinned in the open epoch and not yet closed; endEpoch revokes and clears them.
     */
    private final List<GenerationSnapshot> openSnapshots = new ArrayList<>();

    /** Records the classifier captured from one completed initial server-data load. */
    public synchronized void captureInitialServerDataLoad(Object attemptToken, R resources,
                                                          NativeMinecraftExactTerrainCellClassifier classifier) {
        // Only a fresh or discarded lifecycle accepts a capture, so a second capture fails without
        // replacing the first, and a stopped lifecycle takes none.
        require(phase == Phase.NEW, "Exact classifier lifecycle already holds a capture");
        this.initialAttemptToken = Objects.requireNonNull(attemptToken, "initial attempt token");
        this.initialResources = Objects.requireNonNull(resources, "initial server-data resources");
        this.classifier = Objects.requireNonNull(classifier, "initial exact classifier");
        phase = Phase.INITIAL_CAPTURED;
    }

    /** Drops an initial capture that never reached a server; only the capturing attempt may. */
    public synchronized void discardInitialServerDataLoad(Object attemptToken) {
        // The token is compared by identity, so an equal but distinct token object is refused.
        require(phase == Phase.INITIAL_CAPTURED && initialAttemptToken == attemptToken,
                "No initial exact classifier capture of this attempt to discard");
        initialAttemptToken = null;
        initialResources = null;
        classifier = null;
        phase = Phase.NEW;
    }

    /**
     * Binds the initial capture to the starting server. The attempt and resources must be the
     * very ones captured; the returned token names the classifier epoch now open.
     */
    public synchronized EpochToken bindServerAboutToStart(S server, Object attemptToken, R resources) {
        Objects.requireNonNull(server, "starting server");
        require(phase == Phase.INITIAL_CAPTURED, "No initial exact classifier capture to bind");
        // Attempt token and resources must be the very objects given to the capture. If this check
        // fails, the phase stays INITIAL_CAPTURED, and serverStopped later clears the capture.
        require(initialAttemptToken == attemptToken && initialResources == resources,
                "Server start differs from the initial exact classifier capture");
        this.server = server;
        this.resources = resources;
        initialAttemptToken = null;
        // The sequence is incremented before use, so the first bind opens epoch 1; the binding
        // root hashes the classifier root together with that sequence.
        epoch = new EpochToken(++epochSequence, bindingRoot(classifier.rootSha256(), epochSequence));
        phase = Phase.BOUND;
        return epoch;
    }

    /** A snapshot of the open epoch for generation work; it stays valid until the epoch ends. */
    public synchronized GenerationSnapshot pinForGeneration(S server, R resources, EpochToken epoch) {
        requireBound(server, resources);
        // The caller must present the exact token bindServerAboutToStart returned; after an epoch
        // ends its token no longer matches, because endEpoch set the field to null.
        require(epoch != null && epoch == this.epoch, "Exact classifier epoch is not the open one");
        // The classifier root is copied into the snapshot, so its reads never touch the classifier
        // field, which stop and close set to null.
        GenerationSnapshot snapshot = new GenerationSnapshot(this, epoch, server, resources, classifier.rootSha256());
        openSnapshots.add(snapshot);
        return snapshot;
    }

    /**
     * A live reload started on the bound server: the epoch ends, so no snapshot serves the
     * reloaded data. Each lifecycle takes one reload.
     */
    public synchronized void beginLiveReload(S server, R resources, Object reloadAttemptToken) {
        // Only the bound server with its bound resources may start a reload. Afterwards the phase
        // is RELOADING, so a second reload or any new pin fails requireBound.
        requireBound(server, resources);
        Objects.requireNonNull(reloadAttemptToken, "reload attempt token");
        endEpoch(Phase.RELOADING);
    }

    /**
     * The server stopped: the epoch ends and the classifier is dropped. A bound lifecycle takes
     * only its own server's stop; one whose binding failed still holds its initial capture, which
     * the stop drops too.
     */
    public synchronized void serverStopped(S server) {
        Objects.requireNonNull(server, "stopped server");
        // A closed lifecycle ignores later stops.
        if (phase == Phase.CLOSED) {
            return;
        }
        // Before binding, or after an earlier stop, a stop from any server is accepted and just
        // clears whatever is still held.
        if (phase == Phase.BOUND || phase == Phase.RELOADING) {
            require(this.server == server, "Exact classifier stop belongs to another server");
        }
        endEpoch(Phase.STOPPED);
        initialAttemptToken = null;
        initialResources = null;
        classifier = null;
        this.server = null;
        this.resources = null;
    }

    /** Ends everything; repeated calls do nothing more. */
    @Override
    public synchronized void close() {
        // Runs from any phase; a second call finds an empty snapshot list and fields already null.
        endEpoch(Phase.CLOSED);
        initialAttemptToken = null;
        initialResources = null;
        classifier = null;
        server = null;
        resources = null;
    }

    private void endEpoch(Phase next) {
        epoch = null;
        // Marks every pinned snapshot revoked, then forgets them; the list exists only for this
        // revocation and for release.
        for (GenerationSnapshot snapshot : openSnapshots) {
            snapshot.revoked = true;
        }
        openSnapshots.clear();
        phase = next;
    }

    private void requireBound(Object server, Object resources) {
        require(phase == Phase.BOUND && epoch != null,
                "Exact classifier lifecycle has no open epoch");
        // Server and resources are matched by identity, so a different resources object fails even
        // when the server is the same.
        require(server != null && server == this.server && resources != null && resources == this.resources,
                "Exact classifier epoch belongs to another server or reload");
    }

    private synchronized void release(GenerationSnapshot snapshot) {
        // Removing a snapshot that is no longer listed does nothing, so a double close, or a close
        // after the epoch ended, is harmless.
        openSnapshots.remove(snapshot);
    }

    private synchronized boolean current(GenerationSnapshot snapshot) {
        // All three conditions must hold; comparing the epoch by identity keeps a snapshot from
        // any other epoch from passing.
        return !snapshot.revoked && phase == Phase.BOUND && epoch == snapshot.epoch;
    }

    private static String bindingRoot(String classifierRoot, long sequence) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, BINDING_SCHEMA);
        ExactTerrainSourceDescriptor.put(digest, classifierRoot);
        ExactTerrainSourceDescriptor.put(digest, sequence);
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /** Names one open classifier epoch; compared by identity. */
    public static final class EpochToken {
        private final long sequence;
        private final String bindingRootSha256;

        private EpochToken(long sequence, String bindingRootSha256) {
            this.sequence = sequence;
            this.bindingRootSha256 = bindingRootSha256;
        }

        public long sequence() {
            return sequence;
        }

        public String bindingRootSha256() {
            return bindingRootSha256;
        }
    }

    /**
     * The classifier of one epoch as generation work holds it. Every read fails once the snapshot
     * is closed or its epoch has ended.
     */
    public static final class GenerationSnapshot implements AutoCloseable {
        private final NativeMinecraftExactTerrainClassifierLifecycle<?, ?> owner;
        private final EpochToken epoch;
        private final Object server;
        private final Object resources;
        private final String rootSha256;
        /**
         * close writes this without the owner's lock and endEpoch writes it under the lock;
         * volatile makes either write visible to current().
         */
        private volatile boolean revoked;

        private GenerationSnapshot(NativeMinecraftExactTerrainClassifierLifecycle<?, ?> owner, EpochToken epoch,
                                   Object server, Object resources, String rootSha256) {
            this.owner = owner;
            this.epoch = epoch;
            this.server = server;
            this.resources = resources;
            this.rootSha256 = rootSha256;
        }

        /** Fails unless the epoch is still open and belongs to exactly this server and resources. */
        public void requireSource(Object expectedServer, Object expectedResources) {
            // Liveness is checked before the source match, so a dead snapshot always fails with
            // the epoch message.
            requireLive();
            require(expectedServer != null && expectedServer == server
                            && expectedResources != null && expectedResources == resources,
                    "Exact classifier snapshot belongs to another server or reload");
        }

        /** The root binding the classifier to its epoch. */
        public String bindingRootSha256() {
            requireLive();
            return epoch.bindingRootSha256();
        }

        /** The classifier's own root. */
        public String rootSha256() {
            requireLive();
            return rootSha256;
        }

        @Override
        public void close() {
            // Revoking first makes the snapshot fail at once, even while release is still waiting
            // for the owner's lock.
            revoked = true;
            owner.release(this);
        }

        private void requireLive() {
            require(owner.current(this), "Exact classifier snapshot is closed or its epoch has ended");
        }
    }
}
