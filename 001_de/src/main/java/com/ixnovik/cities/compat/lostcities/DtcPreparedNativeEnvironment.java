/*
 * Freezes the Lost Cities profile, the building parts a set of prepared floors uses and each
 * part's palette, and fingerprints them so a prediction can be tied to that state. capture looks
 * every part and palette up in the asset registries and refuses any gap. The constructor sorts
 * them, records the profile's JSON and ground level, and hashes every slice of every part.
 * Afterwards part and paletteOf hand out the captured instances, and requireLive checks by
 * identity that the registries and profile have not moved on; its second form also checks that a
 * feature and BuildingInfo run on that profile.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerraceRoots;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import mcjty.lostcities.config.LostCityProfile;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;
import mcjty.lostcities.worldgen.lost.cityassets.BuildingPart;
import mcjty.lostcities.worldgen.lost.regassets.PaletteRE;

import net.minecraft.world.level.CommonLevelAccessor;

/**
 * The Lost Cities state a set of prepared native floors was predicted against: the profile (by
 * identity, and its settings as JSON, which fix the ground level of WATERLEVEL hard air), and the
 * exact part and palette instances the asset registries held for every prepared part. All floors
 * of one chunk share one environment instance; it stays live only while Lost Cities still holds
 * the very same instances and settings.
 */
final class DtcPreparedNativeEnvironment {
    static final String SCHEMA = "dtc-cities:prepared-native-environment:v1";
    /**
     * Bounds the part ids given to capture; an empty collection is refused as well.
     */
    private static final int MAX_PARTS = 4096;

    private final CommonLevelAccessor level;
    private final LostCityProfile profile;
    /**
     * Kept as text so requireLive can compare the profile's current settings by plain string
     * equality.
     */
    private final String profileJson;
    private final int groundLevel;
    private final Map<String, BuildingPart> parts;
    /**
     * Keyed by palette id, not by part, so parts sharing one palette hold a single entry.
     */
    private final Map<String, PaletteRE> palettes;
    private final String rootSha256;

    private DtcPreparedNativeEnvironment(CommonLevelAccessor level, LostCityProfile profile,
            Map<String, BuildingPart> parts, Map<String, PaletteRE> palettes) {
        this.level = level;
        this.profile = profile;
        this.profileJson = profile.toJson(false).toString();
        this.groundLevel = profile.GROUNDLEVEL;
        // TreeMap copies sort the keys, so the hash does not depend on the order in which ids were
        // passed in.
        this.parts = Collections.unmodifiableMap(new TreeMap<>(parts));
        this.palettes = Collections.unmodifiableMap(new TreeMap<>(palettes));
        TerraceRoots root = TerraceRoots.of(SCHEMA);
        root.text(profile.getName());
        root.text(profileJson);
        root.text(Integer.toString(groundLevel));
        root.text(Integer.toString(this.parts.size()));
        for (Map.Entry<String, BuildingPart> entry : this.parts.entrySet()) {
            BuildingPart part = entry.getValue();
            root.text(entry.getKey());
            // Dimensions go before the slice text, so two parts whose characters concatenate alike
            // but differ in shape give different roots.
            root.text(part.getXSize() + "x" + part.getZSize() + "x" + part.getSliceCount());
            root.text(String.valueOf(part.getRefPaletteName()));
            // Each slice becomes one string, z outer and x inner; a 2x2 slice reads (x,z) = (0,0),
            // (1,0), (0,1), (1,1).
            for (int y = 0; y < part.getSliceCount(); y++) {
                StringBuilder slice = new StringBuilder();
                for (int z = 0; z < part.getZSize(); z++) {
                    for (int x = 0; x < part.getXSize(); x++) {
                        slice.append(part.getC(x, y, z));
                    }
                }
                root.text(slice.toString());
            }
        }
        root.text(Integer.toString(this.palettes.size()));
        for (Map.Entry<String, PaletteRE> entry : this.palettes.entrySet()) {
            root.text(entry.getKey());
            // Palettes are hashed through their JSON text, in sorted id order.
            root.text(entry.getValue().json().toString());
        }
        this.rootSha256 = root.finish();
    }

