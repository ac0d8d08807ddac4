/*
 * Validates, hashes and serializes the marker. The Marker constructor refuses a dimension that
 * does not round-trip through ResourceId unchanged or is longer than 256 UTF-8 bytes, and any root
 * that is not a SHA-256 string. write stores the dimension with writeUTF, the chunk coordinates as
 * ints and each root as 32 raw bytes. read reverses that in the same order and builds the Marker
 * through the same constructor, so read markers obey the same rules as built ones.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HexFormat;
import java.util.Objects;

/**
 * The marker that ties a chunk's deferred road state to one plan: dimension, chunk position, the
 * world identity root, the Cities gateway index root, the road plan root and the chunk slice root.
 */
final class DeferredCurrentChunkMarkerCodec {
    /** Longest dimension id a marker carries, in UTF-8 bytes. */
    static final int MAX_DIMENSION_BYTES = 256;

    private DeferredCurrentChunkMarkerCodec() {
    }

    record Marker(String dimension, int chunkX, int chunkZ, String worldIdentityRootSha256,
                  String citiesIndexRootSha256, String roadPlanRootSha256, String chunkSliceRootSha256) {
        Marker {
            Objects.requireNonNull(dimension, "dimension");
            // The round-trip comparison refuses any id that ResourceId would rewrite, so the
            // stored dimension is already in its canonical form.
            if (!ResourceId.of(dimension).toString().equals(dimension)
                    || dimension.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > MAX_DIMENSION_BYTES) {
                throw new IllegalArgumentException("INVALID_MARKER_DIMENSION");
            }
            for (String root : new String[]{worldIdentityRootSha256, citiesIndexRootSha256, roadPlanRootSha256,
                    chunkSliceRootSha256}) {
                if (!CanonicalSha256.isSha256(root)) {
                    throw new IllegalArgumentException("INVALID_MARKER_ROOT");
                }
            }
        }

        /**
         * Fields are hashed in declaration order under a versioned label; changing the order or
         * the label changes every marker root.
         */
        String rootSha256() {
            return new CanonicalSha256("dtc-road-network:deferred-current-chunk-marker:v1")
                    .put(dimension).put(chunkX).put(chunkZ)
                    .put(worldIdentityRootSha256).put(citiesIndexRootSha256)
                    .put(roadPlanRootSha256).put(chunkSliceRootSha256)
                    .finish();
        }
    }

    static void write(Marker marker, DataOutputStream out) throws IOException {
        out.writeUTF(marker.dimension());
        out.writeInt(marker.chunkX());
        out.writeInt(marker.chunkZ());
        for (String root : new String[]{marker.worldIdentityRootSha256(), marker.citiesIndexRootSha256(),
                marker.roadPlanRootSha256(), marker.chunkSliceRootSha256()}) {
            // Each 64-character hex root is written as 32 bytes; readRoot turns them back into
            // lowercase hex with formatHex.
            out.write(HexFormat.of().parseHex(root));
        }
    }

    static Marker read(DataInputStream in) throws IOException {
        String dimension = in.readUTF();
        int chunkX = in.readInt();
        int chunkZ = in.readInt();
        return new Marker(dimension, chunkX, chunkZ, readRoot(in), readRoot(in), readRoot(in), readRoot(in));
    }

    private static String readRoot(DataInputStream in) throws IOException {
        // readNBytes returns fewer bytes at end of stream instead of throwing, so a short read is
        // caught by the length check.
        byte[] bytes = in.readNBytes(32);
        if (bytes.length != 32) {
            throw new IOException("TRUNCATED_MARKER_ROOT");
        }
        return HexFormat.of().formatHex(bytes);
    }
}
