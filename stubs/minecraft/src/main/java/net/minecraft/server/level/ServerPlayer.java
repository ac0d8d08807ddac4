// Stand-in for net.minecraft.server.level.ServerPlayer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

/**
 * A player on the server: its server, level, game mode, connection (set when a packet listener is
 * made for it) and the menus it opens.
 */
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    /** server */
    public final MinecraftServer f_8924_;
    /** gameMode */
    public final ServerPlayerGameMode f_8941_;
    public final ServerPlayerGameMode gameMode;
    /** connection */
    public ServerGamePacketListenerImpl f_8906_;
    /** containerCounter */
    public int f_8940_;
    private boolean disconnected;
    /** containerSynchronizer: a menu's contents and changes go to the player's client as the game's packets */
    private final ContainerSynchronizer f_143380_ = new ContainerSynchronizer() {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried,
                int[] data) {
            toClient(new ClientboundContainerSetContentPacket(menu.f_38840_, items, carried));
            for (int i = 0; i < data.length; i++) {
                sendDataChange(menu, i, data[i]);
            }
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            toClient(new ClientboundContainerSetSlotPacket(menu.f_38840_, slot, stack));
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            toClient(new ClientboundContainerSetSlotPacket(ClientboundContainerSetSlotPacket.CARRIED_ITEM,
                    -1, stack));
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            toClient(new ClientboundContainerSetDataPacket(menu.f_38840_, id, value));
        }
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), level.m_220361_(), profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.gameMode = f_8941_;
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }


    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }


    /** setGameMode: false when the player is in that mode already */
    public boolean m_143403_(GameType type) {
        return f_8941_.m_143473_(type);
    }

    /** teleportTo: the player moves there, and (once in its level) the chunks around the new position load */
    @Override
    public void m_6021_(double x, double y, double z) {
        super.m_6021_(x, y, z);
        if (m_284548_().m_6907_().contains(this)) {
            m_284548_().m_7726_().m_8385_(this);
        }
    }

    /** sendSystemMessage(Component, boolean) */
    public void m_240418_(Component message, boolean actionBar) {
        m_5661_(message, actionBar);
    }

    /**
     * openMenu: the provider makes the menu under the next container id, which becomes the open menu; the player's
     * client is told (its type and the provider's title)
     */
    @Override
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (f_36096_ != f_36095_) {
            m_6915_();
        }
        m_9217_();
        AbstractContainerMenu menu = provider.m_7208_(f_8940_, m_150109_(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        if (f_8906_ != null) {
            f_8906_.m_9829_(new ClientboundOpenScreenPacket(f_8940_, menu.m_6772_(), provider.m_5446_()));
        }
        m_143399_(menu);
        f_36096_ = menu;
        return OptionalInt.of(f_8940_);
    }

    /** nextContainerCounter */
    public void m_9217_() {
        f_8940_ = f_8940_ % 100 + 1;
    }

    /** A packet to the player's client, when the player has one. */
    private void toClient(net.minecraft.network.protocol.Packet<?> packet) {
        if (f_8906_ != null) {
            f_8906_.m_9829_(packet);
        }
    }

    /** initMenu: the menu's contents go to the client now, and its changes from now on */
    public void m_143399_(AbstractContainerMenu menu) {
        menu.m_150416_(f_143380_);
    }

    /** closeContainer */
    @Override
    public void m_6915_() {
        // No close packet goes to the client here; the game tells the client the screen closed
        // before it closes the menu.
        m_9230_();
    }

    /** doCloseContainer */
    public void m_9230_() {
        f_36096_.m_6877_(this);
        f_36095_.m_150414_(f_36096_);
        f_36096_ = f_36095_;
    }

    /** initInventoryMenu */
    public void m_143429_() {
        m_143399_(f_36095_);
        f_36096_ = f_36095_;
    }

    /**
     * tick: the game mode's tick (a block breaking), what changed in the open menu goes to the client, then the
     * player's tick (as every player's)
     */
    public void tick() {
        f_8941_.m_7712_();
        f_36096_.m_38946_();
        super.m_8119_();
    }

    /**
     * restoreFrom: the new player entity of a respawn takes over the old one's game mode, and its inventory when
     * everything is kept or the world keeps inventories, and the loader's persisted data; then the loader's clone
     * event.
     */
    public void m_9015_(ServerPlayer old, boolean keepEverything) {
        f_8941_.m_9273_(old.f_8941_.m_9290_());
        // Only the inventory and, when everything is kept, the health carry over here; the game
        // also carries the experience, and when everything is kept the food data and more.
        if (keepEverything || m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            for (int slot = 0; slot < old.m_150109_().m_6643_(); slot++) {
                m_150109_().m_6836_(slot, old.m_150109_().m_8020_(slot).m_41777_());
            }
        }
        if (keepEverything) {
            m_21153_(old.m_21223_());
        }
        // Forge: the old player's "PlayerPersisted" data goes with the player
        if (old.getPersistentData().m_128441_("PlayerPersisted")) {
            getPersistentData().m_128365_("PlayerPersisted", old.getPersistentData().m_128469_("PlayerPersisted").m_6426_());
        }
        net.minecraft.world.level.GameplayHooks.get().playerCloned(this, old, !keepEverything);
    }

    @Override
    public void m_8119_() {
        tick();
    }

    /** hasDisconnected */
    public boolean m_9232_() {
        return disconnected;
    }

    /** disconnect */
    public void m_9231_() {
        disconnected = true;
        m_20153_();
        if (m_20159_()) {
            m_8127_();
        }
    }
}
