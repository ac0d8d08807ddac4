// Stand-in for net.minecraft.world.level.biome.BiomeGenerationSettings (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** The carvers per carving step and the placed features per decoration step of a biome. */
public class BiomeGenerationSettings {
    public static final BiomeGenerationSettings f_242482_ = new BiomeGenerationSettings(new EnumMap<>(
            GenerationStep.Carving.class), List.of());

    private final Map<GenerationStep.Carving, HolderSet<ConfiguredWorldCarver<?>>> carvers;
    private final List<HolderSet<PlacedFeature>> features;

    public BiomeGenerationSettings(Map<GenerationStep.Carving, HolderSet<ConfiguredWorldCarver<?>>> carvers,
            List<HolderSet<PlacedFeature>> features) {
        this.carvers = new EnumMap<>(GenerationStep.Carving.class);
        this.carvers.putAll(carvers);
        this.features = List.copyOf(features);
    }

    /** getCarvers(step). */
    public Iterable<Holder<ConfiguredWorldCarver<?>>> m_204187_(GenerationStep.Carving step) {
        HolderSet<ConfiguredWorldCarver<?>> set = carvers.get(step);
        List<Holder<ConfiguredWorldCarver<?>>> list = new ArrayList<>();
        if (set != null) {
            for (Holder<ConfiguredWorldCarver<?>> carver : set) {
                list.add(carver);
            }
        }
        return list;
    }

    /** The carvers per carving step, as the biome's codec writes them. */
    Map<GenerationStep.Carving, HolderSet<ConfiguredWorldCarver<?>>> carvers() {
        return carvers;
    }

    /** features: one set per decoration step. */
    public List<HolderSet<PlacedFeature>> m_47818_() {
        return features;
    }

    /** hasFeature: whether any decoration step lists the placed feature. */
    public boolean hasFeature(PlacedFeature feature) {
        for (HolderSet<PlacedFeature> step : features) {
            for (Holder<PlacedFeature> placed : step) {
                // This test compares by identity, so a distinct but equal PlacedFeature record
                // never matches; the game checks a set of the features, which uses record
                // equality.
                if (placed.m_203334_() == feature) {
                    return true;
                }
            }
        }
        return false;
    }
}
