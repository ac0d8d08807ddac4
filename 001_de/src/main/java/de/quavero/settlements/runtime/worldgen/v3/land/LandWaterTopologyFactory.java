/*
 * Produces the land/water topology record for a zone topology. create returns the delegated form
 * at once: a native ocean placeholder, no rivers or lakes, non-synthetic certificates and a zero
 * audit. createLegacy loops over attempts, and each one derives a salt from the world seed and the
 * attempt number. From that salt it builds an ocean wedge, a river and lakes, then audits them by
 * sampling a throwaway LandWaterTopology that holds the same fields. It builds the real candidate
 * and keeps it only if every certificate square is provably dry. Certificates are computed once
 * and shared by every attempt, and the same seed and topology always give the same result.
 */
package de.quavero.settlements.runtime.worldgen.v3.land;

import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.zone.ZoneTopologyV4;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the land/water topology of a C3 blueprint.
 *
 * <p>The current topology delegates nature to the generator's native terrain: it carries no
 * synthetic water, and its five certificates (one per zone, centred on the zone's progression
 * anchor) are planning anchors only.
 *
 * <p>The legacy topology (C0 to C2) is synthetic: an open-ocean wedge biting into the outer ring
 * from a seeded direction, one meandering river across the shared ring and a few lakes, none of
 * which may touch a certificate square. Its audit is measured by sampling the fields on a grid;
 * an attempt whose certificates are not provably dry or whose audit fails is retried with the
 * next attempt's salt.
 */
public final class LandWaterTopologyFactory {
    static final String LEGACY_CONTRACT_ID = "b7_settlements:city_world/land_water_v1";
    /**
     * The attempt number also shapes the ocean: intrusion falls by 0.01 per attempt and is zero
     * from attempt 20 on, so later attempts keep the tip on the audit edge and differ only by
     * salt.
     */
    static final int MAXIMUM_ATTEMPTS = 64;
    /**
     * Spacing of the audit grid and of the samples along each dry-passage ray.
     */
    static final int AUDIT_GRID_STEP_BLOCKS = 128;
    static final int AUDIT_ANGULAR_SAMPLES_PER_BAND = 64;
    /**
     * Sixteen sectors of 22.5 degrees each. They are shared by the certificate sectors, the
     * winding test on ocean components and the dry-passage rays.
     */
    static final int DRY_PASSAGE_SECTORS = 16;
    private static final long OCEAN_SALT = 0x4F4345414E5F5633L;
    private static final long RIVER_SALT = 0x52495645525F5633L;
    private static final long LAKE_SALT = 0x4C414B455F5F5633L;
    private static final int LAKE_COUNT = 3;

    private LandWaterTopologyFactory() {
    }

    /**
     * No sampling and no retry. The result uses the seed only as a stored field and the topology
     * only through its progression anchors.
     */
    public static LandWaterTopology create(long worldSeed, ZoneTopologyV4 topology) {
        return new LandWaterTopology(
                LandWaterTopology.CURRENT_SCHEMA_VERSION,
                LandWaterTopology.TOPOLOGY_VERSION,
                LandWaterTopology.CONTRACT_ID,
                LandWaterTopology.NatureAuthority.DELEGATED_NATIVE,
                worldSeed,
                0,
                delegatedOcean(),
                List.of(),
                List.of(),
                certificates(topology, false),
                emptyAudit());
    }

