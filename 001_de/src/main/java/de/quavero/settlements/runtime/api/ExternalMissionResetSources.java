/*
 * Keeps, per running server, which verified template source may reset each external mission POI,
 * backed by a durable record of each POI's source hash. register checks that the POI belongs to
 * the source and stable ID, writes the hash to ExternalMissionSourceSavedData, then holds the
 * source and an optional decorator in an in-memory session map. resolve returns the source only
 * when the session binding and the recorded hash agree. A Source verifies all part bytes and the
 * content hash up front and decodes templates lazily, caching them per level.
 */
package de.quavero.settlements.runtime.api;

import b7port.b7_world.B7Alt;

import de.quavero.settlements.common.crypto.ContentHash;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.runtime.asset.RuntimeStructureNbtValidator;
import de.quavero.settlements.runtime.mission.ExternalMissionSourceSavedData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** Per-server session registry of hash-bound template sources for external mission POI resets. */
public final class ExternalMissionResetSources {
    /**
     * Keyed by server identity, each inner map by POI UUID; a session lasts until clear is called
     * for that server.
     */
    private static final Map<MinecraftServer, Map<UUID, Binding>> SESSIONS = new IdentityHashMap<>();

    private ExternalMissionResetSources() {
    }

    public static synchronized void register(ServerLevel level, String stableId, PoiRecord poi, Source source) {
        // With no decorator, decorator() reports empty for this POI.
        register(level, stableId, poi, source, null);
    }

    public static synchronized void register(
            ServerLevel level, String stableId, PoiRecord poi, Source source, ResetDecorator decorator) {
        requireThread(level.m_7654_());
        Objects.requireNonNull(source, "external reset source");
        // The POI UUID must be the one derived from its settlement and stableId, its building the
        // source's asset, its dimension this level's; it must have a mission tier and no trader
        // anchor.
        if (!ExternalMissionPoiRegistration.stablePoiUuid(poi.settlementUuid(), stableId).equals(poi.poiUuid())
                || !poi.buildingId().equals(source.definition().assetId())
                || !poi.dimension().equals(level.m_46472_().m_135782_().toString())
                || poi.traderAnchor() != null || poi.missionTier() == null) {
            throw new IllegalArgumentException("external reset source does not own this mission POI");
        }
        Map<UUID, Binding> session = SESSIONS.computeIfAbsent(level.m_7654_(), ignored -> new HashMap<>());
        Binding current = session.get(poi.poiUuid());
        // Re-registering is allowed only with an equal POI record and the same source hash;
        // anything else throws before any state changes.
        if (current != null && (!current.poi().equals(poi) || !current.source().sourceHash.equals(source.sourceHash))) {
            throw new IllegalStateException("external reset source changed in-session");
        }
        // The durable binding is written before the session binding is published.
        ExternalMissionSourceSavedData.get(level.m_7654_()).bind(poi.poiUuid(), source.sourceHash);
        // putIfAbsent keeps an existing binding, so a repeat registration does not replace the
        // decorator from the first one.
        session.putIfAbsent(poi.poiUuid(), new Binding(poi, source, decorator));
    }

    /** Returns only the decorator held by the current session for this exact POI record. */
    public static synchronized Optional<ResetDecorator> decorator(ServerLevel level, PoiRecord poi) {
        requireThread(level.m_7654_());
        // Compares the whole PoiRecord, not just the UUID, so a changed record for the same POI
        // gets no decorator; a null decorator also gives empty.
        Binding binding = SESSIONS.getOrDefault(level.m_7654_(), Map.of()).get(poi.poiUuid());
        return binding == null || !binding.poi().equals(poi)
                ? Optional.empty() : Optional.ofNullable(binding.decorator());
    }

