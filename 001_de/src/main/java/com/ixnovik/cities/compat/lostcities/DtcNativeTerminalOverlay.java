/*
 * Binds a payload plan, its matching functional geometry receipt and a list of resolved floors
 * into an immutable index for one bounded block slice, identified by a SHA-256 root, and answers
 * per-block lookups against it. bind works out which projected floors the plan places inside the
 * bounds, checks that the supplied resolved floors match them one-to-one, and passes the ordered
 * result to the private constructor, which computes the root. cellAt finds the floor covering a
 * coordinate through the FloorKey-ordered map, maps the block back through the floor's rotation
 * into its source rows, and joins the source character with its palette entry and cell operation.
 * Every failed check throws IllegalArgumentException, and every overlay reports itself as neither
 * runtime-eligible nor authorizing materialization.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePayloadPlan;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;
import com.ixnovik.cities.compat.lostcities.DtcNativePaletteResolver.Helper;
import com.ixnovik.cities.compat.lostcities.DtcNativePaletteResolver.ResolvedEntry;
import com.ixnovik.cities.compat.lostcities.DtcNativePaletteResolver.ResolvedFloor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/** Deterministically indexed projected native terminal overlay without materialization authority. */
public final class DtcNativeTerminalOverlay {
    /**
     * The schema text is hashed first, so changing it changes every root.
     */
    public static final String SCHEMA = "dtc-cities:native-terminal-overlay:v1";
    private final Bounds bounds;
    private final String payloadPlanRootSha256;
    private final String functionalGeometryRootSha256;
    /**
     * Keyed by chunk column, then world offset, so all floors of one chunk sit together in
     * ascending height; cellAt depends on this ordering.
     */
    private final NavigableMap<FloorKey, ResolvedFloor> floors;
    /**
     * Hex SHA-256 over the schema, both input roots, the bound corners, and each floor key with
     * its floor root in key order; equal inputs give equal roots.
     */
    private final String rootSha256;
    private DtcNativeTerminalOverlay(Bounds bounds, String payloadPlanRootSha256,
            String functionalGeometryRootSha256, NavigableMap<FloorKey, ResolvedFloor> floors) {
        this.bounds = bounds; this.payloadPlanRootSha256 = payloadPlanRootSha256;
        this.functionalGeometryRootSha256 = functionalGeometryRootSha256;
        // Copied into a fresh TreeMap before wrapping, so the hash loop below and later lookups
        // see FloorKey order whatever map the caller passed.
        this.floors = Collections.unmodifiableNavigableMap(new TreeMap<>(floors));
        Digest hash = new Digest(); hash.text(SCHEMA); hash.text(payloadPlanRootSha256);
        hash.text(functionalGeometryRootSha256);
        // Each corner contributes its three coordinates as fixed 4-byte numbers.
        for (BlockPos value : List.of(bounds.minimum(), bounds.maximum())) {
            hash.number(value.m_123341_()); hash.number(value.m_123342_()); hash.number(value.m_123343_());
        }
        // Writing the count before the entries keeps floor lists of different lengths from
        // producing the same byte stream.
        hash.number(this.floors.size());
        for (var entry : this.floors.entrySet()) {
            hash.number(entry.getKey().chunkX());
            hash.number(entry.getKey().chunkZ());
            hash.number(entry.getKey().offsetY());
            hash.text(entry.getValue().rootSha256());
        }
        this.rootSha256 = hash.finish();
    }

