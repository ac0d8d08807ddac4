/*
 * Immutable, checked description of how one structure joins the road network; the batch compiler
 * builds it from JSON and the registry holds it. The constructor copies the entry list and rejects
 * a profile with no entrance, no cluster members or an entrance off the footprint's faces, so
 * every instance has passed those checks. The root hash feeds every field in a fixed order to give
 * one digest per profile.
 */
package com.ixnovik.roadnetwork.profile;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * How one structure connects to the road network, as a data pack declares it: role, size,
 * entrances (relative to the structure's minimum corner), vehicle access, cluster size, terrain
 * facts of the connection and an optional road class override.
 */
public record StructureConnectionProfile(ResourceId structureId, StructureRole role, Footprint footprint,
                                         List<EntryPoint> entries, Vehicle vehicle, int clusterMembers,
                                         Terrain terrain, Optional<RoadClass> explicitRoadClass) {
    /** Vehicle access at the entrance and the clearance an entering vehicle has. */
    public record Vehicle(VehicleAccess access, int clearanceWidth, int clearanceHeight) {
        public Vehicle {
            Objects.requireNonNull(access, "access");
            if (clearanceWidth < 0 || clearanceHeight < 0) {
                throw new IllegalArgumentException("negative clearance");
            }
        }
    }

    /** Terrain facts of the connection: safe corridor, distance in blocks, slope in per mille. */
    public record Terrain(boolean hasSafeLocalCorridor, int connectionDistance, int slopePerMille) {
        public Terrain {
            if (connectionDistance < 0 || slopePerMille < 0) {
                throw new IllegalArgumentException("negative terrain fact");
            }
        }
    }

    public StructureConnectionProfile {
        Objects.requireNonNull(structureId, "structureId");
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(footprint, "footprint");
        // Copying into an unmodifiable list keeps later changes to the caller's list out of the
        // profile, and it throws on a null list or a null element.
        entries = List.copyOf(entries);
        Objects.requireNonNull(vehicle, "vehicle");
        Objects.requireNonNull(terrain, "terrain");
        Objects.requireNonNull(explicitRoadClass, "explicitRoadClass");
        if (entries.isEmpty()) {
            throw new IllegalArgumentException("profile without entrance");
        }
        if (clusterMembers < 1) {
            throw new IllegalArgumentException("cluster without members");
        }
        // Entrances are relative to the minimum corner, so the box runs from 0 to size minus one:
        // a 48-wide footprint accepts a north entrance at z 0 whose opening stays within x 0..47.
        BlockBox local = new BlockBox(0, 0, 0, footprint.width() - 1, footprint.height() - 1, footprint.depth() - 1);
        for (EntryPoint entry : entries) {
            if (!entry.isExactOutwardFaceOf(local)) {
                throw new IllegalArgumentException("entrance not on an outward face of the footprint");
            }
        }
    }

    /** Widest entrance. */
    public int entranceWidth() {
        // The zero start never survives, because the constructor guarantees at least one entry and
        // every width is at least one.
        int widest = 0;
        for (EntryPoint entry : entries) {
            widest = Math.max(widest, entry.width());
        }
        return widest;
    }

    public String rootSha256() {
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:structure-connection-profile:v1")
                .put(structureId.toString())
                .put(role.name())
                .put(footprint.width()).put(footprint.height()).put(footprint.depth())
                .put(entries.size());
        // The entry count goes in before the entries, and the entries go in list order, so
        // reordering the entrances changes the hash input.
        for (EntryPoint entry : entries) {
            hash.put(entry.x()).put(entry.y()).put(entry.z()).put(entry.orientation().name()).put(entry.width());
        }
        return hash.put(vehicle.access().name()).put(vehicle.clearanceWidth()).put(vehicle.clearanceHeight())
                .put(clusterMembers)
                .put(terrain.hasSafeLocalCorridor()).put(terrain.connectionDistance()).put(terrain.slopePerMille())
                .put(explicitRoadClass.map(RoadClass::name).orElse("<none>"))
                .finish();
    }
}
