/*
 * Groups one-floor part calls by tile chunk, checks that each chunk's floors form a complete,
 * non-overlapping stack, and assigns the plan's root to every call. create is the only way to
 * build a plan. It sorts chunks by X then Z and floors by number, hashes the geometry root and
 * every call field except the call's own root, and then returns copies of the calls that carry
 * that root. SourceFloor holds the authored 16x16 levels of a floor, and each call checks its
 * world height against those levels.
 */
package com.ixnovik.cities.city.terrace.execution;

import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The native part calls of a terraced city: per tile chunk, one call per floor of the native
 * building part placed there, in floor order. The plan is bound to the functional geometry it was
 * built over and has its own canonical root.
 */
public final class TerracedNativePayloadPlan {
    public static final String ROOT_SCHEMA = "dtc-cities:terraced-native-payload-plan:v1";
    /** Height of one Lost Cities floor. */
    public static final int FLOOR_HEIGHT = 6;

    private final String functionalGeometryRootSha256;
    private final List<TerracedNativeTilePlan.Chunk> tileChunks;
    private final Map<TerracedNativeTilePlan.Chunk, List<PartCall>> calls;
    private final String rootSha256;

    private TerracedNativePayloadPlan(String functionalGeometryRootSha256,
            Map<TerracedNativeTilePlan.Chunk, List<PartCall>> calls, String rootSha256) {
        this.functionalGeometryRootSha256 = functionalGeometryRootSha256;
        this.calls = calls;
        // The key set follows the TreeMap order, so tileChunks is sorted by X then Z.
        this.tileChunks = List.copyOf(calls.keySet());
        this.rootSha256 = rootSha256;
    }

    /**
     * Builds the plan from the calls of every tile. Each call must name this plan's root, which is
     * computed over the geometry root and every other call field first; calls are given without it
     * and returned with it.
     */
    public static TerracedNativePayloadPlan create(String functionalGeometryRootSha256, List<PartCall> unrootedCalls) {
        TerraceRoots.requireRoot(functionalGeometryRootSha256, "functional geometry root");
        Objects.requireNonNull(unrootedCalls, "native part calls");
        // Chunk is a plain record and not Comparable, so the TreeMap needs this explicit order;
        // hashing relies on it being the same on every run.
        Comparator<TerracedNativeTilePlan.Chunk> order = Comparator.comparingInt(TerracedNativeTilePlan.Chunk::x)
                .thenComparingInt(TerracedNativeTilePlan.Chunk::z);
        TreeMap<TerracedNativeTilePlan.Chunk, List<PartCall>> grouped = new TreeMap<>(order);
        for (PartCall call : unrootedCalls) {
            // A null call fails here, before any grouping or hashing.
            grouped.computeIfAbsent(Objects.requireNonNull(call, "native part call").chunk(), ignored -> new ArrayList<>())
                    .add(call);
        }
        // With no calls, the plan is valid but holds no tile chunks, and its root covers only the
        // schema, the geometry root and a count of 0.
        TerraceRoots roots = TerraceRoots.of(ROOT_SCHEMA).text(functionalGeometryRootSha256).number(grouped.size());
        for (Map.Entry<TerracedNativeTilePlan.Chunk, List<PartCall>> entry : grouped.entrySet()) {
            List<PartCall> floors = entry.getValue();
            // Floors are sorted before checking, so the input order of calls does not affect the
            // root.
            floors.sort(Comparator.comparingInt(PartCall::floor));
            roots.number(entry.getKey().x()).number(entry.getKey().z()).number(floors.size());
            for (int floor = 0; floor < floors.size(); floor++) {
                PartCall call = floors.get(floor);
                // Sorted floors must run 0, 1, 2, ... without gaps or repeats. For example, floors
                // 0, 1, 1 fail at index 2 with "lacks floor 2", and floors 1, 2 fail at index 0.
                if (call.floor() != floor) {
                    throw new IllegalArgumentException("Native tile " + entry.getKey() + " lacks floor " + floor);
                }
                // Only overlap is rejected here, so floor 0 at 64..69 followed by floor 1 starting
                // at 72 passes.
                if (floor > 0 && call.worldOffsetY() <= floors.get(floor - 1).worldMaximumY()) {
                    throw new IllegalArgumentException("Native floors overlap at " + entry.getKey());
                }
                // The call's own payload root is not hashed, because that root is the value being
                // computed; whatever the input calls carry there is ignored and replaced.
                call.hashWithoutRoot(roots);
            }
        }
        String root = roots.finish();
        Map<TerracedNativeTilePlan.Chunk, List<PartCall>> rooted = new TreeMap<>(order);
        for (Map.Entry<TerracedNativeTilePlan.Chunk, List<PartCall>> entry : grouped.entrySet()) {
            // Each call is copied with the finished root, so every returned call names this exact
            // plan. The lists from toList are unmodifiable.
            rooted.put(entry.getKey(), entry.getValue().stream().map(call -> call.withPlanRoot(root)).toList());
        }
        return new TerracedNativePayloadPlan(functionalGeometryRootSha256, java.util.Collections.unmodifiableMap(rooted), root);
    }

    public String rootSha256() {
        return rootSha256;
    }