    /** Bind an exact complete slice of resolved native floors to its deterministic projection. */
    public static DtcNativeTerminalOverlay bind(TerracedNativePayloadPlan payloadPlan,
            ExactTerracedFunctionalGeometryClosure.Receipt geometry, Bounds bounds,
            List<ResolvedFloor> resolvedFloors) {
        Objects.requireNonNull(payloadPlan, "native payload plan"); Objects.requireNonNull(geometry, "functional geometry");
        Objects.requireNonNull(bounds, "slice bounds");
        Objects.requireNonNull(resolvedFloors, "resolved native floors");
        // A plan built against a different geometry receipt is rejected before any floor work.
        require(payloadPlan.functionalGeometryRootSha256().equals(geometry.rootSha256()),
                "Native payload and functional geometry differ");
        // Early cap: the input may not hold more floors than the slice has cells.
        require(resolvedFloors.size() <= bounds.cellCount(), "Native floor input budget exceeded");
        NavigableMap<FloorKey, TerracedNativePayloadPlan.PartCall> requiredKeys = new TreeMap<>();
        // floorDiv rounds toward negative infinity, so coordinate -1 lands in chunk -1 and 16 in
        // chunk 1, whereas plain division would put -1 in chunk 0.
        int firstChunkX = Math.floorDiv(bounds.minimum().m_123341_(), 16);
        int lastChunkX = Math.floorDiv(bounds.maximum().m_123341_(), 16);
        int firstChunkZ = Math.floorDiv(bounds.minimum().m_123343_(), 16);
        int lastChunkZ = Math.floorDiv(bounds.maximum().m_123343_(), 16);
        for (int chunkX = firstChunkX; chunkX <= lastChunkX; chunkX++) {
            for (int chunkZ = firstChunkZ; chunkZ <= lastChunkZ; chunkZ++) {
                for (TerracedNativePayloadPlan.PartCall call : payloadPlan.partCallsAt(chunkX, chunkZ)) {
                    // Keeps only calls whose inclusive span from worldOffsetY to worldMaximumY
                    // overlaps the slice's vertical span; with bounds 60 to 70, a call spanning 71
                    // to 76 is skipped and one spanning 55 to 60 is kept.
                    if (call.worldMaximumY() < bounds.minimum().m_123342_()
                            || call.worldOffsetY() > bounds.maximum().m_123342_()) continue;
                    // Checked before insertion, so the number of required floors can never exceed
                    // the slice's cell count.
                    require(requiredKeys.size() < bounds.cellCount(), "Native floor coverage budget exceeded");
                    // Two calls with the same chunk and world offset would share a key, so the
                    // plan is refused.
                    require(requiredKeys.putIfAbsent(key(call), call) == null,
                            "Native payload contains duplicate projected floors");
                }
            }
        }
        // Built separately from the input list, so the overlay holds only floors that matched a
        // required key.
        NavigableMap<FloorKey, ResolvedFloor> orderedFloors = new TreeMap<>();
        int traversed = 0;
        for (ResolvedFloor value : resolvedFloors) {
            traversed++;
            // Counting iterations bounds the work even if the list yields more elements than its
            // size reported.
            require(traversed <= bounds.cellCount(), "Native floor traversal budget exceeded");
            Objects.requireNonNull(value, "resolved native floor");
            TerracedNativePayloadPlan.PartCall call = value.call();
            FloorKey key = key(call);
            TerracedNativePayloadPlan.PartCall required = requiredKeys.get(key);
            // A floor whose key the plan does not place in this slice is refused, not ignored.
            require(required != null, "Foreign or out-of-slice native floor");
            // A matching key is not enough: every compared field of the call must agree with the
            // plan's call, and the key must not already have been seen in the list.
            requireSameCall(required, call); require(orderedFloors.putIfAbsent(key, value) == null,
                    "Duplicate resolved native floor");
        }
        // Catches a list whose size no longer matches the number of elements iterated.
        require(traversed == resolvedFloors.size(), "Resolved floor collection changed");
        // Every required floor must be supplied; together with the checks above, this makes the
        // match one-to-one.
        require(orderedFloors.keySet().equals(requiredKeys.keySet()), "Incomplete native floor coverage");
        return new DtcNativeTerminalOverlay(bounds, payloadPlan.rootSha256(),
                geometry.rootSha256(), orderedFloors);
    }
    /** Return the native cell for a coordinate in this slice, if a resolved floor covers it. */
    public Optional<NativeCell> cellAt(int x, int y, int z) {
        // Lookups outside the bounds are errors, not empty results.
        require(bounds.contains(x, y, z), "Native terminal lookup escaped its bounded slice");
        int chunkX = Math.floorDiv(x, 16); int chunkZ = Math.floorDiv(z, 16);
        // floorEntry returns the greatest key not above (chunkX, chunkZ, y): the highest floor in
        // this chunk whose offset is at or below y, or else a key from an earlier chunk.
        var candidate = floors.floorEntry(new FloorKey(chunkX, chunkZ, y));
        // A candidate from another chunk column means no floor in this chunk starts at or below y.
        if (candidate == null || candidate.getKey().chunkX() != chunkX
                || candidate.getKey().chunkZ() != chunkZ) return Optional.empty();
        ResolvedFloor floor = candidate.getValue(); TerracedNativePayloadPlan.PartCall call = floor.call();
        // The nearest floor below may end before y; a floor with offset 64 and maximum 69 does not
        // cover y = 72.
        if (y > call.worldMaximumY()) return Optional.empty();
        // Height inside the source floor; with offset 64 and y = 66 this is 2.
        int sourceY = Math.subtractExact(y, call.worldOffsetY());
        // floorMod gives the position within the 16 by 16 chunk in 0..15 (x = -3 gives 13), and
        // the inverse rotation maps it back to source-floor coordinates.
        var sourcePoint = call.rotation().inverse().project(Math.floorMod(x, 16),
                Math.floorMod(z, 16), 16, 16);
        // Source rows hold 16 rows per height level, so the row index is sourceY * 16 + source z
        // and the column is source x; sourceY 2 and source z 5 give row 37.
        char sourceCharacter = call.sourceFloor().rows().get(sourceY * 16 + sourcePoint.z())
                .charAt(sourcePoint.x());
        ResolvedEntry entry = floor.entries().get(sourceCharacter);
        // A resolved floor must cover every character its source rows use; a missing entry throws
        // instead of returning empty.
        require(entry != null, "Resolved native floor lacks its source character");
        return Optional.of(new NativeCell(new BlockPos(x, y, z), call, sourceCharacter,
                call.sourceFloor().operationAt(sourcePoint.x(), sourceY, sourcePoint.z(),
                        call.hardAirMode()), entry));
    }
    /** Position-based form of {@link #cellAt(int, int, int)}. */
    public Optional<NativeCell> cellAt(BlockPos position) {
        Objects.requireNonNull(position, "native lookup position");
        return cellAt(position.m_123341_(), position.m_123342_(), position.m_123343_());
    }
    public Bounds bounds() { return bounds; } public String payloadPlanRootSha256() { return payloadPlanRootSha256; }
    public String functionalGeometryRootSha256() { return functionalGeometryRootSha256; }
    public int resolvedFloorCount() { return floors.size(); } public String rootSha256() { return rootSha256; }
    /**
     * Both flags are fixed to false for every overlay.
     */
    public boolean runtimeEligible() { return false; } public boolean authorizesMaterialization() { return false; }

