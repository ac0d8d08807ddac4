// Stand-in for mcjty.lostcities.worldgen.LostCityFeature (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen;

import mcjty.lostcities.LostCitiesImp;
import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.Transform;
import mcjty.lostcities.worldgen.lost.cityassets.BuildingPart;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The world-generation feature of the city generator (placed as lostcities:lostcities in every biome, see the
 * mod's biome modifier); holds the per-world caches. In a dimension registered for cities it decides the
 * BuildingInfo of the chunk it is placed in (which posts the characteristics event) and, for a city chunk with a
 * building, stacks the building's floors from the profile's ground level up through the dimension's chunk driver.
 */
public class LostCityFeature extends Feature<NoneFeatureConfiguration> {
    public LostCityFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        ResourceKey<Level> dimension = level.m_6018_().m_46472_();
        DimensionInfo provider = LostCitiesImp.INSTANCE.getDimensionInfo(dimension);
        if (provider == null) {
            return false;
        }
        ChunkPos pos = new ChunkPos(context.m_159777_());
        LostCityTerrainFeature terrain = provider.getFeature();
        synchronized (terrain) {
            try (GenerationContext.Scope scope =
                         GenerationContext.open(level, level.m_7328_(), dimension, pos.f_45578_, pos.f_45579_)) {
                BuildingInfo info = BuildingInfo.getBuildingInfo(new ChunkCoord(dimension, pos.f_45578_, pos.f_45579_),
                        provider);
                if (!info.hasBuilding || info.floorTypes.length == 0) {
                    return false;
                }
                ChunkDriver driver = terrain.getDriver();
                ChunkAccess chunk = level.m_6325_(pos.f_45578_, pos.f_45579_);
                driver.setPrimer(level, chunk);
                int y = info.profile.GROUNDLEVEL;
                // Only the building's floors are written here, stacked upward from the profile's
                // ground level; in Lost Cities this step also builds streets, foundations, cellars
                // and explosion damage, which this stub never does.
                for (BuildingPart floor : info.floorTypes) {
                    y = terrain.generatePart(info, floor, Transform.ROTATE_NONE, 0, y, 0,
                            LostCityTerrainFeature.HardAirSetting.AIR);
                }
                driver.actuallyGenerate(chunk);
                return true;
            }
        }
    }

    /** Drops the cached chunk information of all dimensions (a world was left or rebound). */
    public void cleanUp() {
        BuildingInfo.cleanCache();
    }
}
