/*
 * Classifies each cell of verified native chunk evidence as writable by the road writer or not,
 * and ties that verdict to the exact sources it was computed from. inspect first decides whether
 * the run is productive: binding and gateway set current, evidence active and authenticated, and
 * chunk, dimension and slice root all matching. It then builds the set of Cities-owned surface
 * cells from the current gateways and maps each observation to a Cell. Result keeps its sources by
 * identity, so issuedFor and revalidate can later prove that a write goes against the same
 * evidence, work and authorization. revalidate then reruns inspect and demands identical cells.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.GatewayPublicationRuntimeReady;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.ScopedVerifiedNativeChunkEvidence;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Decides, per natively observed cell of the current chunk, whether the road writer owns it.
 *
 * <p>A cell is owned only when Cities does not own it (it lies on no last city-owned takeover
 * plane of a current gateway), no protection was observed and foreign structure absence is
 * proved. Protection that stayed UNKNOWN is resolved to NONE only together with proved foreign
 * absence, because protection is only ever derived from foreign structures. The result is bound
 * by identity to the evidence, work package and authorization it was inspected for, and
 * {@link #revalidate} replays it against the live state before each write.
 */
public final class CurrentChunkOwnershipEvidenceGate {
    private CurrentChunkOwnershipEvidenceGate() {
    }

    /** Whether Cities owns the cell. */
    public enum CitiesOwnership { UNKNOWN, NONE, PROTECTED }

    /**
     * Protection of the cell: FOREIGN is protection attributed to a foreign structure (the only
     * source the native evidence reports); PROTECTED is protection from any other source.
     */
    public enum Protection { UNKNOWN, NONE, PROTECTED, FOREIGN }

    /** Whether a foreign structure overlaps the cell. */
    public enum ForeignOverlap { UNKNOWN, ABSENT, PRESENT }

    /** Ownership of one observed cell. */
    public record Cell(int x, int y, int z, CitiesOwnership citiesOwnership, Protection protection,
            ForeignOverlap foreignOverlap) {
        /**
         * Null verdicts are refused here, so worldWriteAuthorized can compare with == and the
         * record equality used by revalidate always compares three real values.
         */
        public Cell {
            Objects.requireNonNull(citiesOwnership, "citiesOwnership");
            Objects.requireNonNull(protection, "protection");
            Objects.requireNonNull(foreignOverlap, "foreignOverlap");
        }

        /** Only a cell free of Cities, free of protection and with proved foreign absence. */
        public boolean worldWriteAuthorized() {
            // All three must hold, and any UNKNOWN fails. Example: ownership NONE and protection
            // NONE with foreign overlap UNKNOWN is refused, because foreign absence was never
            // proved.
            return citiesOwnership == CitiesOwnership.NONE && protection == Protection.NONE
                    && foreignOverlap == ForeignOverlap.ABSENT;
        }
    }

    /** Inspection result, bound by identity to its evidence, work and authorization. */
    public static final class Result {
        private final ScopedVerifiedNativeChunkEvidence evidence;
        private final PreparedChunkWorkPackage work;
        private final AuthorizedChunkWork authorization;
        private final String evidenceRootSha256;
        private final boolean productivelyIssued;
        private final List<Cell> cells;

        private Result(ScopedVerifiedNativeChunkEvidence evidence, PreparedChunkWorkPackage work,
                AuthorizedChunkWork authorization, boolean productivelyIssued, List<Cell> cells) {
            this.evidence = evidence;
            this.work = work;
            this.authorization = authorization;
            // The root is captured at construction so issuedFor can tell whether the same evidence
            // object later reports a different root.
            this.evidenceRootSha256 = evidence.rootSha256();
            this.productivelyIssued = productivelyIssued;
            // List.copyOf gives an unmodifiable list and throws on a null cell; its order is the
            // observation order inspect added the cells in.
            this.cells = List.copyOf(cells);
        }

        /** The cells in observation order. */
        public List<Cell> cells() {
            return cells;
        }

        /** Whether the inspection ran against a current binding, gateway set and live evidence. */
        public boolean productivelyIssued() {
            return productivelyIssued;
        }

        /** Whether Cities ownership and protection are known for every cell. */
        public boolean completeProtectionKnown() {
            // Does not consult productivelyIssued, and an empty cell list counts as fully known.
            for (Cell cell : cells) {
                if (cell.citiesOwnership() == CitiesOwnership.UNKNOWN
                        || cell.protection() == Protection.UNKNOWN) return false;
            }
            return true;
        }

        /** Whether foreign structure absence is proved for every cell. */
        public boolean foreignAbsenceProved() {
            // An empty cell list counts as proved here, unlike worldWriteAuthorized, which refuses
            // it.
            for (Cell cell : cells) {
                if (cell.foreignOverlap() != ForeignOverlap.ABSENT) return false;
            }
            return true;
        }

