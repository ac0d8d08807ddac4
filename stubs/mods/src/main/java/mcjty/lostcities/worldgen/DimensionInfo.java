// Part of the Lost Cities stand-in (outside code that cannot be had here): one city dimension.
package mcjty.lostcities.worldgen;

import mcjty.lostcities.config.LostCityProfile;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;

/** A dimension registered for cities: its level, key, profile and terrain feature. */
public final class DimensionInfo implements IDimensionInfo {
    private final ServerLevel level;
    private final ResourceKey<Level> type;
    private final LostCityProfile profile;
    private final LostCityTerrainFeature feature;

    public DimensionInfo(ServerLevel level, ResourceKey<Level> type, LostCityProfile profile) {
        this.level = Objects.requireNonNull(level, "level");
        this.type = Objects.requireNonNull(type, "type");
        this.profile = Objects.requireNonNull(profile, "profile");
        this.feature = new LostCityTerrainFeature(this, profile);
    }

    /** The world of the chunk being generated on this thread, else the level itself. */
    @Override
    public WorldGenLevel getWorld() {
        GenerationContext context = GenerationContext.current();
        return context != null && type.equals(context.dimension()) ? context.world() : level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public LostCityTerrainFeature getFeature() {
        return feature;
    }

    @Override
    public ResourceKey<Level> getType() {
        return type;
    }

    @Override
    public LostCityProfile getProfile() {
        return profile;
    }

    @Override
    public long getSeed() {
        GenerationContext context = GenerationContext.current();
        return context != null && type.equals(context.dimension()) ? context.seed() : level.m_7328_();
    }
}
