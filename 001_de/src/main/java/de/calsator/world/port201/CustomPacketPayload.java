/*
 * Payloads report their own Type, a record around the id that PayloadRegistrar keys its channels
 * by and sends them under.
 */
package de.calsator.world.port201;

import net.minecraft.resources.ResourceLocation;

/** A network payload of the newer API: a value that names its own {@link Type}. */
public interface CustomPacketPayload {

    /**
     * Must equal the Type the payload was registered with: sending looks up the channel by it, and
     * encoding checks it.
     */
    Type<? extends CustomPacketPayload> type();

    /** A payload type from {@code "namespace:path"}; a bare path takes the {@code minecraft} namespace. */
    static <T extends CustomPacketPayload> Type<T> createType(String id) {
        return new Type<>(new ResourceLocation(id));
    }

    /** The id a payload kind is registered and sent under. */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