        /** Productive, non-empty and every cell authorized. */
        public boolean worldWriteAuthorized() {
            // A result with no observations never authorizes a write, and a non-productive one
            // never does even when every cell would pass.
            if (!productivelyIssued || cells.isEmpty()) return false;
            for (Cell cell : cells) {
                if (!cell.worldWriteAuthorized()) return false;
            }
            return true;
        }

        /** Identity comparison with the sources of this result. */
        public boolean issuedFor(ScopedVerifiedNativeChunkEvidence evidence, PreparedChunkWorkPackage work,
                AuthorizedChunkWork authorization) {
            // Uses == rather than equals, so an equal but distinct evidence, work or authorization
            // object does not match; null evidence is refused before its root is read.
            return evidence != null && this.evidence == evidence && this.work == work
                    && this.authorization == authorization
                    && evidenceRootSha256.equals(evidence.rootSha256());
        }
    }

    /**
     * Structure safety evidence captured for a reopened native demand; the evidence captor reads
     * per-cell protection and foreign presence from it.
     */
    public interface CapturedSafetyEvidence {
        boolean issuedFor(RoadRuntimePlanBinding.Binding binding, ServerLevel level, LevelChunk chunk,
                GatewayPublicationRuntimeReady.Capability runtimeCapability,
                ReopenedNativeCurrentChunkDemand demand);

        boolean issuedFor(ReopenedNativeCurrentChunkDemand demand);

        boolean current();

        PhysicalEvidenceCellFacts.Protection protectionAt(int x, int y, int z);

        PhysicalEvidenceCellFacts.Presence foreignStructureAt(int x, int y, int z);
    }

    /** One stored box of a native structure start or piece. */
    public record NativeBox(int minimumX, int minimumY, int minimumZ,
            int maximumX, int maximumY, int maximumZ) {
    }

    /**
     * One native structure start of the chunk: {@code structureKey} is the registry object the
     * chunk keyed it by; an explicitly absent start carries no bounds and no pieces.
     */
    public record NativeStart(Object structureKey, String registeredStructureId, ChunkKey startChunk,
            boolean explicitlyAbsent, NativeBox startBounds, List<NativeBox> pieces) {
        public NativeStart {
            Objects.requireNonNull(structureKey, "structureKey");
            Objects.requireNonNull(registeredStructureId, "registeredStructureId");
            Objects.requireNonNull(startChunk, "startChunk");
            pieces = List.copyOf(pieces);
            // && binds tighter than ||, so this rejects a start whose absence flag disagrees with
            // having bounds, and an absent start that still lists pieces. Example:
            // explicitlyAbsent false with null startBounds throws. A null pieces list already
            // throws in List.copyOf above.
            if (explicitlyAbsent != (startBounds == null) || explicitlyAbsent && !pieces.isEmpty()) {
                throw new IllegalArgumentException("INCONSISTENT_NATIVE_START");
            }
        }
    }

    /** One native structure reference of the chunk to a start in {@code startChunk}. */
    public record NativeReference(Object structureKey, ChunkKey startChunk) {
        public NativeReference {
            Objects.requireNonNull(structureKey, "structureKey");
            Objects.requireNonNull(startChunk, "startChunk");
        }
    }

