// Stand-in for net.minecraftforge.fml.ModContainer (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml;

import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.forgespi.language.IModInfo;

/** A loaded mod: its mods.toml entry, its own event bus and its instance. */
public class ModContainer {
    private final IModInfo modInfo;
    private final IEventBus eventBus = BusBuilder.builder().build();
    private Object mod;

    public ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public String getModId() {
        return modInfo.getModId();
    }

    public String getNamespace() {
        return modInfo.getNamespace();
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    /** The mod's own bus (registration, setup and client registration events). */
    public IEventBus getEventBus() {
        return eventBus;
    }

    /** The constructed @Mod instance, or null before construction. */
    public Object getMod() {
        return mod;
    }

    public void setMod(Object mod) {
        this.mod = mod;
    }

    @Override
    public String toString() {
        return "ModContainer[" + getModId() + "]";
    }
}
