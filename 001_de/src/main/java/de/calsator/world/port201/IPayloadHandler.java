/*
 * Callback given each decoded payload; PayloadRegistrar runs server-bound handlers as queued
 * main-thread work.
 */
package de.calsator.world.port201;

/** Handles a received payload (NeoForge's {@code IPayloadHandler}). */
@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {
    void handle(T payload, IPayloadContext context);
}
