// Stand-in for mcjty.lostcities.worldgen.LostCityTerrainFeature (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen;

import mcjty.lostcities.config.LostCityProfile;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.Transform;
import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;
import mcjty.lostcities.worldgen.lost.cityassets.IBuildingPart;
import mcjty.lostcities.worldgen.lost.regassets.PaletteRE;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Generates the city parts of a dimension's chunks through its {@link ChunkDriver}. */
public class LostCityTerrainFeature {
    /** What an air cell of a part writes: air, nothing below the water level, or nothing at all. */
    public enum HardAirSetting { AIR, WATERLEVEL, VOID }

    public final IDimensionInfo provider;
    public final LostCityProfile profile;
    private final ChunkDriver driver = new ChunkDriver();

    public LostCityTerrainFeature(IDimensionInfo provider, LostCityProfile profile) {
        this.provider = Objects.requireNonNull(provider, "provider");
        this.profile = Objects.requireNonNull(profile, "profile");
    }

    public ChunkDriver getDriver() {
        return driver;
    }

    /**
     * Writes a part into the driver's chunk with its lowest slice at height {@code oy}, shifted by
     * ox/oz inside the chunk and transformed. Characters resolve through the part's palette
     * (' ' is air). Returns the height just above the part.
     */
    public int generatePart(BuildingInfo info, IBuildingPart part, Transform transform, int ox, int oy, int oz,
                            HardAirSetting airWaterLevel) {
        Objects.requireNonNull(part, "part");
        Map<Character, BlockState> palette = palette(part);
        for (int y = 0; y < part.getSliceCount(); y++) {
            for (int x = 0; x < part.getXSize(); x++) {
                for (int z = 0; z < part.getZSize(); z++) {
                    char c = part.getC(x, y, z);
                    BlockState state;
                    if (c == ' ') {
                        if (airWaterLevel == HardAirSetting.VOID) continue;
                        if (airWaterLevel == HardAirSetting.WATERLEVEL && oy + y <= profile.GROUNDLEVEL) continue;
                        state = Blocks.f_50016_.m_49966_();
                    } else {
                        state = palette.get(c);
                        if (state == null) continue;
                    }
                    int lx = transform.rotateX(x + ox, z + oz) & 15;
                    int lz = transform.rotateZ(x + ox, z + oz) & 15;
                    driver.current(lx, oy + y, lz).block(state);
                }
            }
        }
        return oy + part.getSliceCount();
    }

    private static Map<Character, BlockState> palette(IBuildingPart part) {
        Map<Character, BlockState> result = new HashMap<>();
        String name = part.getRefPaletteName();
        PaletteRE raw = name == null ? null : AssetRegistries.PALETTES.get(null, name);
        if (raw == null) return result;
        for (String[] entry : raw.entries()) {
            if (entry[0].isEmpty()) continue;
            ResourceLocation id = ResourceLocation.m_135820_(entry[1]);
            if (id == null || !BuiltInRegistries.f_256975_.m_7804_(id)) continue;
            // Each palette character becomes its block's default state, so block state properties
            // in an entry are dropped and entries that pick a block from several choices are not
            // resolved; Lost Cities places the full state that the palette describes.
            result.put(entry[0].charAt(0), BuiltInRegistries.f_256975_.m_7745_(id).m_49966_());
        }
        return result;
    }
}
