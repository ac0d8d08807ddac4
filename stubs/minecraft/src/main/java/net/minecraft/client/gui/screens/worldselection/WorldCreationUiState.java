// Stand-in for net.minecraft.client.gui.screens.worldselection.WorldCreationUiState (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.worldselection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * The choices of the new-world dialog: name, world type (at first the game's default preset, when the settings'
 * registries hold it) and the settings they apply to; listeners hear each change.
 */
public class WorldCreationUiState {
    private final List<Consumer<WorldCreationUiState>> listeners = new ArrayList<>();
    private WorldCreationContext settings;
    /**
     * Starts empty, unlike the game, which starts from the translated default new-world name.
     */
    private String name = "";
    private WorldTypeEntry worldType;

    public WorldCreationUiState(WorldCreationContext settings) {
        this.settings = settings;
        // Always starts at the default preset, unlike the game, which picks the preset that
        // matches the settings' dimensions.
        this.worldType = new WorldTypeEntry(settings == null ? null : settings.m_246480_()
                .m_254861_(Registries.f_256729_).flatMap(presets -> presets.m_254902_(WorldPresets.f_226437_))
                .<Holder<WorldPreset>>map(preset -> preset).orElse(null));
    }

    public void addListener(Consumer<WorldCreationUiState> listener) {
        listeners.add(listener);
    }

    private void changed() {
        for (Consumer<WorldCreationUiState> listener : listeners) {
            listener.accept(this);
        }
    }

    public WorldCreationContext m_267573_() {
        return settings;
    }

    public String m_267707_() {
        return name;
    }

    public void m_267689_(String name) {
        this.name = name;
        changed();
    }

    public WorldTypeEntry m_267828_() {
        return worldType;
    }

    public void m_267576_(WorldTypeEntry worldType) {
        this.worldType = worldType;
        changed();
    }

    /** A world type to choose: a world preset (null for none). */
    public record WorldTypeEntry(Holder<WorldPreset> f_267398_) {
    }
}
