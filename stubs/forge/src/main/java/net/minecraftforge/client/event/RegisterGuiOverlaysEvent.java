// Stand-in for net.minecraftforge.client.event.RegisterGuiOverlaysEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.IModBusEvent;
import net.minecraftforge.registries.VanillaRegistries;

/** Posted on the mod bus to collect HUD overlays; the overlays are drawn in the order they end up in. */
public class RegisterGuiOverlaysEvent extends Event implements IModBusEvent {
    private final List<NamedGuiOverlay> orderedOverlays;

    public RegisterGuiOverlaysEvent(List<NamedGuiOverlay> orderedOverlays) {
        this.orderedOverlays = orderedOverlays;
    }

    public RegisterGuiOverlaysEvent() {
        this(new ArrayList<>());
    }

    /** Adds an overlay, named {@code <active mod>:<id>}, drawn after every other. */
    public void registerAboveAll(String id, IGuiOverlay overlay) {
        // Registering the same id twice keeps both entries in this stub, while Forge rejects an id
        // that is already registered.
        orderedOverlays.add(new NamedGuiOverlay(key(id), overlay));
    }

    /** Adds an overlay, named {@code <active mod>:<id>}, drawn before every other. */
    public void registerBelowAll(String id, IGuiOverlay overlay) {
        orderedOverlays.add(0, new NamedGuiOverlay(key(id), overlay));
    }

    private static ResourceLocation key(String id) {
        return VanillaRegistries.id(ModLoadingContext.get().getActiveNamespace(), id);
    }

    public List<NamedGuiOverlay> getOverlays() {
        return orderedOverlays;
    }
}