    /**
     * Native census of the chunk's structure starts and references with the counts the chunk
     * declared; the consumer checks the declared counts against the entries.
     */
    public record NativeStructureSnapshot(boolean complete, int declaredStarts, Map<Object, NativeStart> starts,
            int declaredReferences, List<NativeReference> references) {
        public NativeStructureSnapshot {
            // LinkedHashMap keeps the caller's iteration order; the declared counts are stored as
            // given and are not compared with the entries here.
            starts = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(starts));
            references = List.copyOf(references);
        }
    }

    /**
     * Inspects every observed cell of the native evidence. Throws on null arguments; the caller
     * turns that into a rejection.
     */
    public static Result inspect(RoadRuntimePlanBinding.Binding binding, CurrentCityGatewaySet gateways,
            ServerLevel level, LevelChunk chunk, ScopedVerifiedNativeChunkEvidence evidence,
            PreparedChunkWorkPackage work, AuthorizedChunkWork authorization) {
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(gateways, "gateways");
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(evidence, "evidence");
        Objects.requireNonNull(work, "work");
        Objects.requireNonNull(authorization, "authorization");
        // Evaluated outside the && chain because the per-cell Cities ownership needs this value
        // even when the binding check fails.
        boolean gatewaysCurrent = gateways.requireCurrent(level);
        ChunkKey key = work.slice().chunk();
        // Short-circuits at the first failing check. A false value does not stop inspection: cells
        // are still built, and only worldWriteAuthorized and revalidate treat the result as
        // unusable. The live chunk's position must equal the slice key's x and z, and the
        // authorization must name the same slice root as the work.
        boolean productive = binding.requireCurrent(level) && gatewaysCurrent
                && evidence.active() && evidence.nativeSourceAuthenticated()
                && key.equals(evidence.chunk())
                && work.slice().dimension().equals(evidence.dimension())
                && chunk.m_7697_().f_45578_ == key.x() && chunk.m_7697_().f_45579_ == key.z()
                && authorization.sliceRootSha256().equals(work.slice().rootSha256());
        // With a stale gateway set no Cities ownership can be decided, so the set stays empty and
        // every cell gets UNKNOWN rather than NONE.
        Set<Long> citiesOwned = gatewaysCurrent
                ? citiesOwnedCells(gateways, evidence.dimension()) : Set.of();
        List<PhysicalEvidenceObservation> observations = evidence.observations();
        ArrayList<Cell> cells = new ArrayList<>(observations.size());
        for (PhysicalEvidenceObservation observation : observations) {
            cells.add(cell(observation, gatewaysCurrent, citiesOwned));
        }
        return new Result(evidence, work, authorization, productive, cells);
    }

    /**
     * Replays an earlier result: it must be issued for these very sources, still productive, and a
     * fresh inspection must yield the same cells.
     */
    public static boolean revalidate(Result result, RoadRuntimePlanBinding.Binding binding,
            CurrentCityGatewaySet gateways, ServerLevel level, LevelChunk chunk,
            ScopedVerifiedNativeChunkEvidence evidence, PreparedChunkWorkPackage work,
            AuthorizedChunkWork authorization) {
        // Any RuntimeException, including the NullPointerException inspect throws for a null
        // argument, yields false instead of reaching the writer.
        try {
            if (result == null || !result.productivelyIssued()
                    || !result.issuedFor(evidence, work, authorization)) return false;
            Result replay = inspect(binding, gateways, level, chunk, evidence, work, authorization);
            // Cell is a record, so the lists are equal only when every cell matches in order,
            // coordinates and all three verdicts. Example: a gateway published since the first
            // inspection turns one cell from NONE to PROTECTED, and the replay no longer matches.
            // Since the original was productive and the cells are equal, an authorized result
            // stays authorized.
            return replay.productivelyIssued() && replay.cells().equals(result.cells());
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Cell cell(PhysicalEvidenceObservation observation, boolean gatewaysCurrent,
            Set<Long> citiesOwned) {
        PhysicalEvidenceCellFacts facts = observation.facts();
        // UNKNOWN when gateways are stale; otherwise PROTECTED exactly when the packed coordinates
        // hit a recorded takeover-plane cell.
        CitiesOwnership city = !gatewaysCurrent ? CitiesOwnership.UNKNOWN
                : citiesOwned.contains(pack(observation.x(), observation.y(), observation.z()))
                ? CitiesOwnership.PROTECTED : CitiesOwnership.NONE;
        ForeignOverlap foreign = switch (facts.foreignStructure()) {
            case ABSENT -> ForeignOverlap.ABSENT;
            case PRESENT -> ForeignOverlap.PRESENT;
            case UNKNOWN -> ForeignOverlap.UNKNOWN;
        };
        Protection protection = switch (facts.protection()) {
            // Native protection facts come only from the structure safety census, i.e. from
            // foreign structure starts, so observed protection is foreign protection.
            case PROTECTED -> Protection.FOREIGN;
            case NONE -> Protection.NONE;
            // Unknown protection is settled as NONE only together with proved foreign absence;
            // with PRESENT or UNKNOWN foreign overlap it stays UNKNOWN, which blocks the cell.
            case UNKNOWN -> foreign == ForeignOverlap.ABSENT ? Protection.NONE : Protection.UNKNOWN;
        };
        return new Cell(observation.x(), observation.y(), observation.z(), city, protection, foreign);
    }

    /** Surface cells of every last city-owned takeover plane in this dimension. */
    private static Set<Long> citiesOwnedCells(CurrentCityGatewaySet gateways, String dimension) {
        HashSet<Long> owned = new HashSet<>();
        for (CityRoadGatewayContractV1 contract : gateways.contracts().values()) {
            // Only contracts of the evidence's dimension contribute, compared by dimension id
            // string.
            if (!contract.world().dimensionId().equals(dimension)) continue;
            for (CityRoadGatewayContractV1.RoadGateway gateway : contract.gateways()) {
                for (CityRoadGatewayContractV1.CrossSectionCell cell
                        : gateway.takeover().lastCitiesOwnedPlane().cells()) {
                    // Only the surface body block of each cross-section cell is recorded, so
                    // ownership matches an observation only at that exact x, y, z.
                    CityRoadGatewayContractV1.BlockPoint body = cell.surface().body();
                    owned.add(pack(body.x(), body.y(), body.z()));
                }
            }
        }
        return owned;
    }

    private static long pack(int x, int y, int z) {
        // x and z keep their low 26 bits and y its low 12, each in its own field, so the fields
        // never overlap. Example: x=1, y=64, z=2 gives (1<<38)|(2<<12)|64 = 274877915200. Negative
        // values keep their masked two's-complement bits. cell and citiesOwnedCells must use this
        // same packing for contains to match.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFFL);
    }
}
