// Stand-in for net.minecraftforge.network.NetworkEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Network events; {@link Context} is what a message handler gets with each message. */
public class NetworkEvent extends Event {
    /** The context of one received message: its direction and (server side) sending player. */
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The player who sent a message to the server; null for messages to the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }

        /** Runs the work on the receiving side's main thread; messages are handled there already, so at once. */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            // The work always runs at once on the calling thread, whatever thread that is; Forge
            // hands it to the receiving side's main-thread executor when called from another
            // thread.
            try {
                runnable.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}
