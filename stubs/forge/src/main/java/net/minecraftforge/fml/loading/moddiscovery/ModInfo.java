// Stand-in for net.minecraftforge.fml.loading.moddiscovery.ModInfo (outside code that cannot be had here).
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.Map;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

/** One [[mods]] entry. */
public class ModInfo implements IModInfo {
    private final ModFileInfo owner;
    private final String modId;
    private final String version;
    private final String displayName;
    private final String description;
    private final Map<String, Object> properties;

    public ModInfo(ModFileInfo owner, String modId, String version, String displayName, String description,
            Map<String, Object> properties) {
        this.owner = owner;
        this.modId = modId;
        this.version = version;
        this.displayName = displayName;
        this.description = description;
        this.properties = Map.copyOf(properties);
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getVersion() {
        // A string here, where Forge's ModInfo returns an ArtifactVersion.
        return version;
    }

    /**
     * Always the mod id here; Forge reads an optional namespace key of the entry, defaulting to
     * the mod id.
     */
    @Override
    public String getNamespace() {
        return modId;
    }

    @Override
    public Map<String, Object> getModProperties() {
        return properties;
    }

    @Override
    public IModFileInfo getOwningFile() {
        return owner;
    }

    @Override
    public String toString() {
        return modId + "@" + version;
    }
}