    public static LandWaterTopology createLegacy(long worldSeed, ZoneTopologyV4 topology) {
        List<LandWaterTopology.LandComponentCertificate> certificates = certificates(topology, true);
        for (int attempt = 0; attempt < MAXIMUM_ATTEMPTS; attempt++) {
            // Multiplying the attempt before the XOR spreads successive attempts far apart before
            // mix64; attempt 0 mixes the bare world seed.
            long salt = CityWorldV3Math.mix64(worldSeed ^ attempt * 0x9E3779B97F4A7C15L);
            LandWaterTopology.OceanField ocean = legacyOcean(salt, topology, attempt);
            List<LandWaterTopology.RiverField> rivers = legacyRivers(salt, topology, certificates);
            // Lakes come after the river because each lake is checked against the river chosen
            // here.
            List<LandWaterTopology.LakeField> lakes = legacyLakes(salt, topology, certificates, rivers);
            // The audit is measured before the candidate exists, so the audit stored in the record
            // describes exactly these fields.
            LandWaterTopology.TopologyAudit audit = audit(topology, ocean, rivers, lakes, certificates);
            LandWaterTopology candidate;
            try {
                candidate = new LandWaterTopology(
                        LandWaterTopology.CURRENT_SCHEMA_VERSION,
                        1,
                        LEGACY_CONTRACT_ID,
                        LandWaterTopology.NatureAuthority.SYNTHETIC_V1,
                        worldSeed,
                        attempt,
                        ocean,
                        rivers,
                        lakes,
                        certificates,
                        audit);
            } catch (IllegalArgumentException rejected) {
                // The record constructor refused this combination. The next attempt brings a new
                // salt and, for the first 20 attempts, a shallower ocean tip.
                continue;
            }
            // The check is repeated on the built record, which samples the fields the way callers
            // will.
            if (allCertified(candidate, certificates)) {
                return candidate;
            }
        }
        // Reached only when all 64 attempts were either refused by the constructor or left some
        // certificate square possibly wet.
        throw new IllegalStateException("no legacy land/water topology certified all five zones within "
                + MAXIMUM_ATTEMPTS + " attempts");
    }

    private static boolean allCertified(
            LandWaterTopology topology,
            List<LandWaterTopology.LandComponentCertificate> certificates) {
        // Fails on the first certificate whose square the topology cannot prove dry; an empty list
        // passes.
        for (LandWaterTopology.LandComponentCertificate certificate : certificates) {
            if (!topology.guaranteesDrySquare(certificate.centerX(), certificate.centerZ(),
                    certificate.halfExtentBlocks())) {
                return false;
            }
        }
        return true;
    }

    /** One certificate per zone, centred on the zone's progression anchor. */
    private static List<LandWaterTopology.LandComponentCertificate> certificates(
            ZoneTopologyV4 topology, boolean synthetic) {
        List<LandWaterTopology.LandComponentCertificate> certificates = new ArrayList<>();
        for (ZoneLayoutSnapshot.TraderAnchor anchor : topology.progressionAnchors()) {
            // The offsets are computed in long so that anchor minus origin cannot overflow int.
            long dx = (long) anchor.x() - topology.origin().x();
            long dz = (long) anchor.z() - topology.origin().z();
            // Every certificate uses the required half-extent and transition, and its three flags
            // all equal synthetic. The sector is that of the anchor as seen from the origin.
            certificates.add(new LandWaterTopology.LandComponentCertificate(
                    anchor.zone(),
                    anchor.x(),
                    anchor.z(),
                    LandWaterTopology.REQUIRED_CERTIFICATE_HALF_EXTENT_BLOCKS,
                    LandWaterTopology.REQUIRED_TRANSITION_BLOCKS,
                    synthetic,
                    synthetic,
                    synthetic,
                    sector(dx, dz)));
        }
        // One certificate per anchor, in the topology's anchor order, returned as an unmodifiable
        // copy.
        return List.copyOf(certificates);
    }

    /** The sixteenth of a turn the offset points into; the origin itself is sector 0. */
    private static int sector(long dx, long dz) {
        // The bitwise OR is zero only when both offsets are zero.
        if ((dx | dz) == 0L) {
            return 0;
        }
        double turns = Math.atan2(dz, dx) / (2.0D * Math.PI);
        // Adding 0.5 before floor rounds to the nearest sector, and floorMod folds negatives back
        // into 0..15. (1, 1) gives 0.125 turns, 2.5 and sector 2. (1, -1) gives -0.125 turns,
        // -1.5, floor -2 and sector 14.
        return Math.floorMod((int) Math.floor(turns * DRY_PASSAGE_SECTORS + 0.5D), DRY_PASSAGE_SECTORS);
    }

