/*
 * Decides which flat capital owns each chunk around a plan's capitals, and ties that decision to a
 * hash. A Selection holds the plan identity, the city ground Y and the capitals in order. Its
 * rootSha256 hashes a canonical text of all of that, and the require methods compare that hash and
 * each capital against a CapitalSettlementLayout. Index walks the capitals in order. For each one
 * it first claims the shape chunks and then the halo chunks, all in one map keyed by packed chunk
 * coordinates, and it fails as soon as two claims fall on the same chunk. VerifiedIndex builds
 * such an index only after a read-back selection has passed the geometry check.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.planning.CityLayoutPolicy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Which flat capital owns each chunk around the capitals of a revision-14 plan: the capital's own
 * chunks, and the exterior halo, every chunk outside the capital whose centre lies within the
 * halo radius of the capital's centre chunk, where the ground is blended into the city plane. A
 * chunk has at most one owner.
 */
public final class FlatCapitalHaloOwnership {
    /** Root schema of a selection. */
    public static final String ROOT_SCHEMA = "dtc-cities-flat-capital-halo-ownership-v1";

    private FlatCapitalHaloOwnership() {
    }

    /** What an owned chunk is to its capital. */
    public enum Kind {
        /** A chunk of the capital's own shape. */
        CITY,
        /** A chunk outside the capital whose ground is blended into the city plane. */
        EXTERIOR_HALO
    }

    /** The owner of one chunk. */
    public record Claim(String capitalId, Kind kind) {
        public Claim {
            Objects.requireNonNull(capitalId, "capital id");
            Objects.requireNonNull(kind, "claim kind");
        }
    }

    /** One capital of the selection: id, shape (relative to the centre chunk), centre chunk and halo radius. */
    public record City(String id, CityShape shape, int centerChunkX, int centerChunkZ, int radiusBlocks) {
        /**
         * The radius is in blocks and the nearest chunk outside the centre is 16 blocks away, so
         * any radius below 16 would give an empty halo.
         */
        public City {
            Objects.requireNonNull(id, "capital id");
            Objects.requireNonNull(shape, "capital shape");
            if (radiusBlocks < 16) {
                throw new IllegalArgumentException("Halo radius must reach at least one chunk: " + id);
            }
        }

        /** True when the chunk lies outside the shape with its centre within the halo radius. */
        public boolean haloContains(int chunkX, int chunkZ) {
            // Offsets are taken as longs so that chunk coordinates far apart cannot overflow. The
            // shape is keyed relative to the centre chunk, so the offset is exactly the chunk to
            // look up in it.
            long dx = (long) chunkX - centerChunkX;
            long dz = (long) chunkZ - centerChunkZ;
            // An offset outside the int range cannot be a shape chunk, so the shape lookup is
            // skipped for it and only the distance test decides.
            if (dx >= Integer.MIN_VALUE && dx <= Integer.MAX_VALUE && dz >= Integer.MIN_VALUE
                    && dz <= Integer.MAX_VALUE && shape.contains(new CityChunk((int) dx, (int) dz))) {
                return false;
            }
            // Distance runs centre to centre in blocks, 16 per chunk, and is compared squared.
            // With radius 40, offset (2,1) gives 1024 + 256 = 1280 <= 1600 and is inside, while
            // offset (2,2) gives 2048 and is outside.
            long blocksX = dx * 16;
            long blocksZ = dz * 16;
            return blocksX * blocksX + blocksZ * blocksZ <= (long) radiusBlocks * radiusBlocks;
        }
    }

    /** The plan the selection belongs to: planner revision, world seed and city layout policy root. */
    public record Identity(int plannerRevision, long worldSeed, String cityPolicyRootSha256) {
        public Identity {
            Objects.requireNonNull(cityPolicyRootSha256, "city policy root");
        }
    }

