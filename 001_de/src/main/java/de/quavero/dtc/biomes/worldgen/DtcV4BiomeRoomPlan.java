package de.quavero.dtc.biomes.worldgen;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Deterministic five-cell role cross guaranteeing one room per land biome. */
public final class DtcV4BiomeRoomPlan {
    private static final byte[] HASH_DOMAIN = "dtc-biomes:v4:biome-room-plan\u0000".getBytes(StandardCharsets.UTF_8);
    private static final long[][] MANDATORY_ROOM_CELLS = {{0, 0}, {1, 0}, {0, 1}, {0, -1}, {-1, 0}};

    public static final int GUARANTEED_ROLE_RADIUS_BLOCKS = 1315;

    private final long worldSeed;
    private final List<Room> rooms;
    private final Map<DtcLandBiome, Room> byRole;

    private DtcV4BiomeRoomPlan(long worldSeed, List<Room> rooms) {
        this.worldSeed = worldSeed;
        this.rooms = List.copyOf(rooms);
        EnumMap<DtcLandBiome, Room> roles = new EnumMap<>(DtcLandBiome.class);
        for (Room room : rooms) {
            if (roles.put(room.role(), room) != null) {
                throw new IllegalStateException("duplicate mandatory biome room: " + room.role());
            }
        }
        if (roles.size() != DtcLandBiome.values().length) {
            throw new IllegalStateException("mandatory biome room plan is incomplete");
        }
        this.byRole = Collections.unmodifiableMap(roles);
    }

    public static DtcV4BiomeRoomPlan fromSeed(long worldSeed) {
        DtcMacroLayout layout = DtcMacroLayout.fromSeed(worldSeed);
        long routeKey = layout.topologyKey();
        Room[] rooms = new Room[DtcLandBiome.values().length];
        for (long[] cell : MANDATORY_ROOM_CELLS) {
            DtcIrregularBiomeSampler.Site site =
                    DtcIrregularBiomeSampler.site(layout, routeKey, cell[0], cell[1]);
            Room room = new Room(site.role(), Math.toIntExact(site.x()), Math.toIntExact(site.z()),
                    GUARANTEED_ROLE_RADIUS_BLOCKS);
            rooms[room.role().ordinal()] = room;
        }
        if (Arrays.stream(rooms).anyMatch(Objects::isNull)) {
            throw new IllegalStateException("five-cell role cross did not cover every DTC biome");
        }
        return new DtcV4BiomeRoomPlan(worldSeed, List.of(rooms));
    }

    public long worldSeed() { return worldSeed; }
    public int schemaVersion() { return 4; }
    public List<Room> rooms() { return rooms; }
    public Room roomFor(DtcLandBiome role) {
        Room room = byRole.get(Objects.requireNonNull(role, "land role"));
        if (room == null) {
            throw new IllegalStateException("missing mandatory room for " + role);
        }
        return room;
    }

    /** Canonical SHA-256 of the root room record, with rooms sorted by biome key. */
    public String canonicalRootSha256() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(HASH_DOMAIN);
            updateInt(digest, schemaVersion());
            updateInt(digest, 2);
            updateUtf8(digest, "natural_seam_v2");
            updateInt(digest, 64);
            updateLong(digest, worldSeed);
            List<Room> sortedRooms = rooms.stream()
                    .sorted(Comparator.comparing(room -> room.role().key().m_135782_().toString()))
                    .toList();
            updateInt(digest, sortedRooms.size());
            for (Room room : sortedRooms) {
                updateUtf8(digest, room.role().key().m_135782_().toString());
                updateInt(digest, room.centerBlockX());
                updateInt(digest, room.centerBlockZ());
                updateInt(digest, room.guaranteedRoleRadiusBlocks());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("JVM does not provide SHA-256", exception);
        }
    }

    private static void updateUtf8(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        updateInt(digest, bytes.length);
        digest.update(bytes);
    }

    private static void updateInt(MessageDigest digest, int value) {
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
    }

    private static void updateLong(MessageDigest digest, long value) {
        digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
    }

    /** Biome room carrying its role, center and guaranteed role radius. */
    public record Room(
            DtcLandBiome role,
            int centerBlockX,
            int centerBlockZ,
            int guaranteedRoleRadiusBlocks
    ) {
        public Room {
            Objects.requireNonNull(role, "land role");
            if (guaranteedRoleRadiusBlocks <= 0) {
                throw new IllegalArgumentException("guaranteed role radius must be positive");
            }
        }

        /** Where the capital is anchored for this role. */
        public int capitalAnchorBlockX() {
            return role == DtcLandBiome.PINE_FOREST
                    ? Math.addExact(centerBlockX, 280) : centerBlockX;
        }
        public int capitalAnchorBlockZ() { return centerBlockZ; }
        public int guaranteedCapitalRadiusBlocks() {
            return role == DtcLandBiome.PINE_FOREST
                    ? guaranteedRoleRadiusBlocks - 280
                    : guaranteedRoleRadiusBlocks;
        }

        /** Conservative world-axis circle test for an architecture footprint. */
        public boolean containsAxisAlignedFootprint(int xDimensionBlocks, int zDimensionBlocks, int marginBlocks) {
            if (marginBlocks < 0 || xDimensionBlocks < 0 || zDimensionBlocks < 0) {
                throw new IllegalArgumentException("footprint dimensions must be non-negative");
            }
            return Math.hypot((double) marginBlocks + xDimensionBlocks,
                    (double) marginBlocks + zDimensionBlocks) <= guaranteedCapitalRadiusBlocks();
        }
    }
}