    /**
     * Every numeric field is zero and both flags are false, because the native mode carries no
     * parameters.
     */
    private static LandWaterTopology.OceanField delegatedOcean() {
        return new LandWaterTopology.OceanField(LandWaterTopology.OceanMode.DELEGATED_NATIVE,
                0L, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false);
    }

    private static LandWaterTopology.TopologyAudit emptyAudit() {
        return new LandWaterTopology.TopologyAudit(0, 0, 0, 0, 0, 0, 0.0D, 0, 0, 0, 0.0D, 0, 0);
    }

    /**
     * The wedge's tip lies on a seeded direction, inside the audit disk by a share of its radius
     * that shrinks with every attempt; the wedge opens away from the origin.
     */
    private static LandWaterTopology.OceanField legacyOcean(long salt, ZoneTopologyV4 topology, int attempt) {
        int radius = topology.auditOuterRadiusBlocks();
        // A seeded direction in sixteenths of a turn; floorMod keeps a negative int cast from
        // producing a negative sector.
        int outward = Math.floorMod((int) CityWorldV3Math.mix64(salt ^ OCEAN_SALT), 16);
        // The field's direction points from the tip back toward the origin.
        int direction = (outward + 8) & 15;
        // The angle is outward times 22.5 degrees. For example, outward 3 puts the tip at 67.5
        // degrees and makes direction 11.
        double angle = outward * (Math.PI / 8.0D);
        double intrusion = Math.max(0.0D, 0.2D - attempt * 0.01D);
        // With a radius of 4096, attempt 0 has intrusion 0.2 and puts the tip at 3277 blocks.
        // Attempt 5 has intrusion 0.15 and puts it at 3482. From attempt 20 on, the tip sits on
        // the audit edge.
        int tipDistance = (int) Math.round(radius * (1.0D - intrusion));
        int offsetX = topology.origin().x() + (int) Math.round(Math.cos(angle) * tipDistance);
        int offsetZ = topology.origin().z() + (int) Math.round(Math.sin(angle) * tipDistance);
        return new LandWaterTopology.OceanField(
                LandWaterTopology.OceanMode.NOISY_OPEN_COAST,
                CityWorldV3Math.mix64(salt ^ OCEAN_SALT) | 1L,
                1_024,
                384,
                128,
                direction,
                offsetX,
                offsetZ,
                0,
                32_768,
                96,
                64,
                false,
                false);
    }

    /** One radial river across the shared ring, between two zone anchors, clear of every certificate. */
    private static List<LandWaterTopology.RiverField> legacyRivers(
            long salt,
            ZoneTopologyV4 topology,
            List<LandWaterTopology.LandComponentCertificate> certificates) {
        // The anchor list is indexed by each zone's progression index, so it is read as being in
        // progression order.
        List<ZoneLayoutSnapshot.TraderAnchor> anchors = topology.progressionAnchors();
        ZoneLayoutSnapshot.TraderAnchor first = anchors.get(MacroZone.BURNT_FOREST.progressionIndex());
        ZoneLayoutSnapshot.TraderAnchor second = anchors.get(MacroZone.DESERT.progressionIndex());
        // Halfway between the two anchors, on their mean radius.
        double firstAngle = Math.atan2(first.z() - topology.origin().z(), first.x() - topology.origin().x());
        double secondAngle = Math.atan2(second.z() - topology.origin().z(), second.x() - topology.origin().x());
        // Wrapping the difference through sin and cos gives the shorter signed arc in (-π, π], so
        // the midpoint never falls on the far side. Anchors at 170 and -170 degrees give delta 20
        // and a midpoint of 180 degrees.
        double delta = Math.atan2(Math.sin(secondAngle - firstAngle), Math.cos(secondAngle - firstAngle));
        double angle = firstAngle + delta / 2.0D;
        double radius = (Math.hypot(first.x() - topology.origin().x(), first.z() - topology.origin().z())
                + Math.hypot(second.x() - topology.origin().x(), second.z() - topology.origin().z())) / 2.0D;
        int centerX = topology.origin().x() + (int) Math.round(Math.cos(angle) * radius);
        int centerZ = topology.origin().z() + (int) Math.round(Math.sin(angle) * radius);
        // The river angle rounded to sixteenths of a turn: 180 degrees gives 8, and negative
        // angles fold up, so -22.5 degrees gives 15.
        int direction = Math.floorMod((int) Math.round(angle / (Math.PI / 8.0D)), 16);
        LandWaterTopology.RiverField river = new LandWaterTopology.RiverField(
                CityWorldV3Math.mix64(salt ^ RIVER_SALT) | 1L,
                direction,
                centerX,
                centerZ,
                512,
                6,
                3,
                256,
                24);
        // If the river reaches any certificate square, the whole river is dropped; within an
        // attempt there is no second placement.
        for (LandWaterTopology.LandComponentCertificate certificate : certificates) {
            if (river.intersects(certificate.centerX() - certificate.halfExtentBlocks(),
                    certificate.centerZ() - certificate.halfExtentBlocks(),
                    certificate.centerX() + certificate.halfExtentBlocks(),
                    certificate.centerZ() + certificate.halfExtentBlocks())) {
                return List.of();
            }
        }
        return List.of(river);
    }

