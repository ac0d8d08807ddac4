/*
 * Resolves each write of a prepared chunk slice against a verified bundle's material palette and
 * keeps the result together with the slice, preflight and palette roots it was made under.
 * authorize either builds it or returns empty. Each of the two ...AuthorizedFor checks first
 * confirms, through boundTo, that the same bundle and slice are presented again, write for write.
 * Only then does it test surface classification or vehicle geometry. The write list is copied on
 * construction and never changes afterwards.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.surface.RoadSurfaceBlocks;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The writes of one prepared chunk slice, each resolved against the plan's verified material
 * palette, bound to the slice root and the archive preflight root it was authorized under.
 */
public final class AuthorizedChunkWork {
    /** One slice write with the palette material it puts down, in slice order. */
    public record ResolvedWrite(PreparedBlockWrite write, ResolvedMaterial material) {
        /**
         * A write and its material must name the same palette slot; a mismatch throws rather than
         * pairing a block with the wrong role or shape.
         */
        public ResolvedWrite {
            Objects.requireNonNull(write, "write");
            Objects.requireNonNull(material, "material");
            if (!write.materialSlot().equals(material.materialSlot())) {
                throw new IllegalArgumentException("MATERIAL_SLOT_MISMATCH");
            }
        }
    }

    private final String sliceRootSha256;
    private final String archivePreflightRootSha256;
    private final String materialPaletteRootSha256;
    private final List<ResolvedWrite> writes;

    private AuthorizedChunkWork(String sliceRootSha256, String archivePreflightRootSha256,
            String materialPaletteRootSha256, List<ResolvedWrite> writes) {
        this.sliceRootSha256 = sliceRootSha256;
        this.archivePreflightRootSha256 = archivePreflightRootSha256;
        this.materialPaletteRootSha256 = materialPaletteRootSha256;
        this.writes = List.copyOf(writes);
    }

    /**
     * Resolves every write of the slice in the bundle's palette. Empty when a slot is missing or a
     * material was not verified against the live registry, its properties and its shape.
     */
    public static Optional<AuthorizedChunkWork> authorize(VerifiedRoadPlanBundle bundle, PreparedChunkSlice slice) {
        if (bundle == null || slice == null) return Optional.empty();
        ArrayList<ResolvedWrite> resolved = new ArrayList<>(slice.writes().size());
        for (PreparedBlockWrite write : slice.writes()) {
            // A slot the palette does not hold resolves to null here. That, like any unverified
            // flag, rejects the whole slice rather than skipping the write.
            ResolvedMaterial material = bundle.materialPalette().material(write.materialSlot()).orElse(null);
            if (material == null || !material.registryVerified() || !material.propertiesVerified()
                    || !material.shapeVerified()) return Optional.empty();
            resolved.add(new ResolvedWrite(write, material));
        }
        // The roots are read from the same bundle and slice at authorization time, so later checks
        // can spot a different bundle or slice by comparing them.
        return Optional.of(new AuthorizedChunkWork(slice.rootSha256(), bundle.archivePreflight().rootSha256(),
                bundle.materialPalette().rootSha256(), resolved));
    }

    public String sliceRootSha256() {
        return sliceRootSha256;
    }

    public String archivePreflightRootSha256() {
        return archivePreflightRootSha256;
    }

    public List<ResolvedWrite> writes() {
        return writes;
    }

    /**
     * Bound to this bundle and slice; every SURFACE write puts down a road surface block and no
     * EXCAVATE write does.
     */
    public boolean surfaceClassificationAuthorizedFor(VerifiedRoadPlanBundle bundle, PreparedChunkSlice slice) {
        if (!boundTo(bundle, slice)) return false;
        for (ResolvedWrite resolved : writes) {
            boolean surface = RoadSurfaceBlocks.isSurfaceBlockId(resolved.material().blockId());
            WritePhase phase = resolved.write().phase();
            // && binds tighter than ||, so this fails on a SURFACE write without a surface block
            // or an EXCAVATE write with one; writes in other phases are not tested.
            if (phase == WritePhase.SURFACE && !surface || phase == WritePhase.EXCAVATE && surface) return false;
        }
        return true;
    }

    /**
     * Bound to this bundle and slice; every column carries at most one surface write, and the
     * surface tops of neighbouring columns differ by at most half a block, so a vehicle can pass.
     */
    public boolean vehicleGeometryAuthorizedFor(VerifiedRoadPlanBundle bundle, PreparedChunkSlice slice) {
        if (!boundTo(bundle, slice)) return false;
        Map<Long, Integer> topHalfBlocks = new HashMap<>();
        for (ResolvedWrite resolved : writes) {
            PreparedBlockWrite write = resolved.write();
            if (write.phase() != WritePhase.SURFACE) continue;
            // Heights are counted in half blocks. A full block at y=64 tops out at 130 and a
            // bottom slab at y=64 at 129, so a slab next to a full block at the same y differs by
            // 1 and passes.
            int top = write.y() * 2 + (write.materialVariant() == MaterialVariant.BOTTOM_SLAB ? 1 : 2);
            // put returns the previous top, so a second SURFACE write in the same column fails the
            // check.
            if (topHalfBlocks.put(column(write.x(), write.z()), top) != null) return false;
        }
        for (Map.Entry<Long, Integer> entry : topHalfBlocks.entrySet()) {
            int x = (int) (entry.getKey() >> 32);
            int z = (int) (long) entry.getKey();
            // Checking only the +x and +z neighbours still compares every adjacent pair once,
            // because the other direction is seen from the neighbour's own entry. Columns without
            // a SURFACE write are skipped.
            int[][] neighbours = {{1, 0}, {0, 1}};
            for (int[] step : neighbours) {
                Integer other = topHalfBlocks.get(column(x + step[0], z + step[1]));
                if (other != null && Math.abs(other - entry.getValue()) > 1) return false;
            }
        }
        return true;
    }

    private boolean boundTo(VerifiedRoadPlanBundle bundle, PreparedChunkSlice slice) {
        // The write counts are compared first so the index loop below never runs past either list.
        if (bundle == null || slice == null || !sliceRootSha256.equals(slice.rootSha256())
                || !archivePreflightRootSha256.equals(bundle.archivePreflight().rootSha256())
                || !materialPaletteRootSha256.equals(bundle.materialPalette().rootSha256())
                || writes.size() != slice.writes().size()) return false;
        for (int index = 0; index < writes.size(); index++) {
            if (!writes.get(index).write().equals(slice.writes().get(index))) return false;
        }
        return true;
    }

    private static long column(int x, int z) {
        // z is masked to its unsigned 32 bits so a negative z does not fill the high half. For
        // x=1, z=-1 this packs to 0x00000001FFFFFFFF, and the casts in
        // vehicleGeometryAuthorizedFor recover both values.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
