// Stand-in for net.minecraftforge.network.NetworkRegistry (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.network;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mod channels by name. Which channels the other end of a connection has is recorded when the connection's
 * handshake is done ({@link #acceptChannels}); a channel counts as present there when the versions match.
 */
public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();
    private static final Map<Connection, Map<ResourceLocation, String>> REMOTE = new WeakHashMap<>();

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion.get(), clientAcceptedVersions,
                serverAcceptedVersions);
        if (CHANNELS.putIfAbsent(name, channel) != null) {
            throw new IllegalArgumentException("Network channel " + name + " already registered.");
        }
        return channel;
    }

    public static SimpleChannel findChannel(ResourceLocation name) {
        return CHANNELS.get(name);
    }

    /** Every channel with its version, as one side announces them in the handshake. */
    public static Map<ResourceLocation, String> channelVersions() {
        Map<ResourceLocation, String> versions = new java.util.LinkedHashMap<>();
        CHANNELS.forEach((name, channel) -> versions.put(name, channel.getVersion()));
        return versions;
    }

    /** Records the channels (name to version) the other end of the connection announced. */
    public static void acceptChannels(Connection connection, Map<ResourceLocation, String> remoteChannels) {
        synchronized (REMOTE) {
            REMOTE.put(connection, Map.copyOf(remoteChannels));
        }
    }

    /** The version of the channel the other end announced, or null. */
    public static String remoteVersion(Connection connection, ResourceLocation name) {
        synchronized (REMOTE) {
            Map<ResourceLocation, String> remote = REMOTE.get(connection);
            return remote == null ? null : remote.get(name);
        }
    }

    public static Set<ResourceLocation> channelNames() {
        return Set.copyOf(CHANNELS.keySet());
    }
}
