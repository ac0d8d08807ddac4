package de.calsator.world.port201;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A {@link FriendlyByteBuf} that carries the registries its contents are read and written with
 * (the newer API's {@code RegistryFriendlyByteBuf}).
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

    /**
     * The buffer as a registry-aware one: itself when it already is one, else a view over it with
     * the running server's registries, else, on a client connected to another server, those of its level (none
     * before it has one).
     */
    public static RegistryFriendlyByteBuf wrap(FriendlyByteBuf buffer) {
        if (buffer instanceof RegistryFriendlyByteBuf registryBuffer) return registryBuffer;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return new RegistryFriendlyByteBuf(buffer, server != null ? server.m_206579_()
                : PortSides.isClientDist() ? ClientRegistries.get() : null);
    }

    /** Loaded only on a client without a server in its process, so a dedicated server never touches client classes. */
    private static final class ClientRegistries {
        static RegistryAccess get() {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            return level == null ? null : level.m_9598_();
        }
    }

    /** The registries of this buffer; null when it was made without any. */
    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
