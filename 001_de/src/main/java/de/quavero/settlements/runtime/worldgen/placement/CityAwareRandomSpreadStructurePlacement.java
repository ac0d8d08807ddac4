/*
 * Structure placement that keeps the inherited random-spread checks and adds city-aware
 * rejections. A chunk the superclass accepts is dropped when CityReservationIndex reports a
 * conflict around the structure's position. When a foundation terrain filter is set, the chunk is
 * also dropped if FoundationTerrainFilterIndex disallows the rotation chosen for it. The codec
 * reads the inherited placement fields plus an AdditionalSettings group, builds the instance
 * through create, and runs validate in both directions. Radius and clearance are range-checked
 * both by the codec and by the constructor, so instances built directly in code keep the same 0 to
 * 4096 limits.
 */
package de.quavero.settlements.runtime.worldgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

public final class CityAwareRandomSpreadStructurePlacement extends RandomSpreadStructurePlacement implements CityReservationAwarePlacement {
    public static final int MAX_HORIZONTAL_RADIUS_BLOCKS = 4_096;
    public static final int MAX_CLEARANCE_BLOCKS = 4_096;

    /**
     * Each field carries its own bounds at decode time: spacing and separation are 0 to 4096,
     * spread_type defaults to LINEAR when absent, and foundation_terrain_filter is optional.
     */
    private static final MapCodec<AdditionalSettings> ADDITIONAL_SETTINGS_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.intRange(0, 4_096).fieldOf("spacing").forGetter(AdditionalSettings::spacing),
            Codec.intRange(0, 4_096).fieldOf("separation").forGetter(AdditionalSettings::separation),
            RandomSpreadType.f_205014_.optionalFieldOf("spread_type", RandomSpreadType.LINEAR).forGetter(AdditionalSettings::spreadType),
            ResourceLocation.f_135803_.fieldOf("structure_id").forGetter(AdditionalSettings::structureId),
            Codec.intRange(0, MAX_HORIZONTAL_RADIUS_BLOCKS).fieldOf("horizontal_radius_blocks").forGetter(AdditionalSettings::horizontalRadiusBlocks),
            Codec.intRange(0, MAX_CLEARANCE_BLOCKS).fieldOf("clearance_blocks").forGetter(AdditionalSettings::clearanceBlocks),
            FoundationTerrainFilter.CODEC.optionalFieldOf("foundation_terrain_filter").forGetter(AdditionalSettings::foundationTerrainFilter)
    ).apply(instance, AdditionalSettings::new));

    /**
     * m_227041_ supplies the five inherited values that, together with the settings group, make up
     * the six lambda arguments. On encode, the getter rebuilds AdditionalSettings, writing
     * m_205003_, m_205004_ and m_205005_ back into spacing, separation and spread_type.
     */
    public static final MapCodec<CityAwareRandomSpreadStructurePlacement> CODEC = RecordCodecBuilder.<CityAwareRandomSpreadStructurePlacement>mapCodec(instance -> {
                return m_227041_(instance).and(ADDITIONAL_SETTINGS_CODEC.forGetter(placement -> new AdditionalSettings(
                        placement.m_205003_(),
                        placement.m_205004_(),
                        placement.m_205005_(),
                        placement.structureId(),
                        placement.horizontalRadiusBlocks(),
                        placement.clearanceBlocks(),
                        placement.foundationTerrainFilter()
                ))).apply(instance, (vector, method, frequency, salt, exclusionZone, settings) -> create(vector, method, frequency, salt, exclusionZone, settings));
            })
            .flatXmap(CityAwareRandomSpreadStructurePlacement::validate, CityAwareRandomSpreadStructurePlacement::validate);

    /**
     * Unpacks the settings group into the full constructor, whose range checks throw
     * IllegalArgumentException rather than returning a DataResult error.
     */
    private static CityAwareRandomSpreadStructurePlacement create(
            Vec3i vector,
            StructurePlacement.FrequencyReductionMethod method,
            float frequency,
            int salt,
            Optional<StructurePlacement.ExclusionZone> exclusionZone,
            AdditionalSettings settings
    ) {
        return new CityAwareRandomSpreadStructurePlacement(
                vector,
                method,
                frequency,
                salt,
                exclusionZone,
                settings.spacing(),
                settings.separation(),
                settings.spreadType(),
                settings.structureId(),
                settings.horizontalRadiusBlocks(),
                settings.clearanceBlocks(),
                settings.foundationTerrainFilter()
        );
    }

    /**
     * Spacing must be strictly greater than separation: spacing 8 with separation 8 fails, while 8
     * with 7 passes.
     */
    private static DataResult<CityAwareRandomSpreadStructurePlacement> validate(CityAwareRandomSpreadStructurePlacement placement) {
        return placement.m_205003_() <= placement.m_205004_()
                ? DataResult.error(() -> "Spacing has to be larger than separation")
                : DataResult.success(placement);
    }

    /**
     * Identifies this structure when querying both the reservation and foundation filter indexes.
     */
    private final ResourceLocation structureId;
    /**
     * Passed to CityReservationIndex.conflicts along with the clearance, and limited to 0 to
     * MAX_HORIZONTAL_RADIUS_BLOCKS.
     */
    private final int horizontalRadiusBlocks;
    private final int clearanceBlocks;
    /**
     * Never null; empty means no foundation terrain check, and the structure is accepted once the
     * reservation check passes.
     */
    private final Optional<FoundationTerrainFilter> foundationTerrainFilter;

    public CityAwareRandomSpreadStructurePlacement(
            Vec3i locateOffset,
            StructurePlacement.FrequencyReductionMethod frequencyReductionMethod,
            float frequency,
            int salt,
            Optional<StructurePlacement.ExclusionZone> exclusionZone,
            int spacing,
            int separation,
            RandomSpreadType spreadType,
            ResourceLocation structureId,
            int horizontalRadiusBlocks,
            int clearanceBlocks,
            Optional<FoundationTerrainFilter> foundationTerrainFilter
    ) {
        // Spacing and separation are handed to the superclass unchecked here; validate applies
        // only along the codec path.
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone, spacing, separation, spreadType);
        this.structureId = Objects.requireNonNull(structureId, "structureId");
        if (horizontalRadiusBlocks < 0 || horizontalRadiusBlocks > MAX_HORIZONTAL_RADIUS_BLOCKS) {
            throw new IllegalArgumentException("horizontal radius outside supported range");
        }
        if (clearanceBlocks < 0 || clearanceBlocks > MAX_CLEARANCE_BLOCKS) {
            throw new IllegalArgumentException("clearance outside supported range");
        }
        this.horizontalRadiusBlocks = horizontalRadiusBlocks;
        this.clearanceBlocks = clearanceBlocks;
        this.foundationTerrainFilter = Objects.requireNonNull(foundationTerrainFilter, "foundationTerrainFilter");
    }

    /**
     * Convenience form that sets no foundation terrain filter.
     */
    public CityAwareRandomSpreadStructurePlacement(
            Vec3i locateOffset,
            StructurePlacement.FrequencyReductionMethod frequencyReductionMethod,
            float frequency,
            int salt,
            Optional<StructurePlacement.ExclusionZone> exclusionZone,
            int spacing,
            int separation,
            RandomSpreadType spreadType,
            ResourceLocation structureId,
            int horizontalRadiusBlocks,
            int clearanceBlocks
    ) {
        this(
                locateOffset,
                frequencyReductionMethod,
                frequency,
                salt,
                exclusionZone,
                spacing,
                separation,
                spreadType,
                structureId,
                horizontalRadiusBlocks,
                clearanceBlocks,
                Optional.empty()
        );
    }

    public ResourceLocation structureId() { return structureId; }
    public int horizontalRadiusBlocks() { return horizontalRadiusBlocks; }
    public int clearanceBlocks() { return clearanceBlocks; }
    public Optional<FoundationTerrainFilter> foundationTerrainFilter() { return foundationTerrainFilter; }

    @Override
    protected boolean m_214090_(
            ChunkGeneratorStructureState state,
            int chunkX,
            int chunkZ
    ) {
        // Delegates unchanged, so the inherited candidate selection is kept.
        return super.m_214090_(state, chunkX, chunkZ);
    }

    @Override
    public boolean m_255071_(
            ChunkGeneratorStructureState state,
            int chunkX,
            int chunkZ
    ) {
        // Checks run in sequence: the superclass result first, then the reservation conflict, then
        // the optional foundation filter, so the index queries run only for chunks the superclass
        // already accepts.
        if (!super.m_255071_(state, chunkX, chunkZ)) return false;
        // The block position from m_227039_ for this chunk supplies the two horizontal coordinates
        // passed to the reservation query.
        BlockPos center = m_227039_(new ChunkPos(chunkX, chunkZ));
        if (CityReservationIndex.conflicts(
                state,
                structureId,
                center.m_123341_(),
                center.m_123343_(),
                horizontalRadiusBlocks,
                clearanceBlocks
        )) return false;
        if (foundationTerrainFilter.isEmpty()) return true;
        // The rotation comes from state.m_254887_() and the chunk coordinates, so the same state
        // and chunk always produce the same rotation for the filter query.
        Rotation rotation = FoundationTerrainFilter.rotationFor(state.m_254887_(), chunkX, chunkZ);
        return FoundationTerrainFilterIndex.allows(
                state,
                structureId,
                chunkX,
                chunkZ,
                rotation,
                foundationTerrainFilter.orElseThrow()
        );
    }

    @Override
    public StructurePlacementType<?> m_203443_() {
        // Returns the placement type held in the CITY_AWARE_RANDOM_SPREAD registry entry.
        return RuntimeWorldgenRegistries.CITY_AWARE_RANDOM_SPREAD.get();
    }

    /**
     * Groups the seven added fields so they decode as a single codec entry after the inherited
     * five.
     */
    private record AdditionalSettings(
            int spacing,
            int separation,
            RandomSpreadType spreadType,
            ResourceLocation structureId,
            int horizontalRadiusBlocks,
            int clearanceBlocks,
            Optional<FoundationTerrainFilter> foundationTerrainFilter
    ) {}
}