    public static synchronized Optional<Source> resolve(ServerLevel level, PoiRecord poi) {
        requireThread(level.m_7654_());
        ExternalMissionSourceSavedData recorded = ExternalMissionSourceSavedData.find(level.m_7654_());
        // find does not create the saved data; with none, the recorded hash counts as absent.
        String recordedHash = recorded == null ? null : recorded.source(poi.poiUuid());
        Binding session = SESSIONS.getOrDefault(level.m_7654_(), Map.of()).get(poi.poiUuid());
        if (recordedHash == null && session == null) {
            return Optional.empty();
        }
        // A recorded or session binding that does not match both ways fails instead of resolving to nothing.
        if (session == null || !session.poi().equals(poi) || !session.source().sourceHash.equals(recordedHash)) {
            throw new IllegalStateException("recorded external mission reset source is unavailable or differs");
        }
        return Optional.of(session.source());
    }

    public static synchronized void clear(MinecraftServer server) {
        // Durable hashes stay, and later resolve calls still compare against them.
        SESSIONS.remove(server);
    }

    private static void requireThread(MinecraftServer server) {
        if (!server.m_18695_()) {
            throw new IllegalStateException("external reset source requires server thread");
        }
    }

    /**
     * Hooks run before and after a template reset. They are kept only in the session binding and are not persisted.
     */
    public interface ResetDecorator {
        void beforeReset(ServerLevel level, PoiRecord poi);

        void afterReset(ServerLevel level, PoiRecord poi);
    }

    private record Binding(PoiRecord poi, Source source, ResetDecorator decorator) {
    }

    /** Exact, hash-bound part bytes. Templates may be decoded only on the owning server thread. */
    public static final class Source {
        private final BuildingDefinition definition;
        private final Map<String, byte[]> parts;
        private final String sourceHash;
        /**
         * Decoded templates per level, by identity, and part index, filled lazily by template().
         */
        private final Map<ServerLevel, Map<Integer, StructureTemplate>> decoded = new IdentityHashMap<>();
        /**
         * True only for the owner ID b7_cities:mission; selects the decode variant and empty-part
         * tracking.
         */
        private final boolean citiesSource;
        private final Set<Integer> emptyParts = new HashSet<>();

        public Source(String ownerId, String catalogContentHash, BuildingDefinition definition,
                Map<String, byte[]> exactParts) {
            // ownerId must be lowercase namespace:path and catalogContentHash exactly 64 lowercase
            // hex characters.
            if (ownerId == null || !ownerId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                    || catalogContentHash == null || !catalogContentHash.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("invalid external owner/catalog identity");
            }
            citiesSource = "b7_cities:mission".equals(ownerId);
            this.definition = Objects.requireNonNull(definition, "definition");
            // Requires 1 to 128 parts, at least one mission capability and no trader anchors.
            if (definition.structureParts().isEmpty() || definition.structureParts().size() > 128
                    || definition.missionCapabilities().isEmpty() || !definition.traderAnchors().isEmpty()) {
                throw new IllegalArgumentException("external reset requires a bounded mission building");
            }
            Map<String, byte[]> copied = new LinkedHashMap<>();
            for (StructurePart part : definition.structureParts()) {
                byte[] bytes = Objects.requireNonNull(exactParts.get(part.bundlePath()), "exact structure part");
                // Each part's bytes must be 1 to 65536 long and match its SHA-256; they are cloned
                // so later changes to the caller's arrays cannot reach the source.
                if (bytes.length == 0 || bytes.length > 65536 || !Hashing.matches(bytes, part.sha256())) {
                    throw new IllegalArgumentException("external reset structure bytes differ or exceed budget");
                }
                if (copied.putIfAbsent(part.bundlePath(), bytes.clone()) != null) {
                    throw new IllegalArgumentException("duplicate external structure path");
                }
            }
            // Entries in exactParts that no part names fail the key set comparison, and the
            // content hash is recomputed over the copied bytes.
            if (!copied.keySet().equals(exactParts.keySet())
                    || !ContentHash.compute(definition, copied).equals(definition.contentHash())) {
                throw new IllegalArgumentException("external reset definition content hash differs");
            }
            parts = Map.copyOf(copied);
            // Covers owner, catalog hash, asset ID and content hash, NUL-separated; part bytes
            // count only through the content hash checked above. equals and hashCode use this hash
            // alone.
            sourceHash = Hashing.sha256(("DTC-EXTERNAL-MISSION-RESET-V1\0" + ownerId + '\0'
                    + catalogContentHash + '\0' + definition.assetId() + '\0'
                    + definition.contentHash()).getBytes(StandardCharsets.UTF_8));
        }