    /** Inclusive, immutable world bounds with a bounded total cell count. */
    public record Bounds(BlockPos minimum, BlockPos maximum) {
        /**
         * Each corner passes through m_7949_ before it is stored, and the corners are never
         * swapped, so a minimum above the maximum on any axis fails the length check.
         */
        public Bounds(BlockPos minimum, BlockPos maximum){
            BlockPos low=Objects.requireNonNull(minimum,"minimum").m_7949_();
            BlockPos high=Objects.requireNonNull(maximum,"maximum").m_7949_();
            long cells=1L;
            var lengths=new long[]{(long)high.m_123341_()-low.m_123341_()+1L,(long)high.m_123342_()-low.m_123342_()+1L,
                (long)high.m_123343_()-low.m_123343_()+1L};
            // Each axis length is computed in long, so extreme int coordinates cannot overflow,
            // and it must lie between 1 and 262,144.
            for(var length:lengths){require(length>0L&&length<=262_144L,
                    "Invalid or oversized native slice axis");cells*=length;
                // The running product is checked after every axis, so 64 x 64 x 64 = 262,144
                // passes while 65 x 64 x 64 fails at the last axis.
                require(cells<=262_144L,"Native slice cell budget exceeded");}
            this.minimum=low; this.maximum=high;}
        /**
         * The constructor's budget keeps this product within 262,144, so toIntExact does not throw
         * for a constructed Bounds.
         */
        public int cellCount(){return Math.toIntExact(((long)maximum.m_123341_()-minimum.m_123341_()+1L)
            *((long)maximum.m_123342_()-minimum.m_123342_()+1L)*((long)maximum.m_123343_()-minimum.m_123343_()+1L));}
        /**
         * Both corners are inclusive on every axis.
         */
        public boolean contains(int x, int y, int z){return x>=minimum.m_123341_()&&x<=maximum.m_123341_()
            &&y>=minimum.m_123342_()&&y<=maximum.m_123342_()&&z>=minimum.m_123343_()&&z<=maximum.m_123343_();}
    }

