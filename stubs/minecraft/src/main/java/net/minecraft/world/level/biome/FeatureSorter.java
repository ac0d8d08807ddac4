// Stand-in for net.minecraft.world.level.biome.FeatureSorter (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Orders the features of many biomes into one list per decoration step. */
public class FeatureSorter {
    /** The features of one step in order, and each feature's index in it. */
    public record StepFeatureData(List<PlacedFeature> f_220625_, ToIntFunction<PlacedFeature> f_220626_) {
        StepFeatureData(List<PlacedFeature> features) {
            this(features, indexOf(features));
        }

        private static ToIntFunction<PlacedFeature> indexOf(List<PlacedFeature> features) {
            Map<PlacedFeature, Integer> index = new IdentityHashMap<>();
            for (int i = 0; i < features.size(); ++i) {
                index.put(features.get(i), i);
            }
            // A feature not in the list maps to features.size() here; the game's index lookup
            // returns -1 for it.
            return feature -> index.getOrDefault(feature, features.size());
        }

        public List<PlacedFeature> features() {
            return f_220625_;
        }
    }

    /**
     * buildFeaturesPerStep: for each step, the features of all biomes in first-seen order (biomes
     * in the given order, features in each biome's order).
     */
    public static <T> List<StepFeatureData> m_220603_(List<T> biomes,
            Function<T, List<HolderSet<PlacedFeature>>> featuresOf, boolean withDebug) {
        // This stub ignores withDebug and never detects conflicting orders; the game sorts the
        // features topologically across all biomes and throws an IllegalStateException when their
        // feature orders form a cycle.
        int steps = 0;
        for (T biome : biomes) {
            steps = Math.max(steps, featuresOf.apply(biome).size());
        }
        List<StepFeatureData> result = new ArrayList<>(steps);
        for (int step = 0; step < steps; ++step) {
            Set<PlacedFeature> ordered = new LinkedHashSet<>();
            for (T biome : biomes) {
                List<HolderSet<PlacedFeature>> features = featuresOf.apply(biome);
                if (step < features.size()) {
                    for (Holder<PlacedFeature> feature : features.get(step)) {
                        ordered.add(feature.m_203334_());
                    }
                }
            }
            result.add(new StepFeatureData(List.copyOf(ordered)));
        }
        return result;
    }
}
