/*
 * Reduces a native payload plan to a directory of per-chunk part calls that keeps only the fields
 * a runtime call needs; the palette and the source floor are dropped. from walks the payload's
 * tile chunks in X-then-Z order and converts each floor call. of is the single constructor path
 * for both derived and persisted data: it indexes chunks, rejects repeats and calls that name a
 * different payload root, and hashes everything into the directory root. The directory root
 * differs from the payload root because it covers fewer fields.
 */
package com.ixnovik.cities.city.terrace.execution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * V2 (persisted "V6") directory of native part calls: the payload plan's calls reduced to the
 * fields a runtime call needs, grouped per native chunk in floor order.
 */
public final class TerracedNativePartCallPlanV2 {
    public static final String ROOT_SCHEMA = "dtc-cities:terraced-native-part-call-plan:v2";

    private final String payloadPlanRootSha256;
    private final Map<TerracedCityExecutionPlanV5.ChunkPosition, ChunkCalls> chunks;
    private final String canonicalRootSha256;

    private TerracedNativePartCallPlanV2(String payloadPlanRootSha256,
            Map<TerracedCityExecutionPlanV5.ChunkPosition, ChunkCalls> chunks, String canonicalRootSha256) {
        this.payloadPlanRootSha256 = payloadPlanRootSha256;
        this.chunks = chunks;
        this.canonicalRootSha256 = canonicalRootSha256;
    }

    /** Derives the call directory from a payload plan. */
    public static TerracedNativePartCallPlanV2 from(TerracedNativePayloadPlan payloads) {
        Objects.requireNonNull(payloads, "native payload plan");
        Map<TerracedCityExecutionPlanV5.ChunkPosition, ChunkCalls> chunks = new LinkedHashMap<>();
        // Tile chunks come from the payload's grouped calls, so each one has at least one call and
        // ChunkCalls never sees an empty list here.
        for (TerracedNativeTilePlan.Chunk chunk : payloads.tileChunks()) {
            List<PartCallDescriptor> calls = new ArrayList<>();
            for (TerracedNativePayloadPlan.PartCall call : payloads.partCallsAt(chunk.x(), chunk.z())) {
                calls.add(PartCallDescriptor.of(call));
            }
            TerracedCityExecutionPlanV5.ChunkPosition position =
                    new TerracedCityExecutionPlanV5.ChunkPosition(chunk.x(), chunk.z());
            chunks.put(position, new ChunkCalls(position, calls));
        }
        // Going through of means a derived directory gets the same checks and the same root as one
        // rebuilt from storage.
        return of(payloads.rootSha256(), chunks.values());
    }

    /** Rebuilds a directory from persisted chunk calls, checking that every call names the payload root. */
    public static TerracedNativePartCallPlanV2 of(String payloadPlanRootSha256, Iterable<ChunkCalls> chunkCalls) {
        TerraceRoots.requireRoot(payloadPlanRootSha256, "native payload plan root");
        Map<TerracedCityExecutionPlanV5.ChunkPosition, ChunkCalls> chunks = new LinkedHashMap<>();
        // The payload root is hashed once, up front. Each descriptor's copy of it is only
        // compared, not hashed again.
        TerraceRoots roots = TerraceRoots.of(ROOT_SCHEMA).text(payloadPlanRootSha256);
        for (ChunkCalls calls : chunkCalls) {
            if (chunks.putIfAbsent(calls.position(), calls) != null) {
                throw new IllegalArgumentException("Native call directory repeats chunk " + calls.position());
            }
            // The call count is hashed before the descriptors, which marks where one chunk ends
            // and the next begins.
            roots.number(calls.position().x()).number(calls.position().z()).number(calls.calls().size());
            for (PartCallDescriptor descriptor : calls.calls()) {
                if (!descriptor.payloadPlanRootSha256().equals(payloadPlanRootSha256)) {
                    throw new IllegalArgumentException("Native call at " + calls.position() + " names another payload plan");
                }
                descriptor.hash(roots);
            }
        }
        return new TerracedNativePartCallPlanV2(payloadPlanRootSha256, Collections.unmodifiableMap(chunks), roots.finish());
    }

    public String payloadPlanRootSha256() {
        return payloadPlanRootSha256;
    }

    public String canonicalRootSha256() {
        return canonicalRootSha256;
    }

