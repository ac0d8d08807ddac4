// Stand-in for net.minecraftforge.fml.loading.moddiscovery.ModFileInfo (outside code that cannot be had here).
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;

/** A read mods.toml: its [[mods]] entries, [[mixins]] configs, licence text and the mods it loads after. */
public class ModFileInfo implements IModFileInfo {
    private final ModFile file;
    private final List<IModInfo> mods = new ArrayList<>();
    private final List<String> mixinConfigs = new ArrayList<>();
    private final List<String> loadsAfter = new ArrayList<>();
    private final String license;

    /** Builds the info from a parsed mods.toml. */
    @SuppressWarnings("unchecked")
    public ModFileInfo(ModFile file, Map<String, Object> toml) {
        this.file = file;
        // A missing license gives an empty string here, unlike Forge, which rejects a mods.toml
        // that has no license.
        this.license = String.valueOf(toml.getOrDefault("license", ""));
        Map<String, Object> properties = toml.get("modproperties") instanceof Map<?, ?> m
                ? (Map<String, Object>) m : Map.of();
        if (toml.get("mods") instanceof List<?> list) {
            for (Object entry : list) {
                if (entry instanceof Map<?, ?> map) {
                    Map<String, Object> mod = (Map<String, Object>) map;
                    // A missing modId becomes the text "null" here, unlike Forge, which rejects
                    // the entry.
                    String id = String.valueOf(mod.get("modId"));
                    Map<String, Object> props = properties.get(id) instanceof Map<?, ?> p
                            ? (Map<String, Object>) p : Map.of();
                    mods.add(new ModInfo(this, id, str(mod, "version", "0.0NONE"), str(mod, "displayName", id),
                            str(mod, "description", ""), props));
                }
            }
        }
        // [[dependencies.<mod>]] entries with ordering="AFTER": this file's mods sort after those mods.
        if (toml.get("dependencies") instanceof Map<?, ?> dependencies) {
            for (Object entries : dependencies.values()) {
                if (entries instanceof List<?> list) {
                    for (Object entry : list) {
                        // Only AFTER orderings are kept and BEFORE is ignored, unlike Forge, whose
                        // sorter honours both.
                        if (entry instanceof Map<?, ?> map && "AFTER".equals(map.get("ordering"))
                                && map.get("modId") instanceof String modId) {
                            loadsAfter.add(modId);
                        }
                    }
                }
            }
        }
        if (toml.get("mixins") instanceof List<?> list) {
            for (Object entry : list) {
                if (entry instanceof Map<?, ?> map && map.get("config") instanceof String config) {
                    mixinConfigs.add(config);
                }
            }
        }
    }

    /** A file declaring one built-in mod (minecraft, forge). */
    public ModFileInfo(ModFile file, String modId, String version, String displayName) {
        this.file = file;
        this.license = "";
        mods.add(new ModInfo(this, modId, version, displayName, "", Map.of()));
    }

    private static String str(Map<String, Object> map, String key, String fallback) {
        Object v = map.get(key);
        return v == null ? fallback : v.toString();
    }

    @Override
    public List<IModInfo> getMods() {
        return mods;
    }

    @Override
    public IModFile getFile() {
        return file;
    }

    /** The mod ids this file's mods are ordered after. */
    public List<String> getLoadsAfter() {
        return loadsAfter;
    }

    /** The mixin config files named by [[mixins]]. */
    public List<String> getMixinConfigs() {
        return mixinConfigs;
    }
}
