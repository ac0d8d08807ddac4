/*
 * Persists, per server, the set of completed interior repairs, so a repair run can check a key
 * before working and record it afterwards. The whole set is stored as one JSON string through
 * CODEC, with a schema version that decode checks. Reads and writes synchronize on the instance.
 */
package de.quavero.settlements.runtime.index;

import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.DtcSettlements;

import net.minecraft.server.MinecraftServer;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Comparator;

/**
 * Receipts of the loaded-city interior repair: which POI was cleared in which chunk under which
 * repair policy version. A receipt keeps a chunk from being repaired twice.
 */
public final class CityVegetationRepairSavedData extends Port211.CodecSavedData {
    private static final int SCHEMA_VERSION = 1;
    /**
     * The codec maps the data to and from a single string; encode and decode do the JSON work.
     */
    private static final Codec<CityVegetationRepairSavedData> CODEC = Codec.STRING
            .xmap(CityVegetationRepairSavedData::decode, CityVegetationRepairSavedData::encode);
    public static final Port211.SavedType<CityVegetationRepairSavedData> TYPE = new Port211.SavedType<>(
            DtcSettlements.id("city_vegetation_repair"), CityVegetationRepairSavedData::new, CODEC);
    /**
     * The order covers all four fields, so the TreeSet treats keys as equal only when every field
     * matches and iterates them in a stable order.
     */
    private static final Comparator<CompletionKey> ORDER = Comparator.comparing(CompletionKey::dimension)
            .thenComparing(CompletionKey::poiUuid)
            .thenComparingLong(CompletionKey::chunk)
            .thenComparingInt(CompletionKey::policyVersion);

    private final Set<CompletionKey> completed = new TreeSet<>(ORDER);

    public CityVegetationRepairSavedData() {
    }

    /** One POI repaired in one chunk (packed ChunkPos) under one policy version. */
    public record CompletionKey(String dimension, UUID poiUuid, long chunk, int policyVersion) {
        public CompletionKey {
            if (dimension == null || dimension.isBlank()) throw new IllegalArgumentException("dimension is required");
            Objects.requireNonNull(poiUuid, "poiUuid");
            if (policyVersion < 1) throw new IllegalArgumentException("policy version must be positive");
        }
    }

    public static CityVegetationRepairSavedData get(MinecraftServer server) {
        return TYPE.get(SrvPort.storage(Objects.requireNonNull(server, "server")));
    }

    public synchronized boolean isComplete(CompletionKey key) {
        return completed.contains(Objects.requireNonNull(key, "key"));
    }

    public synchronized void complete(CompletionKey key) {
        // m_77762_ is called only when the key is new; completing an already recorded key changes
        // nothing.
        if (completed.add(Objects.requireNonNull(key, "key"))) m_77762_();
    }

    private record Persistence(int schemaVersion, List<CompletionKey> completed) {}

    private synchronized String encode() {
        // The set is copied under the lock and in ORDER, so the stored list is sorted.
        return DtcJson.toJson(new Persistence(SCHEMA_VERSION, List.copyOf(completed)));
    }

    private static CityVegetationRepairSavedData decode(String json) {
        Persistence stored = DtcJson.fromJson(json, Persistence.class);
        // A missing document or another schema version fails the load instead of starting with an
        // empty set.
        if (stored == null || stored.schemaVersion() != SCHEMA_VERSION) {
            throw new IllegalStateException("unsupported city repair receipt schema");
        }
        CityVegetationRepairSavedData data = new CityVegetationRepairSavedData();
        // A missing list is read as no receipts; duplicate keys collapse in the TreeSet.
        if (stored.completed() != null) data.completed.addAll(stored.completed());
        return data;
    }
}