    /** World cell joined to its source character, cell operation, and resolved palette entry. */
    public static final class NativeCell {
        private final BlockPos position; private final TerracedNativePayloadPlan.PartCall call;
        private final char sourceCharacter; private final AuthoredBuildingAccessValidator.NativeCellOperation operation;
        private final ResolvedEntry entry;
        private NativeCell(BlockPos position, TerracedNativePayloadPlan.PartCall call,
                char sourceCharacter, AuthoredBuildingAccessValidator.NativeCellOperation operation,
                ResolvedEntry entry){this.position=position;this.call=call;this.sourceCharacter=sourceCharacter;
            this.operation=operation;this.entry=entry;}
        public BlockPos position(){return position;} public TerracedNativePayloadPlan.PartCall call(){return call;}
        public char sourceCharacter(){return sourceCharacter;}
        public AuthoredBuildingAccessValidator.NativeCellOperation operation(){return operation;}
        public ResolvedEntry resolvedEntry(){return entry;}
        /**
         * The state, helper and block-entity tag all come from the resolved entry; the tag is
         * derived using this cell's world position.
         */
        public Optional<BlockState> finalState(){return entry.finalState();}
        public Helper helper(){return entry.helper();}
        public Optional<CompoundTag> expectedBlockEntityTag(){return entry.expectedBlockEntityTag(position);}
    }

    /**
     * Identifies a floor by the call's own chunk and world offset, not by the chunk loop that
     * found it.
     */
    private static FloorKey key(TerracedNativePayloadPlan.PartCall call){return new FloorKey(call.chunk().x(),
        call.chunk().z(),call.worldOffsetY());}
    private static void requireSameCall(TerracedNativePayloadPlan.PartCall expected,
            TerracedNativePayloadPlan.PartCall actual){
        // Compares each listed field of the two calls; the source floor is compared by reference,
        // so an equal but separate source floor object fails.
        require(expected.payloadPlanRootSha256().equals(actual.payloadPlanRootSha256())
            &&expected.chunk().equals(actual.chunk())&&expected.padId().equals(actual.padId())
            &&expected.buildingId().equals(actual.buildingId())&&expected.nativeBuildingId().equals(actual.nativeBuildingId())
            &&expected.multibuildingId().equals(actual.multibuildingId())&&expected.partId().equals(actual.partId())
            &&expected.paletteId().equals(actual.paletteId())&&expected.floor()==actual.floor()
            &&expected.sourceTileX()==actual.sourceTileX()&&expected.sourceTileZ()==actual.sourceTileZ()
            &&expected.rotation()==actual.rotation()&&expected.hardAirMode()==actual.hardAirMode()
            &&expected.nativeUnalignedOffsetY()==actual.nativeUnalignedOffsetY()
            &&expected.worldOffsetY()==actual.worldOffsetY()&&expected.worldMaximumY()==actual.worldMaximumY()
            &&expected.sourceFloor()==actual.sourceFloor(),"Resolved native floor differs from its complete projected PartCall");}
    /**
     * Orders by chunk x, then chunk z, then offset, grouping each chunk's floors in height order
     * for floorEntry.
     */
    private record FloorKey(int chunkX,int chunkZ,int offsetY) implements Comparable<FloorKey>{
        @Override public int compareTo(FloorKey other){int result=Integer.compare(chunkX,other.chunkX);
            if(result==0)result=Integer.compare(chunkZ,other.chunkZ); return result==0
            ?Integer.compare(offsetY,other.offsetY):result;}}
    private static void require(boolean condition,String message){if(!condition)throw new IllegalArgumentException(message);}
    /**
     * SHA-256 is an algorithm every Java platform must provide, so its absence is treated as
     * impossible.
     */
    private static final class Digest{private final MessageDigest digest;private Digest(){try{digest=MessageDigest
        .getInstance("SHA-256");}catch(NoSuchAlgorithmException error){throw new AssertionError(error);}}
        /**
         * Writes the int as four big-endian bytes.
         */
        private void number(int value){digest.update((byte)(value>>>24));digest.update((byte)(value>>>16));
            digest.update((byte)(value>>>8));digest.update((byte)value);}
        /**
         * Prefixing each string with its UTF-8 byte count keeps adjacent strings from merging:
         * "ab","c" and "a","bc" hash differently.
         */
        private void text(String value){byte[]bytes=value.getBytes(StandardCharsets.UTF_8);
            number(bytes.length);digest.update(bytes);}
        /**
         * Lowercase hex of the 32-byte digest, giving 64 characters.
         */
        private String finish(){return HexFormat.of().formatHex(digest.digest());}}
}