    /** The halo of every capital of a plan, in capital order, on one city ground. */
    public record Selection(Identity identity, int cityGroundY, List<City> cities) {
        public Selection {
            Objects.requireNonNull(identity, "identity");
            // The list is copied so that later changes by the caller cannot alter the root or the
            // index. A selection with no capitals is rejected because it has nothing to own.
            cities = List.copyOf(cities);
            if (cities.isEmpty()) {
                throw new IllegalArgumentException("A halo selection needs a capital");
            }
        }

        /** SHA-256 of the canonical text of the selection. */
        public String rootSha256() {
            // Each field is written as key=value on its own line in a fixed order. Any change to
            // the identity, the ground Y, or a capital's id, centre, radius, size class, extent or
            // chunks therefore changes the root.
            StringBuilder text = new StringBuilder(ROOT_SCHEMA).append('\n')
                    .append("planner_revision=").append(identity.plannerRevision()).append('\n')
                    .append("world_seed=").append(identity.worldSeed()).append('\n')
                    .append("city_policy_root_sha256=").append(identity.cityPolicyRootSha256()).append('\n')
                    .append("city_ground_y=").append(cityGroundY).append('\n');
            for (City city : cities) {
                text.append("city=").append(city.id()).append(';').append(city.centerChunkX()).append(',')
                        .append(city.centerChunkZ()).append(";radius=").append(city.radiusBlocks())
                        .append(";size=").append(city.shape().sizeClass().serializedName())
                        .append(';').append(city.shape().widthChunks()).append('x').append(city.shape().depthChunks());
                // Chunks are written in the shape's iteration order, as offsets relative to the
                // centre chunk.
                for (CityChunk chunk : city.shape().chunks()) {
                    text.append(';').append(chunk.x()).append(',').append(chunk.z());
                }
                text.append('\n');
            }
            try {
                // The digest is returned as lowercase hex text, which is compared by string
                // equality with stored roots.
                return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(text.toString().getBytes(StandardCharsets.UTF_8)));
            } catch (NoSuchAlgorithmException impossible) {
                throw new IllegalStateException("SHA-256 is unavailable", impossible);
            }
        }

        /**
         * Requires that the selection has the given root and describes exactly the capitals of the
         * layout: the same revision and seed, and each capital, in order, with its shape and centre.
         */
        public void requireExactLayoutGeometry(CapitalSettlementLayout layout, String expectedRootSha256) {
            Objects.requireNonNull(layout, "capital layout");
            // The root is checked first, so a selection whose content was altered fails here
            // before any field is compared.
            if (!rootSha256().equals(expectedRootSha256)) {
                throw new IllegalArgumentException("Capital halo selection root differs");
            }
            // Revision, seed and capital count are checked before the loop, which relies on both
            // lists having the same size.
            if (identity.plannerRevision() != layout.plannerRevision() || identity.worldSeed() != layout.worldSeed()
                    || cities.size() != layout.capitals().size()) {
                throw new IllegalArgumentException("Capital halo selection belongs to another plan");
            }
            for (int index = 0; index < cities.size(); index++) {
                City city = cities.get(index);
                CapitalCity capital = layout.capitals().get(index);
                // Capitals are matched by position, so the same capitals in a different order are
                // rejected. The halo radius is not part of this comparison; it enters only through
                // the root.
                if (!city.id().equals(capital.id()) || !city.shape().equals(capital.shape())
                        || city.centerChunkX() != capital.centerChunkX() || city.centerChunkZ() != capital.centerChunkZ()) {
                    throw new IllegalArgumentException("Capital halo differs from the layout at " + capital.id());
                }
            }
        }

