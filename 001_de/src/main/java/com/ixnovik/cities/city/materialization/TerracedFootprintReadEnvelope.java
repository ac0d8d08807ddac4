/*
 * Computes, without a world, a relative box that holds every selected functional material's
 * placement footprint at the origin in each rotation its policy allows. It also records the
 * offsets a guard footprint needs left empty. derive resolves each functional role's variant,
 * derives the footprint for each rotation, charges a shared reference budget and grows an Extent.
 * The constructor then freezes that Extent into bounds, a radius and a SHA-256 root. The verify
 * methods later confirm that prepared materials and the current active registry snapshot still
 * match the roots captured at derivation.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.materialization.SupplementalBlockStateContract.PlacementFootprint;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.MinecraftMirror;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.MinecraftRotation;
import com.ixnovik.cities.city.terrace.material.TerraceMaterialPalette;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

/**
 * Exact, bounded relative read envelope covering every selected functional
 * material footprint in each of its allowed rotations.
 */
public final class TerracedFootprintReadEnvelope {
    public static final String SCHEMA =
            "dtc-cities:terraced-footprint-read-envelope:v2-exact-guard-reservations";
    /**
     * Every included offset must lie within ±8 on each axis, so the radius ranges from 1 to 8 and
     * the halo from 2 to 9.
     */
    public static final int MAX_RELATIVE_RADIUS = 8;
    public static final long MAX_FOOTPRINT_REFERENCES = 32_768L;

    private final String materialsRoot;
    private final String registryRoot;
    private final String paletteRoot;
    private final String root;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;
    private final int radius;
    private final long references;
    private final List<BlockPos> guardEmptyOffsets;

    private TerracedFootprintReadEnvelope(
            TerracedFunctionalBlockPlan.PreparedMaterials materials,
            Extent extent) {
        materialsRoot = materials.rootSha256();
        registryRoot = materials.activeRegistryRootSha256();
        paletteRoot = materials.paletteRootSha256();
        minX = extent.minX;
        minY = extent.minY;
        minZ = extent.minZ;
        maxX = extent.maxX;
        maxY = extent.maxY;
        maxZ = extent.maxZ;
        radius = Math.max(Math.max(Math.max(-minX, -minY), -minZ),
                Math.max(Math.max(maxX, maxY), maxZ));
        // Radius is the largest distance from the origin on any axis. Mins of -1,-1,0 and maxes of
        // 2,0,1 give 2.
        require(radius >= 1 && radius <= MAX_RELATIVE_RADIUS,
                "Functional footprint radius exceeds bounded palette contract");
        references = extent.references;
        // The copy keeps the TreeSet's x, y, z order, so hashing the offsets is deterministic.
        guardEmptyOffsets = List.copyOf(extent.guardEmptyOffsets);
        Digest digest = new Digest().text(SCHEMA).text(materialsRoot)
                .text(registryRoot);
        digest.number(minX).number(minY).number(minZ).number(maxX)
                .number(maxY).number(maxZ);
        // The halo is hashed alongside the radius even though it is always radius plus one.
        digest.number(radius).number(haloRadius());
        digest.number(guardEmptyOffsets.size());
        guardEmptyOffsets.forEach(pos -> digest.number(pos.m_123341_())
                .number(pos.m_123342_()).number(pos.m_123343_()));
        root = digest.finish();
    }

