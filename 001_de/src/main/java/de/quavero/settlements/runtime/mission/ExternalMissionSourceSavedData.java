/*
 * Persists a map from POI UUID to a 64-character lowercase hex hash as a binary blob handled by
 * Port211 saved data. bind pins a hash once; rebinding the same hash is a no-op and a different
 * hash throws. The blob is a 12-byte header (magic, version, count) followed by fixed-size records
 * sorted by UUID. If the blob fails to decode, the instance is marked unhealthy and every read,
 * bind and encode on it throws. find refuses to hand back a fresh store while a pin file exists
 * but is not loaded.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** Persisted source-hash pins for external POI resets. */
public final class ExternalMissionSourceSavedData extends Port211.CodecSavedData {
    private static final int MAGIC = 0x454D5352;
    private static final int VERSION = 1;
    /**
     * Caps both bind and decode. At the cap, encode allocates 12 + 100,000 × 48 = 4,800,012 bytes,
     * well inside int range.
     */
    private static final int MAX_BINDINGS = 100_000;
    /**
     * 16 bytes for the UUID's two longs plus 32 raw bytes for a 64-character hex hash.
     */
    private static final int RECORD_BYTES = 48;

    /**
     * The codec turns stored bytes into an instance through decode and serializes through encode.
     * The constructor reference supplies an empty store when one is created.
     */
    public static final Port211.SavedType<ExternalMissionSourceSavedData> TYPE =
            new Port211.SavedType<>(
                    ResourceLocation.fromNamespaceAndPath("b7_settlements", "external_mission_sources"),
                    ExternalMissionSourceSavedData::new,
                    Codec.BYTE_BUFFER.xmap(ExternalMissionSourceSavedData::decode,
                            data -> ByteBuffer.wrap(data.encode())));

    private final Map<UUID, String> sources = new HashMap<>();
    /**
     * Set to false only by decode on a bad blob, and nothing here sets it back.
     */
    private boolean healthy = true;

    public static ExternalMissionSourceSavedData get(MinecraftServer server) {
        return getOrCreate(SrvPort.storage(server), Port211.dataPath(server));
    }

    /** Reset-safe opener: never creates the pin file. */
    public static ExternalMissionSourceSavedData find(MinecraftServer server) {
        return find(SrvPort.storage(server), Port211.dataPath(server));
    }

    /**
     * Calls find first, so a fresh store is created through TYPE.get only when no loaded instance
     * and no pin file exist.
     */
    static ExternalMissionSourceSavedData getOrCreate(DimensionDataStorage storage, Path worldDataPath) {
        ExternalMissionSourceSavedData loaded = find(storage, worldDataPath);
        return loaded != null ? loaded : TYPE.get(storage);
    }

    static ExternalMissionSourceSavedData find(DimensionDataStorage storage, Path worldDataPath) {
        ExternalMissionSourceSavedData loaded = TYPE.getIfPresent(storage);
        if (loaded != null) return loaded;
        Path file = SrvPort.savedDataFile(worldDataPath, TYPE);
        // Files.notExists is false when existence cannot be determined, so an unreadable path also
        // reaches the throw instead of a new empty store.
        if (Files.notExists(file, LinkOption.NOFOLLOW_LINKS)) return null;
        throw new IllegalStateException("external mission reset pin file exists or is inaccessible but could not be loaded; recovery is required before reset or registration: " + file);
    }

    public synchronized String source(UUID poiUuid) {
        requireHealthy();
        return sources.get(poiUuid);
    }

    public synchronized void bind(UUID poiUuid, String sourceHash) {
        requireHealthy();
        Objects.requireNonNull(poiUuid, "POI UUID");
        // Accepts exactly 64 lowercase hex characters, matching the lowercase output of
        // HexFormat.of() in decode, so a stored hash round-trips to an equal string.
        if (sourceHash == null || !sourceHash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("invalid external reset source hash");
        }
        // Comparison with an existing pin comes before the size cap, so re-binding an already
        // pinned POI still succeeds when the map is full.
        String existing = sources.get(poiUuid);
        if (existing != null) {
            if (!existing.equals(sourceHash)) {
                throw new IllegalStateException("external POI reset source differs from its persisted pin");
            }
            return;
        }
        if (sources.size() >= MAX_BINDINGS) {
            throw new IllegalStateException("external reset source limit exceeded");
        }
        sources.put(poiUuid, sourceHash);
        // Called only when a new pin is actually added; a repeated bind with an equal hash returns
        // before this point.
        m_77762_();
    }

    public synchronized byte[] encode() {
        requireHealthy();
        // Three pins need 12 + 3 × 48 = 156 bytes.
        ByteBuffer out = ByteBuffer.allocate(12 + sources.size() * RECORD_BYTES);
        out.putInt(MAGIC).putInt(VERSION).putInt(sources.size());
        // Sorting by UUID makes the output independent of HashMap iteration order, so equal
        // contents encode to identical bytes.
        sources.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            out.putLong(entry.getKey().getMostSignificantBits());
            out.putLong(entry.getKey().getLeastSignificantBits());
            out.put(HexFormat.of().parseHex(entry.getValue()));
        });
        return out.array();
    }

    public static ExternalMissionSourceSavedData decode(ByteBuffer input) {
        ExternalMissionSourceSavedData data = new ExternalMissionSourceSavedData();
        try {
            // Reads through a duplicate so the caller's buffer position is left untouched.
            ByteBuffer in = input.duplicate();
            if (in.remaining() < 12 || in.getInt() != MAGIC || in.getInt() != VERSION) {
                throw new IllegalArgumentException("invalid external reset pin header");
            }
            int count = in.getInt();
            // The count is range-checked before the multiplication, so count × 48 cannot overflow.
            // Remaining bytes must match exactly: count 2 needs 96 bytes, and any trailing or
            // missing byte fails.
            if (count < 0 || count > MAX_BINDINGS || in.remaining() != count * RECORD_BYTES) {
                throw new IllegalArgumentException("invalid external reset pin count");
            }
            for (int index = 0; index < count; index++) {
                UUID uuid = new UUID(in.getLong(), in.getLong());
                byte[] hash = new byte[32];
                in.get(hash);
                // A UUID seen twice rejects the whole blob.
                if (data.sources.putIfAbsent(uuid, HexFormat.of().formatHex(hash)) != null) {
                    throw new IllegalArgumentException("duplicate external reset pin");
                }
            }
        } catch (RuntimeException ignored) {
            data.sources.clear();
            data.healthy = false;
        }
        return data;
    }

    private void requireHealthy() {
        if (!healthy) throw new IllegalStateException("external mission reset pins require recovery");
    }
}
