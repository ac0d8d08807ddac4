// Stand-in for net.minecraftforge.network.NetworkHooks (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;

/**
 * Opens container menus on the server with extra data for the client. The server side is done here (the old menu
 * closed, a new container id, the menu made and set on the player, PlayerContainerEvent.Open posted); the extra
 * data is written and kept as the last opening's data, and the player's connection is sent the opening (container
 * id, menu type, title) with a copy of the extra data.
 */
public class NetworkHooks {
    /** What the last opening wrote for the client: container id and extra data. */
    public record Opening(int containerId, FriendlyByteBuf extraData) {
    }

    private static volatile Opening lastOpening;

    public static Opening lastOpening() {
        return lastOpening;
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier) {
        openScreen(player, containerSupplier, buf -> { });
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, BlockPos pos) {
        openScreen(player, containerSupplier, buf -> buf.m_130064_(pos));
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier,
            Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.f_36096_ != player.f_36095_) {
            player.m_6915_();
        }
        player.m_9217_();
        int containerId = player.f_8940_;
        // The size of the extra data is never checked here, unlike Forge, which throws when it is
        // over its open-screen limit.
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extraData);
        extraData.readerIndex(0);
        AbstractContainerMenu menu = containerSupplier.m_7208_(containerId, player.m_150109_(), player);
        if (menu == null) {
            return;
        }
        // Forge keeps no record of the last opening; this stub does, so the extra data can be read
        // back.
        lastOpening = new Opening(containerId, extraData);
        if (player.f_8906_ != null) {
            // Forge sends its own open-container message on its play channel instead of this
            // vanilla packet.
            player.f_8906_.m_9829_(new ClientboundOpenScreenPacket(containerId, menu.m_6772_(),
                    containerSupplier.m_5446_(), new FriendlyByteBuf(extraData.copy())));
        }
        player.f_36096_ = menu;
        player.m_143399_(menu);
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, menu));
    }
}