    /** Derives the envelope from prepared materials placed at the origin, without touching a world. */
    public static TerracedFootprintReadEnvelope derive(
            TerracedFunctionalBlockPlan.PreparedMaterials materials) {
        Objects.requireNonNull(materials, "prepared functional materials");
        requireRegistry(materials.activeRegistryRootSha256());
        Extent extent = new Extent();
        // Two references are charged for the two seed positions that follow: the origin and the
        // m_7495_ result of the origin.
        extent.charge(2L);
        extent.include(BlockPos.f_121853_);
        extent.include(BlockPos.f_121853_.m_7495_());
        for (TerracedRoadMaterials.Functional role
                : TerracedRoadMaterials.Functional.values()) {
            TerraceMaterialPalette.Variant variant =
                    materials.selectedVariant(role);
            // NONE and NEIGHBOR_CONNECTED variants are derived once, unrotated. HORIZONTAL
            // variants are derived once for each MinecraftRotation value.
            MinecraftRotation[] cases = switch (variant.rotationPolicy()) {
                case NONE, NEIGHBOR_CONNECTED ->
                        new MinecraftRotation[] { MinecraftRotation.NONE };
                case HORIZONTAL -> MinecraftRotation.values();
            };
            for (MinecraftRotation rotation : cases) {
                // Each derivation charges the variant's declared write, reserved, clearance and
                // support cell counts. Overflow throws, and the sum must fit the remaining
                // 32,768-reference budget.
                extent.charge(Math.addExact(Math.addExact(Math.addExact(
                        (long) variant.blockStateWriteCells().size(),
                        (long) variant.reservedOccupiedCells().size()),
                        variant.clearanceVolume().cellCount()),
                        variant.supportFootprint().cellCount()));
                PlacementFootprint footprint =
                        RegistryResolvedSupplementalClosure.deriveFootprint(
                                BlockPos.f_121853_, variant,
                                MinecraftMirror.NONE, rotation);
                footprint.setCells().forEach(extent::include);
                footprint.reservationCells().forEach(extent::include);
                footprint.airCells().forEach(extent::include);
                footprint.supportCells().forEach(
                        requirement -> extent.include(requirement.position()));
                // A guard footprint fails once a rotation other than NONE is reached, so its empty
                // offsets stay tied to a single world orientation.
                if (role == TerracedRoadMaterials.Functional.GUARD) {
                    require(rotation == MinecraftRotation.NONE,
                            "Connected guard reservation must have one world-relative orientation");
                    extent.guardEmptyOffsets.addAll(requiredEmptyOffsets(footprint));
                }
            }
        }
        TerracedFootprintReadEnvelope envelope =
                new TerracedFootprintReadEnvelope(materials, extent);
        // The new envelope is checked right away, which captures the active registry a second
        // time.
        envelope.verify(materials);
        return envelope;
    }

    /**
     * Checks the material binding first, then takes a fresh registry snapshot and compares roots.
     */
    public void verify(TerracedFunctionalBlockPlan.PreparedMaterials materials) {
        verifyMaterialBinding(materials);
        requireRegistry(registryRoot);
    }

    /** Verifies material, registry and palette identity without re-checking the active registry. */
    public void verifyMaterialBinding(
            TerracedFunctionalBlockPlan.PreparedMaterials materials) {
        Objects.requireNonNull(materials, "prepared functional materials");
        require(materialsRoot.equals(materials.rootSha256())
                        && registryRoot.equals(materials.activeRegistryRootSha256())
                        && paletteRoot.equals(materials.paletteRootSha256()),
                "Footprint read envelope belongs to another material or registry epoch");
    }

    public void verify(TerracedFunctionalBlockPlan blockPlan) {
        verify(Objects.requireNonNull(blockPlan, "functional block plan").materials());
    }

