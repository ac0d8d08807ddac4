// Stand-in for net.neoforged.fml.ModContainer (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.fml;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** A loaded NeoForge mod: its id and version, and its own event bus. */
public class ModContainer {
    /** What the mod's metadata says about it. */
    public record ModInfo(String modId, String version) {
        public String getModId() {
            return modId;
        }

        /** The version text. */
        public String getVersion() {
            // The version is plain text in this stub, while NeoForge's mod info gives it as an
            // ArtifactVersion.
            return version;
        }
    }

    private final ModInfo modInfo;
    private final IEventBus eventBus = BusBuilder.builder().build();

    public ModContainer(String modId, String version) {
        this.modInfo = new ModInfo(modId, version);
    }

    public String getModId() {
        return modInfo.modId();
    }

    public ModInfo getModInfo() {
        return modInfo;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    @Override
    public String toString() {
        return "ModContainer[" + getModId() + "]";
    }
}
