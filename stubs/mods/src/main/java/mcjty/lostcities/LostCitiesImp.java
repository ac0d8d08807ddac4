// Part of the Lost Cities stand-in (outside code that cannot be had here): the API handed out over IMC.
package mcjty.lostcities;

import mcjty.lostcities.api.ILostCities;
import mcjty.lostcities.api.ILostCityBuilding;
import mcjty.lostcities.api.ILostCityCityStyle;
import mcjty.lostcities.api.ILostCityInformation;
import mcjty.lostcities.api.ILostCityMultiBuilding;
import mcjty.lostcities.config.LostCityProfile;
import mcjty.lostcities.config.ProfileSetup;
import mcjty.lostcities.setup.Config;
import mcjty.lostcities.worldgen.DimensionInfo;
import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** The generator's API: registered city dimensions and their asset information. */
public final class LostCitiesImp implements ILostCities {
    public static final LostCitiesImp INSTANCE = new LostCitiesImp();

    private final Map<ResourceKey<Level>, DimensionInfo> dimensions = new HashMap<>();

    private final ILostCityInformation information = new ILostCityInformation() {
        @Override
        public mcjty.lostcities.api.ILostCityAssetRegistry<ILostCityBuilding> getBuildings() {
            return AssetRegistries.BUILDINGS::get;
        }

        @Override
        public mcjty.lostcities.api.ILostCityAssetRegistry<ILostCityMultiBuilding> getMultiBuildings() {
            return AssetRegistries.MULTI_BUILDINGS::get;
        }

        @Override
        public mcjty.lostcities.api.ILostCityAssetRegistry<ILostCityCityStyle> getCityStyles() {
            return AssetRegistries.CITYSTYLES::get;
        }
    };

    private LostCitiesImp() {}

    @Override
    public synchronized ILostCityInformation getLostInfo(Level level) {
        // Every registered dimension gets the same shared object here, and it offers only the
        // three asset lookups; in Lost Cities the information handed out is built for each
        // dimension.
        return level != null && dimensions.containsKey(level.m_46472_()) ? information : null;
    }

    @Override
    public synchronized void registerDimension(ServerLevel level, ResourceKey<Level> dimension, String profile) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(dimension, "dimension");
        LostCityProfile chosen = ProfileSetup.STANDARD_PROFILES.get(Objects.requireNonNull(profile, "profile"));
        if (chosen == null) throw new IllegalArgumentException("Unknown Lost Cities profile " + profile);
        Config.setProfileForDimension(dimension, profile);
        dimensions.put(dimension, new DimensionInfo(level, dimension, chosen));
    }

    /** The registered dimension, or null. */
    public synchronized DimensionInfo getDimensionInfo(ResourceKey<Level> dimension) {
        return dimensions.get(dimension);
    }

    /** Forgets every registered dimension (the server stopped). */
    public synchronized void reset() {
        dimensions.clear();
    }
}
