// Stand-in for net.minecraft.world.level.DataPackConfig (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import java.util.List;

/** The enabled and disabled data pack ids, in order. */
public class DataPackConfig {
    public static final DataPackConfig DEFAULT = new DataPackConfig(List.of("vanilla"), List.of());
    public static final DataPackConfig f_45842_ = DEFAULT;

    private final List<String> enabled;
    private final List<String> disabled;

    public DataPackConfig(List<String> enabled, List<String> disabled) {
        this.enabled = List.copyOf(enabled);
        this.disabled = List.copyOf(disabled);
    }

    public List<String> getEnabled() { return enabled; }
    public List<String> m_45850_() { return enabled; }
    public List<String> getDisabled() { return disabled; }
    public List<String> m_45855_() { return disabled; }
}
