// Stand-in for mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen.lost.cityassets;

import mcjty.lostcities.worldgen.lost.regassets.BuildingPartRE;
import mcjty.lostcities.worldgen.lost.regassets.BuildingRE;
import mcjty.lostcities.worldgen.lost.regassets.CityStyleRE;
import mcjty.lostcities.worldgen.lost.regassets.MultiBuildingRE;
import mcjty.lostcities.worldgen.lost.regassets.PaletteRE;
import mcjty.lostcities.worldgen.lost.regassets.data.DataTools;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.CommonLevelAccessor;

/**
 * The loaded assets by kind. The generator fills them from the raw definitions of the data packs
 * (via {@link Assets#load}); lookups take the level for the dimension's data and resolve a name
 * without namespace to the generator's own.
 */
public final class AssetRegistries {
    /** Assets of one kind by id. */
    public static final class Assets<R, T> {
        private final String kind;
        private final Function<R, T> factory;
        private final Map<ResourceLocation, T> byId = new ConcurrentHashMap<>();

        private Assets(String kind, Function<R, T> factory) {
            this.kind = kind;
            this.factory = factory;
        }

        /** Builds the asset from its named raw definition and registers it under that name. */
        public T load(ResourceLocation id, R raw) {
            T asset = factory.apply(Objects.requireNonNull(raw, "raw"));
            byId.put(Objects.requireNonNull(id, "id"), asset);
            return asset;
        }

        /**
         * The level is ignored in this stub, so a name resolves only against what AssetLoader put
         * in on the last reload, unlike Lost Cities, which reads the asset from the level's own
         * registries.
         */
        public T get(CommonLevelAccessor level, String name) {
            ResourceLocation id = DataTools.fromName(name);
            return id == null ? null : byId.get(id);
        }

        /** The asset, or an exception naming the kind and id when there is none. */
        public T getOrThrow(CommonLevelAccessor level, String name) {
            T asset = get(level, name);
            if (asset == null) throw new IllegalStateException("No " + kind + " '" + name + "'");
            return asset;
        }

        public T get(CommonLevelAccessor level, ResourceLocation id) {
            return id == null ? null : byId.get(id);
        }

        public Collection<T> all() {
            return List.copyOf(byId.values());
        }

        public void reset() {
            byId.clear();
        }
    }

    public static final Assets<CityStyleRE, CityStyle> CITYSTYLES = new Assets<>("citystyle", CityStyle::new);
    public static final Assets<BuildingRE, Building> BUILDINGS = new Assets<>("building", Building::new);
    public static final Assets<MultiBuildingRE, MultiBuilding> MULTI_BUILDINGS = new Assets<>("multibuilding", MultiBuilding::new);
    public static final Assets<BuildingPartRE, BuildingPart> PARTS = new Assets<>("part", BuildingPart::new);
    public static final Assets<PaletteRE, PaletteRE> PALETTES = new Assets<>("palette", raw -> raw);

    private AssetRegistries() {}

    public static void reset() {
        CITYSTYLES.reset();
        BUILDINGS.reset();
        MULTI_BUILDINGS.reset();
        PARTS.reset();
        PALETTES.reset();
    }
}
