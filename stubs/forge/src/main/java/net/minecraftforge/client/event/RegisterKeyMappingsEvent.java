// Stand-in for net.minecraftforge.client.event.RegisterKeyMappingsEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Posted on the mod bus to collect the mods' key mappings for the controls list. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings;

    public RegisterKeyMappingsEvent(List<KeyMapping> mappings) {
        this.mappings = mappings;
    }

    public RegisterKeyMappingsEvent() {
        this(new ArrayList<>());
    }

    public void register(KeyMapping key) {
        // The mapping is only collected in this list; Forge adds it straight to the game options'
        // key mappings.
        mappings.add(key);
    }

    public List<KeyMapping> getMappings() {
        return mappings;
    }
}
