// Part of the Lost Cities stand-in (outside code that cannot be had here): the mod entry and its IMC handshake.
package mcjty.lostcities;

import mcjty.lostcities.setup.Config;
import mcjty.lostcities.setup.Registration;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.cityassets.AssetLoader;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.InterModProcessEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The city generator mod: registers its feature and config, loads its assets on every data
 * reload, forgets its dimensions when the server stops and, on IMC processing, answers every
 * "getLostCities" message: the sender's supplier yields a function that is called with the
 * generator's API.
 */
@Mod(LostCities.MODID)
public final class LostCities {
    public static final String MODID = "lostcities";

    public LostCities() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        Registration.FEATURES.register(modBus);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        modBus.addListener(EventPriority.NORMAL, false, InterModProcessEvent.class, event -> processImc());
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, AddReloadListenerEvent.class,
                event -> event.addListener(new AssetLoader()));
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ServerStoppedEvent.class, event -> {
            LostCitiesImp.INSTANCE.reset();
            BuildingInfo.cleanCache();
        });
    }

    /** Answers every "getLostCities" message sent so far; returns how many were answered. */
    public static int processImc() {
        int answered = 0;
        for (InterModComms.IMCMessage message
                : (Iterable<InterModComms.IMCMessage>) InterModComms.getMessages(MODID, "getLostCities"::equals)::iterator) {
            Supplier<Function<Object, ?>> supplier = message.getMessageSupplier();
            supplier.get().apply(LostCitiesImp.INSTANCE);
            answered++;
        }
        return answered;
    }
}
