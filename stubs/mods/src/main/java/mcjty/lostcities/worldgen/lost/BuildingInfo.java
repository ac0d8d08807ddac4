// Stand-in for mcjty.lostcities.worldgen.lost.BuildingInfo (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost;

import mcjty.lostcities.LostCitiesImp;
import mcjty.lostcities.api.ILostChunkInfo;
import mcjty.lostcities.api.ILostCityBuilding;
import mcjty.lostcities.api.ILostCityCityStyle;
import mcjty.lostcities.api.ILostCityMultiBuilding;
import mcjty.lostcities.api.LostChunkCharacteristics;
import mcjty.lostcities.api.LostCityEvent;
import mcjty.lostcities.api.MultiPos;
import mcjty.lostcities.config.LostCityProfile;
import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.IDimensionInfo;
import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;
import mcjty.lostcities.worldgen.lost.cityassets.Building;
import mcjty.lostcities.worldgen.lost.cityassets.BuildingPart;
import mcjty.lostcities.worldgen.lost.cityassets.CityStyle;
import mcjty.lostcities.worldgen.street.PlannedRoadType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraftforge.common.MinecraftForge;

/**
 * Everything decided for one chunk of a city dimension. The characteristics come from the
 * profile's city layout (city centres at CITY_CHANCE per chunk, each covering a radius of
 * CITY_MINRADIUS to CITY_MAXRADIUS blocks), are then offered to listeners through the
 * characteristics event, and fix the chunk's building and floors. Infos are cached per
 * dimension and chunk.
 */
public class BuildingInfo implements ILostChunkInfo {
    private static final Map<IDimensionInfo, Map<ChunkCoord, BuildingInfo>> CACHE = new IdentityHashMap<>();

    public final ChunkCoord coord;
    public final IDimensionInfo provider;
    public final LostCityProfile profile;

    public boolean isCity;
    public boolean hasBuilding;
    public int cityLevel;
    public ILostCityBuilding buildingType;
    public BuildingPart[] floorTypes = new BuildingPart[0];
    public BuildingPart[] floorTypes2 = new BuildingPart[0];
    public ILostCityMultiBuilding multiBuilding;
    public MultiPos multiBuildingPos = MultiPos.SINGLE;
    public PlannedRoadType rawPlannedRoadType = PlannedRoadType.NONE;
    public PlannedRoadType plannedRoadType = PlannedRoadType.NONE;

    private final ILostCityCityStyle cityStyle;
    private final Map<BlockPos, Runnable> postTodo = new HashMap<>();

    private BuildingInfo(ChunkCoord coord, IDimensionInfo provider) {
        this.coord = coord;
        this.provider = provider;
        this.profile = provider.getProfile();
        LostChunkCharacteristics characteristics = characteristics(coord, provider);
        MinecraftForge.EVENT_BUS.post(new LostCityEvent.CharacteristicsEvent(provider.getWorld(), LostCitiesImp.INSTANCE,
                coord.chunkX(), coord.chunkZ(), characteristics));
        this.isCity = characteristics.isCity;
        this.cityLevel = characteristics.cityLevel;
        this.cityStyle = characteristics.cityStyle;
        this.buildingType = characteristics.buildingType;
        this.multiBuilding = characteristics.multiBuilding;
        this.multiBuildingPos = characteristics.multiPos == null ? MultiPos.SINGLE : characteristics.multiPos;
        this.rawPlannedRoadType = characteristics.rawPlannedRoadType;
        this.plannedRoadType = characteristics.plannedRoadType;
        this.hasBuilding = isCity && characteristics.couldHaveBuilding && buildingType != null;
        if (hasBuilding && buildingType instanceof Building building) {
            List<BuildingPart> floors = new ArrayList<>();
            for (String part : building.getPartNames()) {
                BuildingPart resolved = AssetRegistries.PARTS.get(null, part);
                if (resolved != null) floors.add(resolved);
            }
            this.floorTypes = floors.toArray(new BuildingPart[0]);
            this.floorTypes2 = new BuildingPart[floorTypes.length];
        }
    }

