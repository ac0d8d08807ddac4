/*
 * Defines Mojang DataFixerUpper codecs that read and write a structure connector snapshot: points
 * nest into bounds and entrances, those nest into each target, and a list of targets sits under
 * the top-level CODEC together with a schema version and a registry fingerprint. Every enum field
 * goes through one shared string mapping that accepts any case and surrounding whitespace on input
 * and writes lower-case names. The class only holds static constants and cannot be instantiated.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.ixvenia.dtccore.api.DtcStructureConnectorCategory;
import de.ixvenia.dtccore.api.DtcStructureConnectorConnectionType;
import de.ixvenia.dtccore.api.DtcStructureConnectorSnapshot;
import de.ixvenia.dtccore.api.DtcStructureConnectorStatus;
import de.ixvenia.dtccore.api.DtcStructureConnectorTargetPolicy;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class DtcConnectorSnapshotCodec {
    /**
     * Built once per enum type through enumCodec, so every enum field in the snapshot shares the
     * same text form.
     */
    private static final Codec<DtcStructureConnectorTargetPolicy> POLICY = enumCodec(DtcStructureConnectorTargetPolicy.class);
    private static final Codec<DtcStructureConnectorStatus> STATUS = enumCodec(DtcStructureConnectorStatus.class);
    private static final Codec<DtcStructureConnectorCategory> CATEGORY = enumCodec(DtcStructureConnectorCategory.class);
    private static final Codec<DtcStructureConnectorConnectionType> CONNECTION_TYPE = enumCodec(DtcStructureConnectorConnectionType.class);
    private static final Codec<DtcStructureConnectorSnapshot.Rotation> ROTATION = enumCodec(DtcStructureConnectorSnapshot.Rotation.class);
    private static final Codec<DtcStructureConnectorSnapshot.Mirror> MIRROR = enumCodec(DtcStructureConnectorSnapshot.Mirror.class);
    private static final Codec<DtcStructureConnectorSnapshot.HorizontalDirection> DIRECTION =
            enumCodec(DtcStructureConnectorSnapshot.HorizontalDirection.class);

    /**
     * Reused for entrance positions, target anchors and both corners of BOUNDS, so all coordinates
     * use the same x/y/z object shape.
     */
    public static final Codec<DtcStructureConnectorSnapshot.Point> POINT = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("x").forGetter(DtcStructureConnectorSnapshot.Point::x),
            Codec.INT.fieldOf("y").forGetter(DtcStructureConnectorSnapshot.Point::y),
            Codec.INT.fieldOf("z").forGetter(DtcStructureConnectorSnapshot.Point::z)
    ).apply(i, DtcStructureConnectorSnapshot.Point::new));

    public static final Codec<DtcStructureConnectorSnapshot.Bounds> BOUNDS = RecordCodecBuilder.create(i -> i.group(
            POINT.fieldOf("minimum").forGetter(DtcStructureConnectorSnapshot.Bounds::minimum),
            POINT.fieldOf("maximum").forGetter(DtcStructureConnectorSnapshot.Bounds::maximum)
    ).apply(i, DtcStructureConnectorSnapshot.Bounds::new));

    public static final Codec<DtcStructureConnectorSnapshot.Entrance> ENTRANCE = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("entrance_id").forGetter(DtcStructureConnectorSnapshot.Entrance::entranceId),
            POINT.fieldOf("position").forGetter(DtcStructureConnectorSnapshot.Entrance::position),
            DIRECTION.fieldOf("outward").forGetter(DtcStructureConnectorSnapshot.Entrance::outward),
            Codec.INT.fieldOf("clear_width").forGetter(DtcStructureConnectorSnapshot.Entrance::clearWidth),
            Codec.INT.fieldOf("clear_height").forGetter(DtcStructureConnectorSnapshot.Entrance::clearHeight)
    ).apply(i, DtcStructureConnectorSnapshot.Entrance::new));

    /**
     * Decoding collapses a list that names the same connection type twice into a single set entry;
     * encoding writes the set back as a list in its iteration order, which Set.copyOf does not
     * specify.
     */
    private static final Codec<Set<DtcStructureConnectorConnectionType>> CONNECTION_TYPES =
            CONNECTION_TYPE.listOf()
                    .xmap(values -> Set.copyOf(values), values -> List.copyOf(values));

    /**
     * dimension_id, anchor and bounds may be absent and then decode as empty Optionals;
     * status_detail may be absent and then decodes as an empty string; every other field is
     * required, so a missing one fails the decode.
     */
    public static final Codec<DtcStructureConnectorSnapshot.Target> TARGET = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("instance_id").forGetter(DtcStructureConnectorSnapshot.Target::instanceId),
            Codec.STRING.fieldOf("provider_id").forGetter(DtcStructureConnectorSnapshot.Target::providerId),
            Codec.STRING.fieldOf("definition_id").forGetter(DtcStructureConnectorSnapshot.Target::definitionId),
            Codec.STRING.fieldOf("structure_id").forGetter(DtcStructureConnectorSnapshot.Target::structureId),
            POLICY.fieldOf("target_policy").forGetter(DtcStructureConnectorSnapshot.Target::targetPolicy),
            STATUS.fieldOf("status").forGetter(DtcStructureConnectorSnapshot.Target::status),
            CATEGORY.fieldOf("category").forGetter(DtcStructureConnectorSnapshot.Target::category),
            Codec.STRING.optionalFieldOf("dimension_id").forGetter(DtcStructureConnectorSnapshot.Target::dimensionId),
            POINT.optionalFieldOf("anchor").forGetter(DtcStructureConnectorSnapshot.Target::anchor),
            BOUNDS.optionalFieldOf("bounds").forGetter(DtcStructureConnectorSnapshot.Target::bounds),
            ROTATION.fieldOf("rotation").forGetter(DtcStructureConnectorSnapshot.Target::rotation),
            MIRROR.fieldOf("mirror").forGetter(DtcStructureConnectorSnapshot.Target::mirror),
            ENTRANCE.listOf().fieldOf("entrances").forGetter(DtcStructureConnectorSnapshot.Target::entrances),
            CONNECTION_TYPES.fieldOf("allowed_connection_types")
                    .forGetter(DtcStructureConnectorSnapshot.Target::allowedConnectionTypes),
            Codec.INT.fieldOf("minimum_separation_blocks")
                    .forGetter(DtcStructureConnectorSnapshot.Target::minimumSeparationBlocks),
            Codec.STRING.optionalFieldOf("status_detail", "")
                    .forGetter(DtcStructureConnectorSnapshot.Target::statusDetail)
    ).apply(i, DtcStructureConnectorSnapshot.Target::new));

    /**
     * Top-level codec; each element of targets is decoded with TARGET, which in turn uses
     * ENTRANCE, BOUNDS and POINT.
     */
    public static final Codec<DtcStructureConnectorSnapshot> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("schema_version").forGetter(DtcStructureConnectorSnapshot::schemaVersion),
            Codec.STRING.fieldOf("provider_registry_fingerprint")
                    .forGetter(DtcStructureConnectorSnapshot::providerRegistryFingerprint),
            TARGET.listOf().fieldOf("targets").forGetter(DtcStructureConnectorSnapshot::targets)
    ).apply(i, DtcStructureConnectorSnapshot::new));

    private DtcConnectorSnapshotCodec() {}

    /**
     * Decoding trims the text and upper-cases it in the root locale before Enum.valueOf, so " abc
     * " and "Abc" both look up the constant ABC; encoding writes name() in lower case. A string
     * with no matching constant makes Enum.valueOf throw IllegalArgumentException, which xmap
     * passes on rather than turning into a failed result.
     */
    private static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type) {
        return Codec.STRING.xmap(
                value -> Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT)),
                value -> value.name().toLowerCase(Locale.ROOT));
    }
}