    public Map<TerracedCityExecutionPlanV5.ChunkPosition, ChunkCalls> chunks() {
        return chunks;
    }

    public Optional<ChunkCalls> chunk(int x, int z) {
        return Optional.ofNullable(chunks.get(new TerracedCityExecutionPlanV5.ChunkPosition(x, z)));
    }

    /** Total number of part calls over all chunks. */
    public int callCount() {
        int count = 0;
        for (ChunkCalls calls : chunks.values()) {
            // addExact makes an int overflow throw instead of wrapping, although each chunk holds
            // at most 64 calls.
            count = Math.addExact(count, calls.calls().size());
        }
        return count;
    }

    /** The calls of one native chunk, floor 0 first; between 1 and 64 floors. */
    public record ChunkCalls(TerracedCityExecutionPlanV5.ChunkPosition position, List<PartCallDescriptor> calls) {
        public ChunkCalls {
            Objects.requireNonNull(position, "native call chunk");
            calls = List.copyOf(Objects.requireNonNull(calls, "native calls"));
            // The 1..64 bound is enforced here only; the payload plan puts no cap on a tile's
            // floor count.
            if (calls.isEmpty() || calls.size() > 64) {
                throw new IllegalArgumentException("Native chunk " + position + " call count is outside 1..64");
            }
            for (int floor = 0; floor < calls.size(); floor++) {
                PartCallDescriptor call = calls.get(floor);
                // Floor k must sit at index k, and each floor must begin exactly one block above
                // the previous floor's top. For example, floor 0 spanning 64..69 forces floor 1 to
                // start at 70. A gap fails here even though the payload plan only rejects
                // overlaps.
                if (call.floor() != floor
                        || floor > 0 && call.worldOffsetY() != calls.get(floor - 1).worldMaximumY() + 1) {
                    throw new IllegalArgumentException("Native chunk " + position + " floors are not one ordered stack");
                }
            }
        }
    }

    /** One generatePart call as persisted. */
    public record PartCallDescriptor(
            String payloadPlanRootSha256,
            String padId,
            String buildingId,
            String nativeBuildingId,
            String multibuildingId,
            String partId,
            int floor,
            int sourceTileX,
            int sourceTileZ,
            TerracedNativeTilePlan.Rotation rotation,
            TerracedNativePayloadPlan.HardAirMode hardAirMode,
            int nativeUnalignedOffsetY,
            int worldOffsetY,
            int worldMaximumY) {
        public PartCallDescriptor {
            TerraceRoots.requireRoot(payloadPlanRootSha256, "native payload plan root");
            Objects.requireNonNull(padId, "native pad");
            Objects.requireNonNull(buildingId, "building");
            Objects.requireNonNull(nativeBuildingId, "native building");
            Objects.requireNonNull(multibuildingId, "native multibuilding");
            Objects.requireNonNull(partId, "native part");
            Objects.requireNonNull(rotation, "native rotation");
            Objects.requireNonNull(hardAirMode, "native hard-air mode");
            // Matching the payload call, a floor that covers one block has worldMaximumY equal to
            // worldOffsetY.
            if (floor < 0 || worldMaximumY < worldOffsetY) {
                throw new IllegalArgumentException("Native call has an empty or negative floor");
            }
        }

        public static PartCallDescriptor of(TerracedNativePayloadPlan.PartCall call) {
            return new PartCallDescriptor(call.payloadPlanRootSha256(), call.padId(), call.buildingId(),
                    call.nativeBuildingId(), call.multibuildingId(), call.partId(), call.floor(), call.sourceTileX(),
                    call.sourceTileZ(), call.rotation(), call.hardAirMode(), call.nativeUnalignedOffsetY(),
                    call.worldOffsetY(), call.worldMaximumY());
        }

        /**
         * The payload root field is left out because of hashes it once for the whole directory.
         * The other fields are hashed in declaration order.
         */
        void hash(TerraceRoots roots) {
            roots.text(padId).text(buildingId).text(nativeBuildingId).text(multibuildingId).text(partId)
                    .number(floor).number(sourceTileX).number(sourceTileZ).text(rotation.name())
                    .text(hardAirMode.name()).number(nativeUnalignedOffsetY).number(worldOffsetY)
                    .number(worldMaximumY);
        }
    }
}
