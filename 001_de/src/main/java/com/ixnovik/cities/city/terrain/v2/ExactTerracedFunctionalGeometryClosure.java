/*
 * Holds a terraced city's per-cell decisions and protected boxes as immutable records and seals
 * them in a Receipt, whose SHA-256 root is computed once at construction. Each cell is validated
 * by the FunctionalCell constructor. The Receipt then rejects two cells at one position and
 * indexes the cells in position order, which is also the order the root hashes them in. Protected
 * volumes keep the caller's order, so reordering them changes the root. All hashing goes through
 * the length-prefixed writers of ExactTerrainSourceDescriptor.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The functional geometry of a terraced city over exact terrain: what happens to every cell the
 * city touches (cleared to air, placed, or kept natural and verified), who owns it and which
 * evidence it rests on, and the volumes that stay protected (bridge flow, tunnel mass, corridor
 * support, retained natural terrain). A receipt roots the whole geometry.
 */
public final class ExactTerracedFunctionalGeometryClosure {
    /**
     * Leads every receipt digest, so its input sequence differs from the other terrain roots built
     * with the same writers.
     */
    private static final String SCHEMA = "dtc-cities:exact-terraced-functional-geometry:v1";

    private ExactTerracedFunctionalGeometryClosure() {
    }

    /** What the city does with a cell. */
    public enum CellDisposition {
        /** Becomes dry air. */
        CLEAR,
        /** Receives a planned block. */
        PLACE,
        /** Keeps its natural state, which is verified. */
        RETAIN
    }

    /** Why a volume is protected. */
    public enum ProtectedVolumeKind {
        BRIDGE_FLOW,
        TUNNEL_MASS,
        CORRIDOR_SUPPORT,
        NATURAL_RETENTION
    }

    /** A block cell, ordered by x, then y, then z. */
    public record CellPosition(int x, int y, int z) implements Comparable<CellPosition> {
        @Override
        public int compareTo(CellPosition other) {
            int byX = Integer.compare(x, other.x);
            if (byX != 0) {
                return byX;
            }
            int byY = Integer.compare(y, other.y);
            return byY != 0 ? byY : Integer.compare(z, other.z);
        }
    }

    /** One cell of the geometry with its owners and the evidence roots it was derived from. */
    public record FunctionalCell(CellPosition position, CellDisposition disposition, Set<String> ownerIds,
                                 Set<String> sourceEvidenceRootsSha256) {
        public FunctionalCell {
            Objects.requireNonNull(position, "cell position");
            Objects.requireNonNull(disposition, "cell disposition");
            // Copying into sorted sets collapses duplicate owners or roots and fixes the order the
            // receipt hashes them in, whatever order the caller used.
            ownerIds = Collections.unmodifiableSortedSet(new TreeSet<>(ownerIds));
            sourceEvidenceRootsSha256 = Collections.unmodifiableSortedSet(new TreeSet<>(sourceEvidenceRootsSha256));
            // A cell needs at least one owner, while an empty evidence set passes because the loop
            // below then has nothing to check.
            if (ownerIds.isEmpty()) {
                throw new IllegalArgumentException("Functional cell has no owner at " + position);
            }
            for (String root : sourceEvidenceRootsSha256) {
                // Only 64 lowercase hex characters pass, so an uppercase digest is rejected.
                if (!root.matches("[0-9a-f]{64}")) {
                    throw new IllegalArgumentException("Functional cell evidence root is not SHA-256");
                }
            }
        }
    }

    /** An inclusive box of cells protected for one reason. */
    public record ProtectedVolume(ProtectedVolumeKind kind, CellPosition minimum, CellPosition maximum) {
        public ProtectedVolume {
            Objects.requireNonNull(kind, "protected volume kind");
            Objects.requireNonNull(minimum, "protected volume minimum");
            Objects.requireNonNull(maximum, "protected volume maximum");
            // Corners are inclusive, so equal corners give a one-cell box; a minimum above the
            // maximum on any axis is rejected.
            if (minimum.x() > maximum.x() || minimum.y() > maximum.y() || minimum.z() > maximum.z()) {
                throw new IllegalArgumentException("Protected volume corners are not ordered");
            }
        }

        public boolean contains(int x, int y, int z) {
            return x >= minimum.x() && x <= maximum.x() && y >= minimum.y() && y <= maximum.y()
                    && z >= minimum.z() && z <= maximum.z();
        }

