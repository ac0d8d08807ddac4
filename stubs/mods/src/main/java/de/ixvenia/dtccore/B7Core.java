// Stand-in for the b7_core mod's main class (outside code that cannot be had here): registers the items the pack names by id.
package de.ixvenia.dtccore;

import de.ixvenia.dtccore.api.AreaProtectionApi;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.DtcTimeApi;
import de.ixvenia.dtccore.blockhp.BlockHpProfile;
import de.ixvenia.dtccore.blockhp.BlockHpService;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * b7_core: its trader currency item {@code b7_core:dollars} (a plain stackable item); area protection asked when a
 * player breaks or places a block, and block HP when a player breaks one: the finished dig hits the block for its full
 * HP, and a block that keeps HP stays (the player is shown its HP). The character ledgers close with the world. Each
 * server tick with a player online counts as active time ({@link DtcTimeApi}).
 */
@Mod(B7Core.MODID)
public final class B7Core {
    public static final String MODID = "b7_core";
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
    public static final RegistryObject<Item> DOLLARS = ITEMS.register("dollars", () -> new Item(new Item.Properties()));

    public B7Core() {
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, B7Core::broken);
        MinecraftForge.EVENT_BUS.addListener(B7Core::placed);
        MinecraftForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> CharacterProgressionApi.reset());
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) -> {
            if (event.phase == TickEvent.Phase.END && !event.getServer().m_6846_().m_11314_().isEmpty()) {
                DtcTimeApi.tick(event.getServer());
            }
        });
    }

    private static void broken(BlockEvent.BreakEvent event) {
        if (BlockHpService.breaking() || !(event.getPlayer() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        if (AreaProtectionApi.decide(level, pos, AreaProtectionApi.Operation.BREAK, player)
                == AreaProtectionApi.Decision.DENY) {
            event.setCanceled(true);
            return;
        }
        int full = BlockHpService.profile(level, pos, level.m_8055_(pos)).map(BlockHpProfile::maxHp).orElse(0);
        if (full <= 0) return;
        BlockHpApi.damage(level, pos, full, 1.0, BlockHpApi.DamageKind.TOOL, player).ifPresent(hit -> {
            // a hit that ends the HP broke the block as the player already (BlockHpService.apply)
            event.setCanceled(true);
            if (!hit.destroyed()) {
                player.m_5661_(Component.m_237113_("Block HP " + hit.currentHp() + " / " + hit.maxHp()
                        + " (-" + hit.applied() + ")"), true);
            }
        });
    }

    private static void placed(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() != null && event.getLevel() instanceof ServerLevel level
                && AreaProtectionApi.decide(level, event.getPos(), AreaProtectionApi.Operation.PLACE, event.getEntity())
                == AreaProtectionApi.Decision.DENY) {
            event.setCanceled(true);
        }
    }
}