    /** The info of a chunk, computed once per dimension and chunk. */
    public static BuildingInfo getBuildingInfo(ChunkCoord coord, IDimensionInfo provider) {
        synchronized (CACHE) {
            Map<ChunkCoord, BuildingInfo> infos = CACHE.computeIfAbsent(provider, p -> new HashMap<>());
            BuildingInfo info = infos.get(coord);
            if (info == null) {
                info = new BuildingInfo(coord, provider);
                infos.put(coord, info);
            }
            return info;
        }
    }

    public static void cleanCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /** The base characteristics before listeners see them. */
    private static LostChunkCharacteristics characteristics(ChunkCoord coord, IDimensionInfo provider) {
        LostCityProfile profile = provider.getProfile();
        LostChunkCharacteristics result = new LostChunkCharacteristics();
        long seed = provider.getSeed();
        result.isCity = inCity(seed, profile, coord.chunkX(), coord.chunkZ());
        Random random = chunkRandom(seed, coord.chunkX(), coord.chunkZ(), 0x4C4F5354L);
        if (!result.isCity) return result;
        // Whether a chunk may hold a building is a fixed 60 percent roll here; Lost Cities decides
        // this from the building chance setting of the profile.
        result.couldHaveBuilding = random.nextFloat() < 0.6f;
        List<CityStyle> styles = new ArrayList<>(AssetRegistries.CITYSTYLES.all());
        styles.sort(Comparator.comparing(CityStyle::getName));
        if (!styles.isEmpty()) {
            CityStyle style = styles.get(random.nextInt(styles.size()));
            result.cityStyle = style;
            result.cityStyleId = style.getId();
            List<String> buildings = style.getBuildings();
            if (!buildings.isEmpty()) {
                Building building = AssetRegistries.BUILDINGS.get(null, buildings.get(random.nextInt(buildings.size())));
                if (building != null) {
                    result.buildingType = building;
                    result.buildingTypeId = building.getId();
                }
            }
        }
        // Roads fall on a fixed grid of every fourth chunk line on each axis, ignoring the
        // profile; Lost Cities lays out its streets from its own generation settings.
        boolean streetX = Math.floorMod(coord.chunkX(), 4) == 0;
        boolean streetZ = Math.floorMod(coord.chunkZ(), 4) == 0;
        result.rawPlannedRoadType = streetX && streetZ ? PlannedRoadType.PRIMARY
                : streetX || streetZ ? PlannedRoadType.SECONDARY : PlannedRoadType.NONE;
        result.plannedRoadType = result.rawPlannedRoadType;
        if (result.plannedRoadType != PlannedRoadType.NONE) result.couldHaveBuilding = false;
        return result;
    }

    /** Whether a city centre within its radius covers the chunk. */
    private static boolean inCity(long seed, LostCityProfile profile, int chunkX, int chunkZ) {
        int reach = Math.max(1, profile.CITY_MAXRADIUS >> 4) + 1;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                int cx = chunkX + dx;
                int cz = chunkZ + dz;
                Random random = chunkRandom(seed, cx, cz, 0x43495459L);
                if (random.nextFloat() >= profile.CITY_CHANCE) continue;
                int span = Math.max(0, profile.CITY_MAXRADIUS - profile.CITY_MINRADIUS);
                int radius = profile.CITY_MINRADIUS + (span == 0 ? 0 : random.nextInt(span + 1));
                long blocksX = (long) dx * 16;
                long blocksZ = (long) dz * 16;
                if (blocksX * blocksX + blocksZ * blocksZ <= (long) radius * radius) return true;
            }
        }
        return false;
    }

    private static Random chunkRandom(long seed, int chunkX, int chunkZ, long salt) {
        return new Random(seed ^ salt ^ (chunkX * 341873128712L) ^ (chunkZ * 132897987541L));
    }

    public ILostCityCityStyle getCityStyle() {
        return cityStyle;
    }

    /** Work to run once the chunk's blocks are placed, by position. */
    public Map<BlockPos, Runnable> getPostTodo() {
        return postTodo;
    }

    @Override
    public MultiBuildingInfo getMultiBuildingInfo() {
        if (multiBuilding == null || multiBuildingPos == null || multiBuildingPos.isSingle()) return null;
        return new MultiBuildingInfo(multiBuilding.getId(), multiBuildingPos.x(), multiBuildingPos.z(),
                multiBuildingPos.w(), multiBuildingPos.h());
    }
}
