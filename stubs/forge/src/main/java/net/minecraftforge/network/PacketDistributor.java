// Stand-in for net.minecraftforge.network.PacketDistributor (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Who receives a message sent from the server. */
public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> List.of(player));
    /** Every player on the server. */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(ignored -> allPlayers());
    /** Every player of the chunk's level within the server's view distance of the chunk. */
    public static final PacketDistributor<LevelChunk> TRACKING_CHUNK = new PacketDistributor<>(chunk -> {
        List<ServerPlayer> players = new ArrayList<>();
        if (chunk.m_62953_() instanceof ServerLevel level) {
            int view = level.m_7654_().m_6846_().m_11312_();
            ChunkPos pos = chunk.m_7697_();
            // Forge asks the chunk map which players track the chunk; this stub instead takes
            // every player of the level whose chunk is within the view distance on both axes. With
            // view 10, a player in chunk (12, 3) and the target chunk (2, 0) give dx 10 and dz 3,
            // so that player is included.
            for (ServerPlayer player : level.m_6907_()) {
                BlockPos at = player.m_20183_();
                int dx = Math.abs((at.m_123341_() >> 4) - pos.f_45578_);
                int dz = Math.abs((at.m_123343_() >> 4) - pos.f_45579_);
                if (Math.max(dx, dz) <= view) {
                    players.add(player);
                }
            }
        }
        return players;
    });

    private final Function<T, List<ServerPlayer>> receivers;

    private PacketDistributor(Function<T, List<ServerPlayer>> receivers) {
        this.receivers = receivers;
    }

    private static List<ServerPlayer> allPlayers() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : List.copyOf(server.m_6846_().m_11314_());
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> receivers.apply(input.get()));
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> receivers.apply(null));
    }

    /** The receivers of one send, resolved when the message goes out. */
    public static final class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        public List<ServerPlayer> players() {
            return players.get();
        }
    }
}