    /**
     * Captures the profile and, for every named part, the part instance and its own palette from
     * the Lost Cities registries. A part or palette Lost Cities does not hold, or a part without a
     * palette, refuses the capture; so does an editor-mode profile.
     */
    static DtcPreparedNativeEnvironment capture(CommonLevelAccessor level, LostCityProfile profile,
            Collection<String> partIds) {
        Objects.requireNonNull(profile, "native Lost Cities profile");
        Objects.requireNonNull(partIds, "prepared native part ids");
        // Editor-mode profiles are refused here and again in every requireLive.
        require(!profile.EDITMODE, "Editor-mode profiles are not a prepared native environment");
        require(!partIds.isEmpty() && partIds.size() <= MAX_PARTS, "Prepared native part inventory is empty or too large");
        Map<String, BuildingPart> parts = new TreeMap<>();
        Map<String, PaletteRE> palettes = new TreeMap<>();
        for (String partId : partIds) {
            Objects.requireNonNull(partId, "prepared native part id");
            BuildingPart part = AssetRegistries.PARTS.get(level, partId);
            require(part != null, "Lost Cities holds no native part " + partId);
            // The registry's part must carry the requested name, so the map key and the instance
            // agree.
            require(part.getName().equals(partId), "Lost Cities part " + partId + " names itself " + part.getName());
            String paletteId = part.getRefPaletteName();
            require(paletteId != null, "Native part " + partId + " has no palette");
            PaletteRE palette = AssetRegistries.PALETTES.get(level, paletteId);
            require(palette != null, "Lost Cities holds no palette " + paletteId + " of native part " + partId);
            parts.put(partId, part);
            // When two parts name the same palette id, the palette looked up last for that id is
            // the one kept.
            palettes.put(paletteId, palette);
        }
        return new DtcPreparedNativeEnvironment(level, profile, parts, palettes);
    }

    /** The exact part instance captured for the id. */
    BuildingPart part(String partId) {
        BuildingPart part = parts.get(Objects.requireNonNull(partId, "native part id"));
        require(part != null, "Native part " + partId + " is outside its prepared environment");
        return part;
    }

    /** The exact palette instance captured as the part's own palette. */
    PaletteRE paletteOf(String partId) {
        // part refuses ids outside the capture first; the palette is then found under that part's
        // palette name.
        return palettes.get(part(partId).getRefPaletteName());
    }

    int groundLevel() {
        return groundLevel;
    }

    LostCityProfile profile() {
        return profile;
    }

    String rootSha256() {
        return rootSha256;
    }

    /** The registries still hold every captured instance and the profile's settings are unchanged. */
    void requireLive() {
        // Settings must match three ways: edit mode still off, the same ground level and identical
        // JSON text.
        require(!profile.EDITMODE && profile.GROUNDLEVEL == groundLevel
                        && profile.toJson(false).toString().equals(profileJson),
                "Prepared native profile settings changed");
        for (Map.Entry<String, BuildingPart> entry : parts.entrySet()) {
            // Identity, not equality: a reload that puts an equal but new instance into the
            // registry still counts as a replacement.
            require(AssetRegistries.PARTS.get(level, entry.getKey()) == entry.getValue(),
                    "Lost Cities replaced prepared native part " + entry.getKey());
        }
        for (Map.Entry<String, PaletteRE> entry : palettes.entrySet()) {
            require(AssetRegistries.PALETTES.get(level, entry.getKey()) == entry.getValue(),
                    "Lost Cities replaced prepared native palette " + entry.getKey());
        }
    }

    /** The generating feature and the chunk's BuildingInfo both run on the captured profile. */
    void requireLive(LostCityTerrainFeature feature, BuildingInfo info) {
        Objects.requireNonNull(feature, "native feature");
        Objects.requireNonNull(info, "native BuildingInfo");
        // All three references must be the captured profile object itself, not just an equal one.
        require(feature.profile == profile && info.profile == profile && feature.provider.getProfile() == profile,
                "Native feature or BuildingInfo runs on another profile than prepared");
        // Then the same settings and registry checks as the plain overload.
        requireLive();
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
