/*
 * Turns a Snapshot into gzip-compressed bytes and back, using DataOutputStream primitives. The
 * regional capital plan is written first, then each detail plan tagged with its role name. decode
 * mirrors encode field for field, so any change to one write order must be made to the matching
 * read at the same position. Decoding first inflates into a bounded byte array, then parses with
 * list-length caps and recomputes the regional root hash. Finally the Snapshot constructor checks
 * the plan set, and every parse failure becomes DtcV4PlanPersistenceException.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Binary form of the persisted V4 plan snapshot: the regional plan of the five capitals and the
 * terrain detail plans that were planned for it. Decoding is strict: a wrong magic, schema,
 * unknown value or trailing byte fails.
 */
public final class DtcV4PlanSnapshotCodec {
    private static final int MAGIC = 0x44345053; // "D4PS"
    private static final int FORMAT_VERSION = 1;
    /** Upper bound of one decompressed snapshot. */
    static final int MAX_DECODED_BYTES = 64 * 1024 * 1024;
    /**
     * Cap on row spans per protection zone; the other lists are capped by the number of roles or
     * directions instead.
     */
    private static final int MAX_LIST = 1 << 20;

    private DtcV4PlanSnapshotCodec() {
    }

    /** Which capitals a snapshot holds detail plans for. */
    public enum DetailPlanSetKind {
        /** Only the Pine Forest capital was planned in detail (worlds planned before all five). */
        PINE_ONLY,
        /** Every capital role has its detail plan. */
        ALL_CAPITALS
    }

    /** One persisted plan snapshot. */
    public record Snapshot(
            MandatoryCapitalRegionsV4 regionalPlan,
            DetailPlanSetKind detailPlanSetKind,
            Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlansByRole) {
        /**
         * The compact constructor copies the map into an EnumMap, so iteration, and hence
         * encoding, runs in role declaration order whatever map the caller passed; it then wraps
         * the copy unmodifiable.
         */
        public Snapshot {
            Objects.requireNonNull(regionalPlan, "regional plan");
            Objects.requireNonNull(detailPlanSetKind, "detail-plan set kind");
            EnumMap<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> copy =
                    new EnumMap<>(MandatoryCapitalRegionsV4.BiomeRole.class);
            copy.putAll(Objects.requireNonNull(detailPlansByRole, "detail plans by role"));
            // ALL_CAPITALS needs one plan per role and PINE_ONLY exactly one, and in both the Pine
            // Forest key must be present, so pinePlan never returns null. A PINE_ONLY map holding
            // one plan for any other role has the right size but still fails the containsKey test.
            int expected = detailPlanSetKind == DetailPlanSetKind.ALL_CAPITALS
                    ? MandatoryCapitalRegionsV4.BiomeRole.values().length : 1;
            if (copy.size() != expected
                    || !copy.containsKey(MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST)) {
                throw new CapitalTerrainPlanFormatException(
                        "V4 snapshot detail plans do not match its set kind " + detailPlanSetKind);
            }
            // Each plan is checked by requireBoundTo against this regional plan and the role key
            // it is stored under, only after the size and Pine checks have passed.
            copy.forEach((role, plan) -> plan.requireBoundTo(regionalPlan, role));
            detailPlansByRole = Collections.unmodifiableMap(copy);
        }

        /** A snapshot with one detail plan for every capital. */
        public static Snapshot allCapitals(
                MandatoryCapitalRegionsV4 regionalPlan,
                Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlansByRole) {
            return new Snapshot(regionalPlan, DetailPlanSetKind.ALL_CAPITALS, detailPlansByRole);
        }

        /** The Pine Forest capital detail plan, present in every snapshot. */
        public CapitalTerrainPlanV4 pinePlan() {
            return detailPlansByRole.get(MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST);
        }
    }