    public String materialsRootSha256() { return materialsRoot; }
    public String registryRootSha256() { return registryRoot; }
    public String materialPaletteRootSha256() { return paletteRoot; }
    public String rootSha256() { return root; }
    public int minimumX() { return minX; }
    public int minimumY() { return minY; }
    public int minimumZ() { return minZ; }
    public int maximumX() { return maxX; }
    public int maximumY() { return maxY; }
    public int maximumZ() { return maxZ; }
    public int radius() { return radius; }
    public int haloRadius() { return Math.addExact(radius, 1); }
    public long footprintReferenceCount() { return references; }
    public List<BlockPos> guardEmptyOffsets() { return guardEmptyOffsets; }
    /**
     * Returns reservation and air cells that are neither set cells nor support positions, with
     * each one passed through m_7949_. The result is deduplicated and sorted by x, y, z. For
     * example, reservations {(0,0,0),(0,1,0)}, air {(0,1,0)} and set {(0,0,0)} yield [(0,1,0)].
     */
    static List<BlockPos> requiredEmptyOffsets(PlacementFootprint footprint) {
        Objects.requireNonNull(footprint, "exact guard footprint");
        // The sum is taken in long and capped before any set is copied.
        require((long) footprint.reservationCells().size()
                        + footprint.airCells().size()
                        + footprint.supportCells().size()
                        + footprint.setCells().size()
                        <= MAX_FOOTPRINT_REFERENCES,
                "Guard footprint projection exceeds the existing material preparation budget");
        Set<BlockPos> support = footprint.supportCells().stream()
                .map(cell -> cell.position())
                .collect(Collectors.toSet());
        // Ordering and duplicate removal go through this comparator, not through equals.
        Set<BlockPos> offsets = new TreeSet<>(Comparator
                .comparingInt(Vec3i::m_123341_)
                .thenComparingInt(Vec3i::m_123342_)
                .thenComparingInt(Vec3i::m_123343_));
        for (Set<BlockPos> exclusions : List.of(footprint.reservationCells(),
                footprint.airCells())) {
            for (BlockPos pos : exclusions) {
                if (!footprint.setCells().contains(pos) && !support.contains(pos)) {
                    offsets.add(pos.m_7949_());
                }
            }
        }
        return List.copyOf(offsets);
    }
    /**
     * All six bounds are inclusive.
     */
    public boolean containsRelative(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }
    public boolean runtimeEligible() { return false; }
    public boolean authorizesMaterialization() { return false; }

    /**
     * Captures a new snapshot on every call, so a registry change after derivation makes verify
     * fail.
     */
    private static void requireRegistry(String expectedRoot) {
        require(expectedRoot.equals(ActiveBlockRegistrySnapshot.capture().rootSha256()),
                "Footprint read envelope active registry differs from its prepared epoch");
    }

    private static final class Extent {
        int minX; int minY; int minZ; int maxX; int maxY; int maxZ;
        long references;
        final Set<BlockPos> guardEmptyOffsets = new TreeSet<>(
                Comparator.comparingInt(Vec3i::m_123341_)
                        .thenComparingInt(Vec3i::m_123342_)
                        .thenComparingInt(Vec3i::m_123343_));
        void charge(long count) {
            // Comparing against the remaining budget keeps the running total from overflowing.
            require(count >= 0L && count <= MAX_FOOTPRINT_REFERENCES - references,
                    "Functional footprint read-envelope reference budget exceeded");
            references += count;
        }
        /**
         * Any offset beyond ±8 throws. Bounds start at zero, so the box always contains the
         * origin.
         */
        void include(BlockPos pos) {
            int x = pos.m_123341_(); int y = pos.m_123342_(); int z = pos.m_123343_();
            require(x >= -MAX_RELATIVE_RADIUS && x <= MAX_RELATIVE_RADIUS
                    && y >= -MAX_RELATIVE_RADIUS && y <= MAX_RELATIVE_RADIUS
                    && z >= -MAX_RELATIVE_RADIUS && z <= MAX_RELATIVE_RADIUS,
                    "Functional footprint escapes bounded relative coordinates");
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        }
    }

    private static final class Digest {
        private final MessageDigest digest;
        Digest() {
            try { digest = MessageDigest.getInstance("SHA-256"); }
            catch (NoSuchAlgorithmException exception) { throw new AssertionError(exception); }
        }
        /**
         * Writes big-endian and returns this, so calls can be chained.
         */
        Digest number(int value) {
            digest.update((byte) (value >>> 24)); digest.update((byte) (value >>> 16));
            digest.update((byte) (value >>> 8)); digest.update((byte) value); return this;
        }
        /**
         * Length-prefixed so that adjacent strings cannot run together in the hash.
         */
        Digest text(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            number(bytes.length); digest.update(bytes); return this;
        }
        String finish() { return HexFormat.of().formatHex(digest.digest()); }
    }
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalArgumentException(message);
    }
}
