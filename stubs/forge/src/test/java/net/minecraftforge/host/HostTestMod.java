package net.minecraftforge.host;

import com.mojang.brigadier.CommandDispatcher;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.event.lifecycle.InterModProcessEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

/** A mod for the host's test: it writes down every event that reaches it, in order. */
@Mod(HostTestMod.ID)
public class HostTestMod {
    static final String ID = "host_test";
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    public HostTestMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        EVENTS.add("construct");
        modBus.addListener(HostTestMod::setup);
        modBus.addListener(HostTestMod::enqueue);
        modBus.addListener(HostTestMod::process);
        modBus.addListener(HostTestMod::complete);
        MinecraftForge.EVENT_BUS.addListener(HostTestMod::commands);
        MinecraftForge.EVENT_BUS.addListener(HostTestMod::reload);
    }

    private static void setup(FMLCommonSetupEvent event) {
        EVENTS.add("common setup");
    }

    private static void enqueue(InterModEnqueueEvent event) {
        InterModComms.sendTo(ID, "greet", () -> "hello");
    }

    private static void process(InterModProcessEvent event) {
        InterModComms.getMessages(ID, "greet"::equals)
                .forEach(message -> EVENTS.add("imc " + message.senderModId() + " " + message.getMessageSupplier().get()));
    }

    private static void complete(FMLLoadCompleteEvent event) {
        EVENTS.add("load complete");
    }

    private static void commands(RegisterCommandsEvent event) {
        EVENTS.add("register commands");
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.m_82127_("ping").executes(context -> {
            context.getSource().m_288197_(() -> Component.m_237113_("pong " + context.getSource().m_81368_()), false);
            return 1;
        }));
    }

    private static void reload(AddReloadListenerEvent event) {
        EVENTS.add("add reload listener");
        event.addListener(new SimplePreparableReloadListener<Integer>() {
            @Override
            protected Integer m_5944_(ResourceManager manager, ProfilerFiller profiler) {
                Map<ResourceLocation, Resource> found = manager.m_214159_("greetings", id -> true);
                return found.size();
            }

            @Override
            protected void m_5787_(Integer count, ResourceManager manager, ProfilerFiller profiler) {
                EVENTS.add("reload " + count + " greeting(s)");
            }
        });
    }

    /** The registry and pack events on the mod bus. */
    @Mod.EventBusSubscriber(modid = ID, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModEvents {
        @SubscribeEvent
        public static void register(RegisterEvent event) {
            if (!EVENTS.contains("register")) {
                EVENTS.add("register");
            }
        }

        @SubscribeEvent
        public static void packFinders(AddPackFindersEvent event) {
            EVENTS.add("pack finders " + event.getPackType());
        }
    }

    /** The server's events on the game bus. */
    @Mod.EventBusSubscriber(modid = ID)
    public static final class GameEvents {
        @SubscribeEvent
        public static void aboutToStart(ServerAboutToStartEvent event) {
            EVENTS.add("about to start");
        }

        @SubscribeEvent
        public static void tagsUpdated(TagsUpdatedEvent event) {
            EVENTS.add("tags updated");
        }

        @SubscribeEvent
        public static void levelLoad(LevelEvent.Load event) {
            EVENTS.add("level load");
        }

        @SubscribeEvent
        public static void createSpawn(LevelEvent.CreateSpawnPosition event) {
            EVENTS.add("create spawn");
        }

        @SubscribeEvent
        public static void levelSave(LevelEvent.Save event) {
            EVENTS.add("level save");
        }

        @SubscribeEvent
        public static void levelUnload(LevelEvent.Unload event) {
            EVENTS.add("level unload");
        }

        @SubscribeEvent
        public static void datapackSync(OnDatapackSyncEvent event) {
            EVENTS.add("datapack sync " + event.getPlayer().m_36316_().getName());
        }

        @SubscribeEvent
        public static void starting(ServerStartingEvent event) {
            EVENTS.add("starting");
        }

        @SubscribeEvent
        public static void started(ServerStartedEvent event) {
            EVENTS.add("started");
        }

        @SubscribeEvent
        public static void tick(TickEvent.ServerTickEvent event) {
            EVENTS.add("tick " + event.phase);
        }

        @SubscribeEvent
        public static void login(PlayerEvent.PlayerLoggedInEvent event) {
            EVENTS.add("login " + event.getEntity().m_36316_().getName());
        }

        @SubscribeEvent
        public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
            EVENTS.add("logout " + event.getEntity().m_36316_().getName());
        }

        @SubscribeEvent
        public static void stopping(ServerStoppingEvent event) {
            EVENTS.add("stopping");
        }

        @SubscribeEvent
        public static void stopped(ServerStoppedEvent event) {
            EVENTS.add("stopped");
        }
    }
}