    /** Up to three seeded lakes inside the audit disk, clear of certificates and the river. */
    private static List<LandWaterTopology.LakeField> legacyLakes(
            long salt,
            ZoneTopologyV4 topology,
            List<LandWaterTopology.LandComponentCertificate> certificates,
            List<LandWaterTopology.RiverField> rivers) {
        int radius = topology.auditOuterRadiusBlocks();
        List<LandWaterTopology.LakeField> lakes = new ArrayList<>();
        for (int index = 0; index < LAKE_COUNT; index++) {
            // Each lake index gets its own odd salt, and XOR with 1 to 4 below draws separate
            // values from it.
            long lakeSalt = CityWorldV3Math.mix64(salt ^ LAKE_SALT ^ index * 0xD1B54A32D192ED03L) | 1L;
            double angle = CityWorldV3Math.unit(lakeSalt) * 2.0D * Math.PI;
            // Lake centres lie between 0.3 and 0.9 of the audit radius, so no centre sits at the
            // origin or beyond the disk.
            double distance = (0.3D + CityWorldV3Math.unit(lakeSalt ^ 1L) * 0.6D) * radius;
            int centerX = topology.origin().x() + (int) Math.round(Math.cos(angle) * distance);
            int centerZ = topology.origin().z() + (int) Math.round(Math.sin(angle) * distance);
            // unit is below 1, so both radii lie in 24..71 and the following value lies in 2..7;
            // the edge noise is fixed at 8.
            LandWaterTopology.LakeField lake = new LandWaterTopology.LakeField(
                    lakeSalt,
                    centerX,
                    centerZ,
                    24 + (int) (CityWorldV3Math.unit(lakeSalt ^ 2L) * 48.0D),
                    24 + (int) (CityWorldV3Math.unit(lakeSalt ^ 3L) * 48.0D),
                    2 + (int) (CityWorldV3Math.unit(lakeSalt ^ 4L) * 6.0D),
                    8);
            boolean clear = true;
            for (LandWaterTopology.LandComponentCertificate certificate : certificates) {
                if (lake.intersects(certificate.centerX() - certificate.halfExtentBlocks(),
                        certificate.centerZ() - certificate.halfExtentBlocks(),
                        certificate.centerX() + certificate.halfExtentBlocks(),
                        certificate.centerZ() + certificate.halfExtentBlocks())) {
                    clear = false;
                    break;
                }
            }
            for (LandWaterTopology.RiverField river : rivers) {
                // The river test uses a square around the centre sized by the larger radius plus
                // the edge noise; a 71 by 40 lake gives a reach of 79.
                int reach = Math.max(lake.radiusXBlocks(), lake.radiusZBlocks()) + lake.edgeNoiseBlocks();
                if (river.intersects(centerX - reach, centerZ - reach, centerX + reach, centerZ + reach)) {
                    clear = false;
                }
            }
            // A rejected lake is dropped rather than moved, so an attempt keeps anywhere from zero
            // to three lakes.
            if (clear) {
                lakes.add(lake);
            }
        }
        return List.copyOf(lakes);
    }

