package de.calsator.world.port201;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

/** What a payload handler is given about the packet it handles (NeoForge's {@code IPayloadContext}). */
public interface IPayloadContext {
    /** Runs the task on the receiving side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** The sending player on the server, the local player on the client. */
    Player player();
}