        public BuildingDefinition definition() {
            return definition;
        }

        public String sourceHash() {
            return sourceHash;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Source source && sourceHash.equals(source.sourceHash);
        }

        @Override
        public int hashCode() {
            return sourceHash.hashCode();
        }

        /**
         * Decodes at most once per level and part index; if decoding throws, computeIfAbsent
         * stores nothing for that index, so a later call tries again.
         */
        public synchronized StructureTemplate template(ServerLevel level, int partIndex) {
            requireThread(level.m_7654_());
            return decoded.computeIfAbsent(level, ignored -> new HashMap<>())
                    .computeIfAbsent(partIndex, ignored -> {
                        // Parts are matched by their index field, not list position; an unknown
                        // index throws.
                        StructurePart part = definition.structureParts().stream()
                                .filter(candidate -> candidate.index() == partIndex)
                                .findFirst()
                                .orElseThrow(() -> new IllegalArgumentException("external part index is missing"));
                        try {
                            var origin = part.bounds().min();
                            byte[] nbt = parts.get(part.bundlePath());
                            // Cities parts are decoded against the part's minimum corner.
                            CompoundTag tag = citiesSource
                                    ? RuntimeStructureNbtValidator.decodeCitiesExternal(
                                            nbt, origin.x(), origin.y(), origin.z())
                                    : RuntimeStructureNbtValidator.decodeExternal(nbt);
                            StructureTemplate template = new StructureTemplate();
                            template.m_246595_(level.m_9598_().m_255025_(Registries.f_256747_), tag);
                            var max = part.bounds().max();
                            // Template size must equal the inclusive part extent on each axis:
                            // bounds 0..15 must decode to size 16, else the template is rejected
                            // and not cached.
                            if (template.m_163801_().m_123341_() != max.x() - origin.x() + 1
                                    || template.m_163801_().m_123342_() != max.y() - origin.y() + 1
                                    || template.m_163801_().m_123343_() != max.z() - origin.z() + 1) {
                                throw new IllegalArgumentException("external template dimensions differ");
                            }
                            // Cities parts without palette and blocks are remembered as empty.
                            if (citiesSource && B7Alt.getListOrEmpty(tag, "palette").isEmpty()
                                    && B7Alt.getListOrEmpty(tag, "blocks").isEmpty()) {
                                emptyParts.add(partIndex);
                            }
                            return template;
                        } catch (IOException exception) {
                            // IOException from decoding becomes IllegalArgumentException, keeping
                            // the cause.
                            throw new IllegalArgumentException("external reset template is invalid: "
                                    + exception.getMessage(), exception);
                        }
                    });
        }

        private StructureTemplate decodeTemplate(ServerLevel level, Integer partIndex) {
            StructurePart part = definition.structureParts().stream()
                    .filter(candidate -> candidate.index() == partIndex).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("external part index is missing"));
            try {
                CompoundTag tag = RuntimeStructureNbtValidator.decodeExternal(parts.get(part.bundlePath()));
                StructureTemplate template = new StructureTemplate();
                template.m_246595_(level.m_9598_().m_255025_(Registries.f_256747_), tag);
                var min = part.bounds().min();
                var max = part.bounds().max();
                if (template.m_163801_().m_123341_() != max.x() - min.x() + 1
                        || template.m_163801_().m_123342_() != max.y() - min.y() + 1
                        || template.m_163801_().m_123343_() != max.z() - min.z() + 1) {
                    throw new IllegalArgumentException("external template dimensions differ");
                }
                return template;
            } catch (IOException exception) {
                throw new IllegalArgumentException("external reset template is invalid", exception);
            }
        }

        /** True when a decoded Cities part had neither palette nor blocks. */
        public synchronized boolean isEmptyPart(int partIndex) {
            // False until template() has decoded that index, and always false for non-Cities
            // sources.
            return emptyParts.contains(partIndex);
        }
    }
}
