/*
 * Record holding a fallen tree's trunk provider, log length provider and two decorator lists.
 * CODEC maps them to and from the JSON fields trunk_provider, log_length, stump_decorators and
 * log_decorators.
 */
package de.quavero.dtc.biomes.worldgen.port211;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;

/**
 * Settings of a fallen tree: the trunk block, the length of the lying log, and the decorators run
 * on the stump and on the log. Same JSON fields as the newer vanilla feature.
 */
public record FallenTreeConfiguration(BlockStateProvider trunkProvider, IntProvider logLength,
        List<TreeDecorator> stumpDecorators, List<TreeDecorator> logDecorators) implements FeatureConfiguration {

    /**
     * fieldOf makes all four fields required. The decorator lists may be empty, and
     * FallenTreeFeature then skips decorating that part.
     */
    public static final Codec<FallenTreeConfiguration> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BlockStateProvider.f_68747_.fieldOf("trunk_provider").forGetter(FallenTreeConfiguration::trunkProvider),
            IntProvider.f_146531_.fieldOf("log_length").forGetter(FallenTreeConfiguration::logLength),
            Codec.list(TreeDecorator.f_70383_).fieldOf("stump_decorators")
                    .forGetter(FallenTreeConfiguration::stumpDecorators),
            Codec.list(TreeDecorator.f_70383_).fieldOf("log_decorators")
                    .forGetter(FallenTreeConfiguration::logDecorators))
            .apply(instance, FallenTreeConfiguration::new));
}
