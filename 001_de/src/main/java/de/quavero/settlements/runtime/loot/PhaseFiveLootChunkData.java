/*
 * Holds the field-loot markers owned by one chunk in a form that can be saved, and keeps that list
 * consistent. Each Marker stores one loot node as packed block positions plus rotation, mirror,
 * tier, depletion and honey settings, and converts itself to a WorldLootNode for a given
 * dimension. The chunk record is immutable: withMarker and without return a new instance, or the
 * same one when nothing changes. Every instance passes through the canonical constructor, which
 * sorts the markers and rejects duplicate keys and shared positions. The codecs turn bad UUID or
 * enum text into decode errors rather than exceptions.
 */
package de.quavero.settlements.runtime.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public record PhaseFiveLootChunkData(int schemaVersion, List<Marker> markers) {
    /**
     * Only this schema version is accepted; decoding data with any other value fails in the
     * constructor.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;

    public static final MapCodec<PhaseFiveLootChunkData> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.fieldOf("schema_version").forGetter(PhaseFiveLootChunkData::schemaVersion),
            Marker.CODEC.listOf().fieldOf("markers").forGetter(PhaseFiveLootChunkData::markers)
    ).apply(instance, PhaseFiveLootChunkData::new));

    /**
     * Markers are sorted by the text of the owner UUID, so the order does not depend on insertion
     * order. The stream sort is stable, so markers with the same owner keep their relative order.
     * A null list becomes empty, and a null element throws.
     */
    public PhaseFiveLootChunkData {
        if (schemaVersion != CURRENT_SCHEMA_VERSION)
            throw new IllegalArgumentException("unsupported Phase-5 chunk loot schema " + schemaVersion);
        markers = markers == null ? List.of()
                : markers.stream().map(marker -> Objects.requireNonNull(marker, "Phase-5 loot marker"))
                .sorted(Comparator.comparing(marker -> marker.ownerUuid().toString()))
                .toList();
        // seen allows one marker per owner UUID and local node ID. occupiedPositions stops one
        // packed position from belonging to two markers. Marker itself already rejects repeated
        // positions within a single marker.
        var seen = new HashSet<String>();
        var occupiedPositions = new HashSet<Long>();
        for (Marker marker : markers) {
            if (!seen.add(marker.stableKey()))
                throw new IllegalArgumentException("duplicate Phase-5 loot marker " + marker.stableKey());
            for (long packedPosition : marker.components()) {
                if (!occupiedPositions.add(packedPosition))
                    throw new IllegalArgumentException("overlapping Phase-5 loot components");
            }
        }
    }

    public static PhaseFiveLootChunkData empty() {
        return new PhaseFiveLootChunkData(CURRENT_SCHEMA_VERSION, List.of());
    }

    public PhaseFiveLootChunkData withMarker(ChunkPos chunk, Marker marker) {
        Objects.requireNonNull(chunk, "owner chunk");
        Objects.requireNonNull(marker, "marker");
        // Every component must lie in the owner chunk: floorDiv by 16 of its first and third
        // coordinates must equal the chunk's f_45578_ and f_45579_. For example, coordinate 17
        // belongs to chunk 1 and -1 to chunk -1.
        for (long packedPosition : marker.components()) {
            BlockPos componentPos = BlockPos.m_122022_(packedPosition);
            if (Math.floorDiv(componentPos.m_123341_(), 16) != chunk.f_45578_
                    || Math.floorDiv(componentPos.m_123343_(), 16) != chunk.f_45579_)
                throw new IllegalArgumentException("Phase-5 loot component crosses its owner chunk");
        }
        for (Marker existing : markers) {
            // If a marker with this stable key already exists, the current instance is returned
            // unchanged, even when the new marker's other fields differ.
            if (existing.stableKey().equals(marker.stableKey())) return this;
            // A shared packed position with a marker under another key throws; the markers are
            // neither replaced nor merged.
            if (existing.components().stream().anyMatch(marker.components()::contains))
                throw new IllegalArgumentException("Phase-5 loot marker overlaps an existing component");
        }
        var next = new ArrayList<Marker>(markers.size() + 1);
        next.addAll(markers);
        next.add(marker);
        // The new list goes back through the canonical constructor, which sorts it again and
        // repeats the full duplicate and overlap checks.
        return new PhaseFiveLootChunkData(CURRENT_SCHEMA_VERSION, next);
    }

    public PhaseFiveLootChunkData without(String stableKey) {
        List<Marker> next = markers.stream()
                .filter(marker -> !marker.stableKey().equals(stableKey))
                .toList();
        // Returning this when no marker matched lets callers spot a no-op by identity; a null or
        // unknown key removes nothing.
        return next.size() == markers.size() ? this : new PhaseFiveLootChunkData(CURRENT_SCHEMA_VERSION, next);
    }

    public enum DepletionPolicy {
        REMOVE_WHEN_EMPTY,
        PERSIST_EMPTY;

        /**
         * Decoding trims and upper-cases the text, so " persist_empty " reads as PERSIST_EMPTY,
         * and encoding writes the lower-case name. An unknown name becomes an error result instead
         * of an exception.
         */
        public static final Codec<DepletionPolicy> CODEC = Codec.STRING.comapFlatMap(
                text -> {
                    try {
                        return DataResult.success(valueOf(text.trim().toUpperCase(Locale.ROOT)));
                    } catch (RuntimeException error) {
                        return DataResult.error(() -> "unknown Phase-5 depletion policy " + text);
                    }
                },
                value -> value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * anchor and components are positions packed into longs and unpacked with BlockPos.m_122022_.
     * interactionBox must hold exactly six integers, which are passed in order to
     * WorldInteractionBox.
     */
    public record Marker(UUID ownerUuid,
                         String localNodeId,
                         LootClass lootClass,
                         String assetId,
                         long anchor,
                         List<Long> components,
                         int quarterTurnsClockwise,
                         boolean mirror,
                         List<Integer> interactionBox,
                         LootGroupingRule groupingRule,
                         int generationVersion,
                         int maximumTier,
                         DepletionPolicy depletionPolicy,
                         int honeyChancePercent) {
        private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(text -> {
            try {
                return DataResult.success(UUID.fromString(text));
            } catch (IllegalArgumentException error) {
                return DataResult.error(() -> "invalid Phase-5 owner UUID");
            }
        }, UUID::toString);
        private static final Codec<LootClass> LOOT_CLASS_CODEC =
                enumCodec(LootClass.class, "loot class");
        private static final Codec<LootGroupingRule> GROUPING_CODEC =
                enumCodec(LootGroupingRule.class, "grouping rule");

        /**
         * Every field is required except honey_chance_percent, which defaults to 0 when absent.
         * Decoded values still go through the constructor's checks.
         */
        public static final Codec<Marker> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUID_CODEC.fieldOf("owner_uuid").forGetter(Marker::ownerUuid),
                Codec.STRING.fieldOf("local_node_id").forGetter(Marker::localNodeId),
                LOOT_CLASS_CODEC.fieldOf("loot_class").forGetter(Marker::lootClass),
                Codec.STRING.fieldOf("asset_id").forGetter(Marker::assetId),
                Codec.LONG.fieldOf("anchor").forGetter(Marker::anchor),
                Codec.LONG.listOf().fieldOf("components").forGetter(Marker::components),
                Codec.INT.fieldOf("quarter_turns_clockwise").forGetter(Marker::quarterTurnsClockwise),
                Codec.BOOL.fieldOf("mirror").forGetter(Marker::mirror),
                Codec.INT.listOf().fieldOf("interaction_box").forGetter(Marker::interactionBox),
                GROUPING_CODEC.fieldOf("grouping_rule").forGetter(Marker::groupingRule),
                Codec.INT.fieldOf("generation_version").forGetter(Marker::generationVersion),
                Codec.INT.fieldOf("maximum_tier").forGetter(Marker::maximumTier),
                DepletionPolicy.CODEC.fieldOf("depletion_policy").forGetter(Marker::depletionPolicy),
                Codec.INT.optionalFieldOf("honey_chance_percent", 0).forGetter(Marker::honeyChancePercent)
        ).apply(instance, Marker::new));

        public Marker {
            Objects.requireNonNull(ownerUuid, "owner UUID");
            Objects.requireNonNull(lootClass, "loot class");
            Objects.requireNonNull(groupingRule, "grouping rule");
            Objects.requireNonNull(depletionPolicy, "depletion policy");
            // Both lists are copied, so later changes to the caller's lists cannot affect the
            // marker; List.copyOf also throws on a null element.
            components = components == null ? List.of() : List.copyOf(components);
            interactionBox = interactionBox == null ? List.of() : List.copyOf(interactionBox);
            // The anchor must be one of the components, and the HashSet size check catches
            // repeated positions. For example, components [a, b, a] have size 3 but only 2
            // distinct values, so they are rejected.
            if (components.isEmpty() || !components.contains(anchor)
                    || new HashSet<>(components).size() != components.size())
                throw new IllegalArgumentException("invalid Phase-5 component positions");
            if (interactionBox.size() != 6)
                throw new IllegalArgumentException("Phase-5 interaction box requires six coordinates");
            // Accepted ranges: quarter turns 0 to 3, generation version at least 1, maximum tier 1
            // to 6, and honey chance 0 to 100 percent.
            if (quarterTurnsClockwise < 0 || quarterTurnsClockwise > 3 || generationVersion < 1
                    || maximumTier < 1 || maximumTier > 6
                    || honeyChancePercent < 0 || honeyChancePercent > 100)
                throw new IllegalArgumentException("invalid Phase-5 marker limits");
            // Reconstruct the runtime value now so a corrupt row fails while
            // decoding rather than during a player interaction.
            toWorldNode(ownerUuid, localNodeId, lootClass, assetId, anchor, components,
                    quarterTurnsClockwise, mirror, interactionBox, groupingRule,
                    generationVersion, "minecraft:overworld");
        }

        /**
         * This key is used for duplicate detection and removal. It joins the owner UUID and local
         * node ID with a slash, so a null local ID produces the text "null".
         */
        public String stableKey() {
            return ownerUuid + "/" + localNodeId;
        }

        /**
         * The dimension only labels the points that are produced. maximumTier, depletionPolicy and
         * honeyChancePercent are not carried into the node.
         */
        public WorldLootNode toWorldNode(String dimension) {
            return toWorldNode(ownerUuid, localNodeId, lootClass, assetId, anchor, components,
                    quarterTurnsClockwise, mirror, interactionBox, groupingRule,
                    generationVersion, dimension);
        }

        private static WorldLootNode toWorldNode(UUID ownerUuid,
                                                 String localNodeId,
                                                 LootClass lootClass,
                                                 String assetId,
                                                 long anchor,
                                                 List<Long> components,
                                                 int quarterTurnsClockwise,
                                                 boolean mirror,
                                                 List<Integer> interactionBox,
                                                 LootGroupingRule groupingRule,
                                                 int generationVersion,
                                                 String dimension) {
            // Each packed component is unpacked, and its three coordinates are copied into a
            // WorldPoint tagged with the dimension; the anchor is unpacked the same way below.
            List<WorldPoint> worldComponents = components.stream()
                    .map(BlockPos::m_122022_)
                    .map(pos -> new WorldPoint(dimension, pos.m_123341_(), pos.m_123342_(), pos.m_123343_()))
                    .toList();
            BlockPos anchorPos = BlockPos.m_122022_(anchor);
            // The node is always built in FREE_LOOT mode.
            return new WorldLootNode(
                    ownerUuid,
                    localNodeId,
                    lootClass,
                    assetId,
                    new WorldPoint(dimension, anchorPos.m_123341_(), anchorPos.m_123342_(), anchorPos.m_123343_()),
                    worldComponents,
                    quarterTurnsClockwise,
                    mirror,
                    new WorldInteractionBox(interactionBox.get(0), interactionBox.get(1), interactionBox.get(2),
                            interactionBox.get(3), interactionBox.get(4), interactionBox.get(5)),
                    groupingRule,
                    generationVersion,
                    LootNodeMode.FREE_LOOT);
        }

        /**
         * Both enum fields decode the same way: a trimmed, upper-cased name lookup on read and the
         * lower-case name on write. The description names the field in error messages.
         */
        private static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type, String description) {
            return Codec.STRING.comapFlatMap(text -> {
                try {
                    return DataResult.success(Enum.valueOf(type, text.trim().toUpperCase(Locale.ROOT)));
                } catch (RuntimeException error) {
                    return DataResult.error(() -> "unknown Phase-5 " + description + " " + text);
                }
            }, value -> value.name().toLowerCase(Locale.ROOT));
        }
    }
}