        /**
         * Widening to long before subtracting keeps wide boxes from overflowing int; for example,
         * minimum (0,60,0) and maximum (9,63,4) give 10 * 4 * 5 = 200 cells.
         */
        public long cellCount() {
            return ((long) maximum.x() - minimum.x() + 1) * ((long) maximum.y() - minimum.y() + 1)
                    * ((long) maximum.z() - minimum.z() + 1);
        }
    }

    /**
     * The complete geometry, computed under one terraced world pin: one cell per position, the
     * protected volumes, and the root over the pin and both in canonical order (cells by position,
     * volumes in the given order).
     */
    public static final class Receipt {
        private final String worldPinIdentityRootSha256;
        private final Map<CellPosition, FunctionalCell> cells;
        private final List<ProtectedVolume> protectedVolumes;
        private final String rootSha256;

        public Receipt(String worldPinIdentityRootSha256, List<FunctionalCell> cells,
                       List<ProtectedVolume> protectedVolumes) {
            if (worldPinIdentityRootSha256 == null || !worldPinIdentityRootSha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Functional geometry world pin is not a SHA-256 root");
            }
            this.worldPinIdentityRootSha256 = worldPinIdentityRootSha256;
            // The TreeMap keeps cells in position order, which both cells() and the root rely on;
            // putIfAbsent rejects a second cell at a position even when it equals the first.
            TreeMap<CellPosition, FunctionalCell> byPosition = new TreeMap<>();
            for (FunctionalCell cell : cells) {
                if (byPosition.putIfAbsent(cell.position(), cell) != null) {
                    throw new IllegalArgumentException("Functional geometry holds two cells at " + cell.position());
                }
            }
            this.cells = Collections.unmodifiableMap(byPosition);
            // Volumes are neither sorted nor checked for overlap, and their given order is part of
            // the root.
            this.protectedVolumes = List.copyOf(protectedVolumes);
            // Must run last, because root() reads the cell map and the volume list assigned above.
            this.rootSha256 = root();
        }

        /** Root of the terraced world pin the geometry was computed under. */
        public String worldPinIdentityRootSha256() {
            return worldPinIdentityRootSha256;
        }

        public List<FunctionalCell> cells() {
            // Returns a fresh list in position order on every call.
            return List.copyOf(cells.values());
        }

        public Optional<FunctionalCell> cellAt(CellPosition position) {
            return Optional.ofNullable(cells.get(position));
        }

        public List<ProtectedVolume> protectedVolumes() {
            return protectedVolumes;
        }

        public String rootSha256() {
            return rootSha256;
        }

        private String root() {
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            ExactTerrainSourceDescriptor.put(digest, SCHEMA);
            ExactTerrainSourceDescriptor.put(digest, worldPinIdentityRootSha256);
            // Each collection is preceded by its size, so the boundary between one cell's owners
            // and its evidence roots is fixed in the hashed sequence. Dispositions and kinds are
            // hashed by constant name, so renaming a constant changes every root that holds it.
            ExactTerrainSourceDescriptor.put(digest, cells.size());
            for (FunctionalCell cell : cells.values()) {
                put(digest, cell.position());
                ExactTerrainSourceDescriptor.put(digest, cell.disposition().name());
                ExactTerrainSourceDescriptor.put(digest, cell.ownerIds().size());
                cell.ownerIds().forEach(owner -> ExactTerrainSourceDescriptor.put(digest, owner));
                ExactTerrainSourceDescriptor.put(digest, cell.sourceEvidenceRootsSha256().size());
                cell.sourceEvidenceRootsSha256().forEach(root -> ExactTerrainSourceDescriptor.put(digest, root));
            }
            // The volume count follows the last cell, so cells and volumes cannot run into each
            // other in the sequence.
            ExactTerrainSourceDescriptor.put(digest, protectedVolumes.size());
            for (ProtectedVolume volume : protectedVolumes) {
                ExactTerrainSourceDescriptor.put(digest, volume.kind().name());
                put(digest, volume.minimum());
                put(digest, volume.maximum());
            }
            return HexFormat.of().formatHex(digest.digest());
        }

        /**
         * Writes a position as three 8-byte values, x then y then z, through the long overload.
         */
        private static void put(MessageDigest digest, CellPosition position) {
            ExactTerrainSourceDescriptor.put(digest, position.x());
            ExactTerrainSourceDescriptor.put(digest, position.y());
            ExactTerrainSourceDescriptor.put(digest, position.z());
        }
    }
}
