/*
 * Builds the six road block states of a driving family as id-plus-property specs and turns them
 * into caller-specific values. definition derives a Definition from a DrivingFamily, appending
 * _slab to the driving and sidewalk ids for the bottom slabs and adding the two concrete markings.
 * resolveOnce feeds each spec through the caller's resolver, memoised by canonical text, and packs
 * the six results into Resolved in the order of Definition.states().
 */
package de.quavero.settlements.runtime.worldgen.road.profile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Fixed vanilla road palette: the six road states of one driving family as plain block ids with
 * properties, resolved once into concrete states by a caller-supplied resolver.
 */
public final class VanillaRoadPalette {
    private static final String WHITE_MARKING = "minecraft:white_concrete";
    private static final String YELLOW_MARKING = "minecraft:yellow_concrete";
    /**
     * Shared by both slab specs; canonical sorts its keys, so the driving slab of
     * POLISHED_ANDESITE reads minecraft:polished_andesite_slab[type=bottom,waterlogged=false].
     */
    private static final Map<String, String> BOTTOM_SLAB = Map.of("type", "bottom", "waterlogged", "false");

    private VanillaRoadPalette() {
    }

    /** Carriageway material; the sidewalk uses a contrasting vanilla stone. */
    public enum DrivingFamily {
        /**
         * In every family the sidewalk id differs from the driving id, so the six canonical states
         * of one definition are all distinct.
         */
        POLISHED_ANDESITE("minecraft:polished_andesite", "minecraft:smooth_stone"),
        POLISHED_DEEPSLATE("minecraft:polished_deepslate", "minecraft:smooth_stone"),
        SMOOTH_STONE("minecraft:smooth_stone", "minecraft:polished_andesite");

        private final String drivingBlockId;
        private final String sidewalkBlockId;

        DrivingFamily(String drivingBlockId, String sidewalkBlockId) {
            this.drivingBlockId = drivingBlockId;
            this.sidewalkBlockId = sidewalkBlockId;
        }

        public String drivingBlockId() {
            return drivingBlockId;
        }

        public String sidewalkBlockId() {
            return sidewalkBlockId;
        }
    }

    /** One block state as id and sorted properties, with its canonical text form. */
    public record StateSpec(String blockId, Map<String, String> properties, String canonicalState) {
        /**
         * Map.copyOf detaches the properties from the caller's map and throws on a null map, key
         * or value; the equality check then pins canonicalState to id and properties, which
         * resolveOnce relies on when it uses that text as a cache key. A null canonicalState fails
         * the check with IllegalArgumentException.
         */
        public StateSpec {
            Objects.requireNonNull(blockId, "block id");
            properties = Map.copyOf(properties);
            if (!canonical(blockId, properties).equals(canonicalState)) {
                throw new IllegalArgumentException("non-canonical road state " + canonicalState);
            }
        }

        public static StateSpec of(String blockId, Map<String, String> properties) {
            return new StateSpec(blockId, properties, canonical(blockId, properties));
        }

        private static String canonical(String blockId, Map<String, String> properties) {
            // No properties give the bare id, for example minecraft:white_concrete with no
            // brackets.
            if (properties.isEmpty()) {
                return blockId;
            }
            StringBuilder text = new StringBuilder(blockId).append('[');
            boolean first = true;
            // TreeMap orders entries by key, so the text does not depend on the unspecified
            // iteration order of Map.of or Map.copyOf.
            for (Map.Entry<String, String> entry : new TreeMap<>(properties).entrySet()) {
                if (!first) {
                    text.append(',');
                }
                text.append(entry.getKey()).append('=').append(entry.getValue());
                first = false;
            }
            return text.append(']').toString();
        }
    }

    /** The six road states of one family, in emission order. */
    public record Definition(
            DrivingFamily family,
            StateSpec drivingFull,
            StateSpec drivingBottomSlab,
            StateSpec sidewalkFull,
            StateSpec sidewalkBottomSlab,
            StateSpec whiteMarking,
            StateSpec yellowMarking) {
        public Definition {
            Objects.requireNonNull(family, "driving family");
            Objects.requireNonNull(drivingFull, "driving full");
            Objects.requireNonNull(drivingBottomSlab, "driving bottom slab");
            Objects.requireNonNull(sidewalkFull, "sidewalk full");
            Objects.requireNonNull(sidewalkBottomSlab, "sidewalk bottom slab");
            Objects.requireNonNull(whiteMarking, "white marking");
            Objects.requireNonNull(yellowMarking, "yellow marking");
        }

        /**
         * Same order as the record components and the fields of Resolved.
         */
        public List<StateSpec> states() {
            return List.of(drivingFull, drivingBottomSlab, sidewalkFull, sidewalkBottomSlab,
                    whiteMarking, yellowMarking);
        }
    }

    /** The six states resolved into concrete values of type T. */
    public record Resolved<T>(
            Definition definition,
            T drivingFull,
            T drivingBottomSlab,
            T sidewalkFull,
            T sidewalkBottomSlab,
            T whiteMarking,
            T yellowMarking) {
    }

    public static Definition definition(DrivingFamily family) {
        Objects.requireNonNull(family, "driving family");
        // SMOOTH_STONE, for example, yields minecraft:smooth_stone_slab for its driving slab and
        // minecraft:polished_andesite_slab for its sidewalk slab.
        return new Definition(
                family,
                StateSpec.of(family.drivingBlockId(), Map.of()),
                StateSpec.of(family.drivingBlockId() + "_slab", BOTTOM_SLAB),
                StateSpec.of(family.sidewalkBlockId(), Map.of()),
                StateSpec.of(family.sidewalkBlockId() + "_slab", BOTTOM_SLAB),
                StateSpec.of(WHITE_MARKING, Map.of()),
                StateSpec.of(YELLOW_MARKING, Map.of()));
    }

    /**
     * Resolves every state of the definition once; equal specs share one resolution. A resolver
     * that returns null fails the whole palette.
     */
    public static <T> Resolved<T> resolveOnce(Definition definition, Function<StateSpec, T> resolver) {
        Objects.requireNonNull(definition, "road palette definition");
        Objects.requireNonNull(resolver, "road state resolver");
        // Lives only for this call, keyed by canonical text; a repeated text costs one resolver
        // call and yields the same T, while definitions from definition() have six distinct texts.
        Map<String, T> cache = new HashMap<>();
        Function<StateSpec, T> once = spec -> {
            T cached = cache.get(spec.canonicalState());
            if (cached == null) {
                // A null result throws here, so null is never stored and a null from cache.get
                // always means not yet resolved; specs resolve in emission order and the first
                // failure stops the rest.
                cached = Objects.requireNonNull(resolver.apply(spec),
                        "road state did not resolve: " + spec.canonicalState());
                cache.put(spec.canonicalState(), cached);
            }
            return cached;
        };
        return new Resolved<>(
                definition,
                once.apply(definition.drivingFull()),
                once.apply(definition.drivingBottomSlab()),
                once.apply(definition.sidewalkFull()),
                once.apply(definition.sidewalkBottomSlab()),
                once.apply(definition.whiteMarking()),
                once.apply(definition.yellowMarking()));
    }
}