    /**
     * Measures the synthetic fields on a grid over the audit disk: water cell counts, the ocean's
     * share and components, whether a component winds around the origin, the largest ocean share
     * on any ring, the number of dry radial passages and the certified zones.
     */
    private static LandWaterTopology.TopologyAudit audit(
            ZoneTopologyV4 topology,
            LandWaterTopology.OceanField ocean,
            List<LandWaterTopology.RiverField> rivers,
            List<LandWaterTopology.LakeField> lakes,
            List<LandWaterTopology.LandComponentCertificate> certificates) {
        // The sampler of an unchecked topology: the same fields the candidate will hold.
        LandWaterTopology sampler = new LandWaterTopology(
                LandWaterTopology.CURRENT_SCHEMA_VERSION, 1, LEGACY_CONTRACT_ID,
                LandWaterTopology.NatureAuthority.SYNTHETIC_V1, topology.worldSeed(), 0,
                ocean, rivers, lakes, certificates, passingAudit());
        int radius = topology.auditOuterRadiusBlocks();
        int originX = topology.origin().x();
        int originZ = topology.origin().z();
        int step = AUDIT_GRID_STEP_BLOCKS;
        // Integer division: a radius of 4096 with a step of 128 gives 32 cells per side, and any
        // remainder of the radius beyond the last whole step is not sampled.
        int cellsPerSide = radius / step;
        int sampled = 0;
        int oceanCells = 0;
        int riverCells = 0;
        int scenicCells = 0;
        Set<Long> oceanGrid = new HashSet<>();
        for (int gx = -cellsPerSide; gx <= cellsPerSide; gx++) {
            for (int gz = -cellsPerSide; gz <= cellsPerSide; gz++) {
                // Keeps only grid points inside the disk of cellsPerSide cells; the long products
                // cannot overflow.
                if ((long) gx * gx + (long) gz * gz > (long) cellsPerSide * cellsPerSide) {
                    continue;
                }
                sampled++;
                LandWaterTopology.WaterClass water = sampler.sample(originX + gx * step, originZ + gz * step).waterClass();
                switch (water) {
                    case OCEAN -> {
                        oceanCells++;
                        // Grid indices rather than block coordinates are stored, so neighbours are
                        // found by adding or subtracting one.
                        oceanGrid.add(key(gx, gz));
                    }
                    case RIVER -> riverCells++;
                    case SCENIC_WATER -> scenicCells++;
                    default -> {
                    }
                }
            }
        }
        // Components of ocean cells, and those whose sectors cover the whole turn.
        int components = 0;
        int winding = 0;
        Set<Long> visited = new HashSet<>();
        // Breadth-first flood over 4-connected ocean cells. visited is shared across all starts,
        // so each component is counted once.
        for (long start : oceanGrid) {
            if (!visited.add(start)) {
                continue;
            }
            components++;
            boolean[] sectors = new boolean[DRY_PASSAGE_SECTORS];
            ArrayDeque<Long> queue = new ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                long cell = queue.removeFirst();
                int gx = (int) (cell >> 32);
                int gz = (int) cell;
                // sector depends only on direction, so grid offsets work as well as block offsets.
                sectors[sector(gx, gz)] = true;
                long[] neighbours = {key(gx + 1, gz), key(gx - 1, gz), key(gx, gz + 1), key(gx, gz - 1)};
                for (long neighbour : neighbours) {
                    if (oceanGrid.contains(neighbour) && visited.add(neighbour)) {
                        queue.addLast(neighbour);
                    }
                }
            }
            boolean all = true;
            for (boolean covered : sectors) {
                all &= covered;
            }
            // A component that touches all 16 sectors is counted as winding around the origin.
            if (all) {
                winding++;
            }
        }
        // Largest ocean share on the rings through each core band's middle.
        double maximumShare = 0.0D;
        int inner = 0;
        for (var band : topology.sharedRings().coreBands()) {
            // inner starts at 0 and then takes each band's outer radius, so the bands are read as
            // ordered outward. Bands ending at 1024 and 2048 give rings at 512 and 1536.
            double ringRadius = (inner + band.outerRadiusBlocks()) / 2.0D;
            int oceanSamples = 0;
            for (int sample = 0; sample < AUDIT_ANGULAR_SAMPLES_PER_BAND; sample++) {
                double angle = sample * 2.0D * Math.PI / AUDIT_ANGULAR_SAMPLES_PER_BAND;
                int x = originX + (int) Math.round(Math.cos(angle) * ringRadius);
                int z = originZ + (int) Math.round(Math.sin(angle) * ringRadius);
                if (sampler.sample(x, z).waterClass() == LandWaterTopology.WaterClass.OCEAN) {
                    oceanSamples++;
                }
            }
            // Each of the 64 samples counts as 1/64 of the share.
            maximumShare = Math.max(maximumShare, oceanSamples / (double) AUDIT_ANGULAR_SAMPLES_PER_BAND);
            inner = band.outerRadiusBlocks();
        }
        // A dry passage is a ray from the origin to the audit edge that meets no ocean or coast.
        int dryPassages = 0;
        for (int ray = 0; ray < DRY_PASSAGE_SECTORS; ray++) {
            double angle = ray * 2.0D * Math.PI / DRY_PASSAGE_SECTORS;
            boolean dry = true;
            // A ray stops at its first ocean or coast sample. Distance 0 is the origin for every
            // ray, so a wet origin makes all 16 rays wet.
            for (int distance = 0; distance <= radius && dry; distance += step) {
                int x = originX + (int) Math.round(Math.cos(angle) * distance);
                int z = originZ + (int) Math.round(Math.sin(angle) * distance);
                LandWaterTopology.WaterClass water = sampler.sample(x, z).waterClass();
                dry = water != LandWaterTopology.WaterClass.OCEAN && water != LandWaterTopology.WaterClass.COAST;
            }
            if (dry) {
                dryPassages++;
            }
        }
        int certified = 0;
        for (LandWaterTopology.LandComponentCertificate certificate : certificates) {
            if (sampler.guaranteesDrySquare(certificate.centerX(), certificate.centerZ(),
                    certificate.halfExtentBlocks())) {
                certified++;
            }
        }
        // sampled is raised to at least 1 for the stored count, and the single winding count fills
        // two audit fields.
        return new LandWaterTopology.TopologyAudit(
                step,
                AUDIT_ANGULAR_SAMPLES_PER_BAND,
                Math.max(1, sampled),
                oceanCells,
                riverCells,
                scenicCells,
                sampled == 0 ? 0.0D : oceanCells / (double) sampled,
                components,
                winding,
                winding,
                maximumShare,
                dryPassages,
                certified);
    }

    /** A placeholder audit that passes the synthetic checks, used only to sample unchecked fields. */
    private static LandWaterTopology.TopologyAudit passingAudit() {
        // Dry passages are set to all 16 sectors and certified zones to the full zone count, with
        // every water measure zero.
        return new LandWaterTopology.TopologyAudit(AUDIT_GRID_STEP_BLOCKS, AUDIT_ANGULAR_SAMPLES_PER_BAND, 1,
                0, 0, 0, 0.0D, 0, 0, 0, 0.0D, DRY_PASSAGE_SECTORS, MacroZone.values().length);
    }

    private static long key(int x, int z) {
        // x goes into the high 32 bits and z's bits into the low 32. Masking keeps a negative z
        // from filling the high half with ones, and the flood fill reverses the packing with >> 32
        // and an int cast.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