        /** The geometry check, and the selection and layout both laid out under the given policy. */
        public void requireExactLayout(CapitalSettlementLayout layout, CityLayoutPolicy policy, String expectedRootSha256) {
            Objects.requireNonNull(policy, "city layout policy");
            // The geometry check runs first. The policy root must then match both the value
            // recorded in the selection and the value in the layout.
            requireExactLayoutGeometry(layout, expectedRootSha256);
            if (!identity.cityPolicyRootSha256().equals(policy.rootSha256())
                    || !layout.cityPolicyRootSha256().equals(policy.rootSha256())) {
                throw new IllegalArgumentException("Capital halo was selected under another city layout policy");
            }
        }
    }

    /** The owner of every chunk a selection claims. */
    public static class Index {
        private final Selection selection;
        /**
         * Keys hold chunk x in the high 32 bits and chunk z in the low 32 bits, as built by key.
         */
        private final Map<Long, Claim> claims;

        /**
         * Claims are made capital by capital in selection order, so a collision message names the
         * earlier capital as the previous owner.
         */
        public Index(Selection selection) {
            this.selection = Objects.requireNonNull(selection, "halo selection");
            HashMap<Long, Claim> owned = new HashMap<>();
            for (City city : selection.cities()) {
                for (CityChunk chunk : city.shape().chunks()) {
                    // Shape chunks are relative to the centre, so they are shifted to absolute
                    // coordinates. addExact throws instead of wrapping near the int limits.
                    claim(owned, Math.addExact(city.centerChunkX(), chunk.x()),
                            Math.addExact(city.centerChunkZ(), chunk.z()), new Claim(city.id(), Kind.CITY));
                }
                // A halo chunk has |dx| * 16 <= radius on each axis, so scanning offsets up to
                // radius / 16 covers every candidate. Radius 40 gives reach 2, a 5 x 5 square
                // whose far corners haloContains then drops.
                int reach = city.radiusBlocks() / 16;
                for (int dx = -reach; dx <= reach; dx++) {
                    for (int dz = -reach; dz <= reach; dz++) {
                        int chunkX = Math.addExact(city.centerChunkX(), dx);
                        int chunkZ = Math.addExact(city.centerChunkZ(), dz);
                        // haloContains excludes the capital's own shape, so a capital never
                        // collides with itself. A collision here means another capital's city or
                        // halo chunk is already present.
                        if (city.haloContains(chunkX, chunkZ)) {
                            claim(owned, chunkX, chunkZ, new Claim(city.id(), Kind.EXTERIOR_HALO));
                        }
                    }
                }
            }
            // The map is wrapped read-only, so ownership cannot change after construction.
            this.claims = Collections.unmodifiableMap(owned);
        }

        private static void claim(Map<Long, Claim> owned, int chunkX, int chunkZ, Claim claim) {
            // putIfAbsent leaves the first claim in place, and the throw aborts the constructor,
            // so no index is ever built with a shared chunk.
            Claim previous = owned.putIfAbsent(key(chunkX, chunkZ), claim);
            if (previous != null) {
                throw new IllegalArgumentException("Chunk " + chunkX + "," + chunkZ + " is claimed by "
                        + previous.capitalId() + " and " + claim.capitalId());
            }
        }

        public Selection selection() {
            return selection;
        }

        /**
         * A chunk that no capital claims gives an empty Optional.
         */
        public Optional<Claim> ownerAtChunk(int chunkX, int chunkZ) {
            return Optional.ofNullable(claims.get(key(chunkX, chunkZ)));
        }

        private static long key(int chunkX, int chunkZ) {
            // Shift and mask both bind tighter than the XOR. The mask stops a negative z from
            // sign-extending into the x bits, so (-1,-1) and (-1,0) get different keys.
            return (long) chunkX << 32 ^ chunkZ & 0xffffffffL;
        }
    }

    /** An index of a selection read back from the persisted plan and checked against its layout and root. */
    public static final class VerifiedIndex extends Index {
        private VerifiedIndex(Selection selection) {
            super(selection);
        }

        /**
         * The root and geometry are checked against the layout before building. The index
         * construction that follows still rejects overlapping claims.
         */
        public static VerifiedIndex verify(Selection readBack, CapitalSettlementLayout layout, String expectedRootSha256) {
            Objects.requireNonNull(readBack, "read-back halo selection");
            readBack.requireExactLayoutGeometry(layout, expectedRootSha256);
            return new VerifiedIndex(readBack);
        }
    }
}