    public String functionalGeometryRootSha256() {
        return functionalGeometryRootSha256;
    }

    /** Tile chunks in X, then Z order. */
    public List<TerracedNativeTilePlan.Chunk> tileChunks() {
        return tileChunks;
    }

    /** The floor calls of one chunk, bottom floor first; empty when no native tile lies there. */
    public List<PartCall> partCallsAt(int chunkX, int chunkZ) {
        return calls.getOrDefault(new TerracedNativeTilePlan.Chunk(chunkX, chunkZ), List.of());
    }

    /** Lost Cities' hard-air settings, by the same names. */
    public enum HardAirMode {
        AIR,
        WATERLEVEL,
        VOID
    }

    /**
     * The authored source of one native floor: 16 rows of 16 characters per source level, level by
     * level, so level y, row z is rows().get(y * 16 + z) and x picks the character.
     */
    public record SourceFloor(String partId, List<String> rows) {
        public SourceFloor {
            Objects.requireNonNull(partId, "native part");
            rows = List.copyOf(Objects.requireNonNull(rows, "native part rows"));
            // At least one full level of 16 rows is required, so height() is never 0.
            if (rows.isEmpty() || rows.size() % 16 != 0) {
                throw new IllegalArgumentException("Native part " + partId + " is not whole 16x16 levels");
            }
            for (String row : rows) {
                if (row.length() != 16) {
                    throw new IllegalArgumentException("Native part " + partId + " has a row that is not 16 wide");
                }
            }
        }

        public int height() {
            return rows.size() / 16;
        }

        public char characterAt(int x, int y, int z) {
            // Example: (x 3, y 2, z 5) reads row 2 * 16 + 5 = 37 and character 3 of it.
            return rows.get(y * 16 + z).charAt(x);
        }

        /** What the part does at a source cell: a blank is hard air, any other character writes its state. */
        public AuthoredBuildingAccessValidator.NativeCellOperation operationAt(
                int x, int y, int z, HardAirMode mode) {
            char character = characterAt(x, y, z);
            // The two flags are always opposite: a blank passes false, true, and any other
            // character passes true, false.
            return AuthoredBuildingAccessValidator.operationFor(
                    character != ' ', character == ' ', mode);
        }
    }

    /** One generatePart call: one floor of one native tile, with its source floor and exact heights. */
    public record PartCall(
            String payloadPlanRootSha256,
            TerracedNativeTilePlan.Chunk chunk,
            String padId,
            String buildingId,
            String nativeBuildingId,
            String multibuildingId,
            String partId,
            String paletteId,
            int floor,
            int sourceTileX,
            int sourceTileZ,
            TerracedNativeTilePlan.Rotation rotation,
            HardAirMode hardAirMode,
            int nativeUnalignedOffsetY,
            int worldOffsetY,
            int worldMaximumY,
            SourceFloor sourceFloor) {
        /**
         * The constructor does not check payloadPlanRootSha256, so unrooted calls may carry null
         * there until create replaces it.
         */
        public PartCall {
            Objects.requireNonNull(chunk, "native chunk");
            Objects.requireNonNull(padId, "native pad");
            Objects.requireNonNull(buildingId, "building");
            Objects.requireNonNull(nativeBuildingId, "native building");
            Objects.requireNonNull(multibuildingId, "native multibuilding");
            Objects.requireNonNull(partId, "native part");
            Objects.requireNonNull(paletteId, "native palette");
            Objects.requireNonNull(rotation, "native rotation");
            Objects.requireNonNull(hardAirMode, "native hard-air mode");
            Objects.requireNonNull(sourceFloor, "native source floor");
            if (floor < 0 || worldMaximumY < worldOffsetY) {
                throw new IllegalArgumentException("Native part call has an empty or negative floor");
            }
            // The world span must equal the source levels. For example, 96 rows give 6 levels, so
            // offset 64 requires a maximum of 69; subtractExact makes an overflowing span throw.
            if (Math.subtractExact(worldMaximumY, worldOffsetY) + 1 != sourceFloor.height()) {
                throw new IllegalArgumentException("Native part call height differs from its source floor");
            }
        }

        private PartCall withPlanRoot(String root) {
            return new PartCall(root, chunk, padId, buildingId, nativeBuildingId, multibuildingId, partId, paletteId,
                    floor, sourceTileX, sourceTileZ, rotation, hardAirMode, nativeUnalignedOffsetY, worldOffsetY,
                    worldMaximumY, sourceFloor);
        }

        /**
         * Unlike the directory's descriptor hash, this covers paletteId and every source row, with
         * the row count first. The chunk coordinates are hashed by create before its floors.
         */
        private void hashWithoutRoot(TerraceRoots roots) {
            roots.text(padId).text(buildingId).text(nativeBuildingId).text(multibuildingId).text(partId)
                    .text(paletteId).number(floor).number(sourceTileX).number(sourceTileZ).text(rotation.name())
                    .text(hardAirMode.name()).number(nativeUnalignedOffsetY).number(worldOffsetY)
                    .number(worldMaximumY).number(sourceFloor.rows().size());
            for (String row : sourceFloor.rows()) {
                roots.text(row);
            }
        }
    }
}
