package de.calsator.world.port201;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * DeferredRegister analogue for attachment types. Types are bound to their
 * id as soon as they are registered; register(IEventBus) just wires the
 * capability.
 */
public final class AttachmentRegister {

    private final String namespace;
    private final List<AttachmentType<?>> entries = new ArrayList<>();

    public AttachmentRegister(String namespace) {
        this.namespace = namespace;
    }

    public static AttachmentRegister create(String namespace) {
        return new AttachmentRegister(namespace);
    }

    /**
     * The supplier runs at once and the id is bound immediately, so a repeated name or a reused
     * type throws here rather than later.
     */
    public <T> AttachmentType<T> register(String name, Supplier<AttachmentType<T>> type) {
        AttachmentType<T> t = type.get();
        t.bind(new ResourceLocation(namespace, name));
        entries.add(t);
        return t;
    }

    /** Registers the capability machinery on the given bus. */
    public void register(IEventBus bus) {
        // Entries are not touched here; they already sit in the global id map.
        Attachments.registerCapability(bus);
    }

    public Collection<AttachmentType<?>> getEntries() {
        // Read-only view that also reflects later registrations.
        return Collections.unmodifiableList(entries);
    }
}