    /** Encodes a snapshot as gzip-compressed bytes. */
    public static byte[] encode(Snapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the DataOutputStream finishes the gzip stream and writes its trailer, which is
        // why the bytes are taken only after the try block.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeInt(MAGIC);
            out.writeInt(FORMAT_VERSION);
            writeRegional(out, snapshot.regionalPlan());
            // The set kind and role keys are stored by enum name, so renaming a constant makes
            // snapshots written before the rename fail to decode.
            out.writeUTF(snapshot.detailPlanSetKind().name());
            out.writeInt(snapshot.detailPlansByRole().size());
            for (Map.Entry<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> entry
                    : snapshot.detailPlansByRole().entrySet()) {
                out.writeUTF(entry.getKey().name());
                writeDetail(out, entry.getValue());
            }
        } catch (IOException e) {
            // writeUTF throws UTFDataFormatException, an IOException, for strings over 65535
            // encoded bytes, so an oversized id is reported here.
            throw new DtcV4PlanPersistenceException("Cannot encode V4 plan snapshot", e);
        }
        return bytes.toByteArray();
    }

    /** Decodes bytes written by {@link #encode(Snapshot)}. */
    public static Snapshot decode(byte[] encoded) {
        Objects.requireNonNull(encoded, "encoded snapshot");
        byte[] raw;
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(encoded))) {
            // Reading at most one byte past the bound is enough to tell an oversized payload from
            // one of exactly MAX_DECODED_BYTES, without inflating the rest.
            raw = gzip.readNBytes(MAX_DECODED_BYTES + 1);
        } catch (IOException e) {
            throw new DtcV4PlanPersistenceException("V4 plan snapshot is not readable", e);
        }
        if (raw.length > MAX_DECODED_BYTES) {
            throw new DtcV4PlanPersistenceException("V4 plan snapshot exceeds its size bound");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw))) {
            // Magic and format version are compared before anything else is parsed; a mismatch in
            // either stops decoding, with no fallback format.
            if (in.readInt() != MAGIC || in.readInt() != FORMAT_VERSION) {
                throw new DtcV4PlanPersistenceException("Not a V4 plan snapshot of a known format");
            }
            MandatoryCapitalRegionsV4 regional = readRegional(in);
            DetailPlanSetKind kind = DetailPlanSetKind.valueOf(in.readUTF());
            // A count outside 0 to the number of roles is rejected before any plan is read; the
            // exact count the kind needs is checked later by the Snapshot constructor.
            int count = count(in, MandatoryCapitalRegionsV4.BiomeRole.values().length);
            EnumMap<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> plans =
                    new EnumMap<>(MandatoryCapitalRegionsV4.BiomeRole.class);
            for (int i = 0; i < count; i++) {
                MandatoryCapitalRegionsV4.BiomeRole role = MandatoryCapitalRegionsV4.BiomeRole.valueOf(in.readUTF());
                // put returns the previous plan for that role, so a second entry under one role is
                // rejected instead of silently replacing the first.
                if (plans.put(role, readDetail(in)) != null) {
                    throw new DtcV4PlanPersistenceException("Duplicate V4 detail plan for " + role);
                }
            }
            // Nothing may follow the last plan: read returns -1 only at end of input, so one stray
            // byte fails the whole decode.
            if (in.read() != -1) {
                throw new DtcV4PlanPersistenceException("Trailing bytes after V4 plan snapshot");
            }
            return new Snapshot(regional, kind, plans);
        } catch (EOFException e) {
            // EOFException is caught ahead of IOException because it is a subclass; a short input
            // is reported as truncated rather than as merely unreadable.
            throw new DtcV4PlanPersistenceException("Truncated V4 plan snapshot", e);
        } catch (IOException e) {
            throw new DtcV4PlanPersistenceException("V4 plan snapshot is not readable", e);
        } catch (IllegalArgumentException e) {
            // Unknown enum names from valueOf and rejected record arguments end up here.
            // DtcV4PlanPersistenceException thrown inside is unchecked but not an
            // IllegalArgumentException, so it passes through unwrapped.
            throw new DtcV4PlanPersistenceException("Invalid V4 plan snapshot: " + e.getMessage(), e);
        }
    }

    private static void writeRegional(DataOutputStream out, MandatoryCapitalRegionsV4 plan) throws IOException {
        // Field order here is the wire format readRegional expects. The root hash goes last so the
        // reader can compare it with the root it recomputes from everything before it.
        out.writeInt(plan.revision());
        out.writeLong(plan.worldSeed());
        out.writeUTF(plan.dimensionId());
        out.writeUTF(plan.macroLayoutRootSha256());
        out.writeUTF(plan.terrainProfile().id());
        out.writeInt(plan.environmentContractRevision());
        out.writeUTF(plan.environmentProfile());
        out.writeInt(plan.environmentSeamBlendBlocks());
        out.writeInt(plan.hydrologyClearanceBlocks());
        out.writeInt(plan.reliefClearanceBlocks());
        out.writeInt(plan.openBreakClearanceBlocks());
        out.writeInt(plan.anchors().size());
        for (MandatoryCapitalRegionsV4.CapitalRegion anchor : plan.anchors()) {
            out.writeUTF(anchor.stableId());
            out.writeUTF(anchor.biomeRole().name());
            out.writeUTF(anchor.biomeId());
            out.writeInt(anchor.centerX());
            out.writeInt(anchor.centerZ());
            out.writeInt(anchor.spawnX());
            out.writeInt(anchor.spawnZ());
            out.writeInt(anchor.groundY());
            writeBounds(out, anchor.terrainReservation());
            out.writeInt(anchor.gateways().size());
            for (MandatoryCapitalRegionsV4.GatewayRequirement gateway : anchor.gateways()) {
                out.writeUTF(gateway.direction().name());
                writeBounds(out, gateway.bounds());
                out.writeInt(gateway.groundY());
            }
        }
        out.writeInt(plan.protectionZones().size());
        for (MandatoryCapitalRegionsV4.ProtectionZone zone : plan.protectionZones()) {
            out.writeUTF(zone.stableId());
            writeBounds(out, zone.footprint().bounds());
            out.writeInt(zone.footprint().rowSpans().size());
            for (MandatoryCapitalRegionsV4.RowSpan span : zone.footprint().rowSpans()) {
                out.writeInt(span.z());
                out.writeInt(span.minX());
                out.writeInt(span.maxX());
            }
        }
        out.writeUTF(plan.canonicalRootSha256());
    }

    private static MandatoryCapitalRegionsV4 readRegional(DataInputStream in) throws IOException {
        // Reads fields in exactly writeRegional's order; the profile id must resolve to a known
        // CapitalTerrainProfileV4 or decoding stops.
        int revision = in.readInt();
        long seed = in.readLong();
        String dimension = in.readUTF();
        String macroRoot = in.readUTF();
        String profileId = in.readUTF();
        CapitalTerrainProfileV4 profile = CapitalTerrainProfileV4.byId(profileId)
                .orElseThrow(() -> new DtcV4PlanPersistenceException("Unknown V4 terrain profile " + profileId));
        int environmentRevision = in.readInt();
        String environmentProfile = in.readUTF();
        int seamBlend = in.readInt();
        int hydrology = in.readInt();
        int relief = in.readInt();
        int openBreak = in.readInt();
        // Anchor and zone counts are capped at the number of roles and gateway counts at the
        // number of directions, so a corrupt length cannot force large allocations.
        int anchorCount = count(in, MandatoryCapitalRegionsV4.BiomeRole.values().length);
        List<MandatoryCapitalRegionsV4.CapitalRegion> anchors = new ArrayList<>(anchorCount);
        for (int i = 0; i < anchorCount; i++) {
            String stableId = in.readUTF();
            MandatoryCapitalRegionsV4.BiomeRole role = MandatoryCapitalRegionsV4.BiomeRole.valueOf(in.readUTF());
            String biomeId = in.readUTF();
            int centerX = in.readInt();
            int centerZ = in.readInt();
            int spawnX = in.readInt();
            int spawnZ = in.readInt();
            int groundY = in.readInt();
            MandatoryCapitalRegionsV4.Bounds reservation = readBounds(in);
            int gatewayCount = count(in, MandatoryCapitalRegionsV4.Direction.values().length);
            List<MandatoryCapitalRegionsV4.GatewayRequirement> gateways = new ArrayList<>(gatewayCount);
            for (int g = 0; g < gatewayCount; g++) {
                MandatoryCapitalRegionsV4.Direction direction = MandatoryCapitalRegionsV4.Direction.valueOf(in.readUTF());
                // Java evaluates arguments left to right, so readBounds consumes the four bound
                // ints before readInt takes the gateway ground Y, matching the write order.
                gateways.add(new MandatoryCapitalRegionsV4.GatewayRequirement(direction, readBounds(in), in.readInt()));
            }
            anchors.add(new MandatoryCapitalRegionsV4.CapitalRegion(stableId, role, biomeId, centerX, centerZ,
                    spawnX, spawnZ, groundY, reservation, gateways));
        }
        int zoneCount = count(in, MandatoryCapitalRegionsV4.BiomeRole.values().length);
        List<MandatoryCapitalRegionsV4.ProtectionZone> zones = new ArrayList<>(zoneCount);
        for (int i = 0; i < zoneCount; i++) {
            String stableId = in.readUTF();
            MandatoryCapitalRegionsV4.Bounds bounds = readBounds(in);
            // Row spans are capped at MAX_LIST, 1,048,576. Each span is three ints, z then minX
            // then maxX, consumed in argument order.
            int spanCount = count(in, MAX_LIST);
            List<MandatoryCapitalRegionsV4.RowSpan> spans = new ArrayList<>(spanCount);
            for (int s = 0; s < spanCount; s++) {
                spans.add(new MandatoryCapitalRegionsV4.RowSpan(in.readInt(), in.readInt(), in.readInt()));
            }
            zones.add(new MandatoryCapitalRegionsV4.ProtectionZone(
                    stableId, new MandatoryCapitalRegionsV4.Footprint(bounds, spans)));
        }
        // The plan is rebuilt before the stored root is read, so the comparison below checks the
        // recomputed root against the stored one. A content field changed after encoding shows up
        // as a mismatch.
        MandatoryCapitalRegionsV4 plan = new MandatoryCapitalRegionsV4(revision, seed, dimension, macroRoot, profile,
                environmentRevision, environmentProfile, seamBlend, hydrology, relief, openBreak, anchors, zones);
        // The stored root must be the root of what was decoded.
        if (!plan.canonicalRootSha256().equals(in.readUTF())) {
            throw new DtcV4PlanPersistenceException("V4 regional plan root does not match its content");
        }
        return plan;
    }

    private static void writeDetail(DataOutputStream out, CapitalTerrainPlanV4 plan) throws IOException {
        // Each column is written as an int target Y, one zone ordinal byte and an int reservation
        // mask, interleaved per column. readDetail reads exactly bounds.columnCount() columns, so
        // the three arrays must have that length for a round trip.
        out.writeUTF(plan.regionalRootSha256());
        out.writeUTF(plan.role().name());
        CapitalTerrainPlanV4.Bounds bounds = plan.bounds();
        out.writeInt(bounds.minX());
        out.writeInt(bounds.minZ());
        out.writeInt(bounds.maxX());
        out.writeInt(bounds.maxZ());
        out.writeInt(plan.spawnX());
        out.writeInt(plan.spawnZ());
        int[] ys = plan.targetGroundYs();
        byte[] zones = plan.zoneOrdinals();
        int[] masks = plan.reservationMasks();
        for (int i = 0; i < ys.length; i++) {
            out.writeInt(ys[i]);
            out.writeByte(zones[i]);
            out.writeInt(masks[i]);
        }
    }

    private static CapitalTerrainPlanV4 readDetail(DataInputStream in) throws IOException {
        String root = in.readUTF();
        MandatoryCapitalRegionsV4.BiomeRole role = MandatoryCapitalRegionsV4.BiomeRole.valueOf(in.readUTF());
        CapitalTerrainPlanV4.Bounds bounds =
                new CapitalTerrainPlanV4.Bounds(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        int spawnX = in.readInt();
        int spawnZ = in.readInt();
        // Bounds holding 66,049 columns, for example, need 594,441 bytes and pass the check below.
        // A corrupt bound yielding billions of columns fails before any array is allocated.
        long size = bounds.columnCount();
        // Each column takes 9 bytes; a count beyond what the bounded input can hold is malformed.
        if (size * 9L > MAX_DECODED_BYTES) {
            throw new DtcV4PlanPersistenceException("V4 detail plan bounds exceed the snapshot size bound");
        }
        // For a positive size the check above limits it to at most 7,456,540 columns, so these int
        // casts keep its value.
        int[] ys = new int[(int) size];
        byte[] zones = new byte[(int) size];
        int[] masks = new int[(int) size];
        for (int i = 0; i < size; i++) {
            ys[i] = in.readInt();
            zones[i] = in.readByte();
            masks[i] = in.readInt();
        }
        return new CapitalTerrainPlanV4(root, role, bounds, spawnX, spawnZ, ys, zones, masks);
    }

    private static void writeBounds(DataOutputStream out, MandatoryCapitalRegionsV4.Bounds bounds) throws IOException {
        out.writeInt(bounds.minX());
        out.writeInt(bounds.minZ());
        out.writeInt(bounds.maxX());
        out.writeInt(bounds.maxZ());
    }

    private static MandatoryCapitalRegionsV4.Bounds readBounds(DataInputStream in) throws IOException {
        return new MandatoryCapitalRegionsV4.Bounds(in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    /**
     * Reads one int list length and accepts 0 through max inclusive; a negative or oversized
     * length from corrupt bytes fails here instead of reaching an ArrayList capacity.
     */
    private static int count(DataInputStream in, int max) throws IOException {
        int count = in.readInt();
        if (count < 0 || count > max) {
            throw new DtcV4PlanPersistenceException("V4 plan snapshot list length out of range: " + count);
        }
        return count;
    }
}
