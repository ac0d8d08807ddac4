/*
 * Pairs a physical structure claim with its write; the compact constructor refuses a null of
 * either, and VerifiedPhysicalStructureSlice checks the write's chunk and position.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;

import java.util.Objects;

/** One prepared write and the physical structure claim it carries out. */
public record PhysicalStructureWriteCoverageBinding(PhysicalStructureClaim claim, PreparedBlockWrite write) {
    public PhysicalStructureWriteCoverageBinding {
        Objects.requireNonNull(claim, "claim");
        Objects.requireNonNull(write, "write");
    }
}
