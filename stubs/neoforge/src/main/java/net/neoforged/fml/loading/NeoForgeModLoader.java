// Part of the stand-in for NeoForge's mod loading: the host's steps for mods marked with NeoForge's @Mod.
package net.neoforged.fml.loading;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.RegistryLookup;

/**
 * Constructs NeoForge mods (with their mod bus and container, as their constructor asks) and posts the
 * registration events on their buses, and posts the level events the game raises on the NeoForge bus. The Forge
 * stand-in's loader calls these steps when it finds such mods.
 */
public final class NeoForgeModLoader {
    private static final List<ModContainer> CONSTRUCTED = new ArrayList<>();

    private NeoForgeModLoader() {
    }

    /** Constructs the mod class; the constructor may take the mod bus and/or the container, in any order. */
    public static Object constructMod(String modId, String version, Class<?> modClass) {
        ModContainer container = ModList.get().containerFor(modId, version);
        Constructor<?> chosen = null;
        for (Constructor<?> constructor : modClass.getDeclaredConstructors()) {
            if (accepts(constructor) && (chosen == null
                    || constructor.getParameterCount() > chosen.getParameterCount())) {
                chosen = constructor;
            }
        }
        if (chosen == null) {
            throw new IllegalStateException("Mod " + modId + " has no constructor taking IEventBus/ModContainer");
        }
        Object[] args = new Object[chosen.getParameterCount()];
        Class<?>[] types = chosen.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            args[i] = types[i] == IEventBus.class ? container.getEventBus() : container;
        }
        try {
            chosen.setAccessible(true);
            Object mod = chosen.newInstance(args);
            synchronized (CONSTRUCTED) {
                CONSTRUCTED.add(container);
            }
            return mod;
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + modId + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod " + modId + " cannot be constructed", e);
        }
    }

    private static boolean accepts(Constructor<?> constructor) {
        for (Class<?> type : constructor.getParameterTypes()) {
            // Only IEventBus and ModContainer parameters are filled in this stub, while NeoForge's
            // mod construction also accepts a Dist parameter, so a constructor that asks for one
            // is never chosen here.
            if (type != IEventBus.class && type != ModContainer.class) {
                return false;
            }
        }
        return true;
    }

    /** Posts the RegisterEvent of one registry (a ResourceKey of a registry) on every constructed mod's bus. */
    @SuppressWarnings("unchecked")
    public static void postRegisterEvent(Object key) {
        ResourceKey<? extends Registry<?>> registryKey = (ResourceKey<? extends Registry<?>>) key;
        Registry<?> registry = RegistryLookup.find(registryKey);
        if (registry == null) {
            return;
        }
        postToAll(new RegisterEvent(registryKey, registry));
    }

    /** Posts LevelEvent.Load for a level (a LevelAccessor) on the NeoForge game bus. */
    public static void postLevelLoad(Object level) {
        NeoForge.EVENT_BUS.post(new LevelEvent.Load((LevelAccessor) level));
    }

    public static void postToAll(Event event) {
        List<ModContainer> containers;
        synchronized (CONSTRUCTED) {
            containers = List.copyOf(CONSTRUCTED);
        }
        for (ModContainer container : containers) {
            container.getEventBus().post(event);
        }
    }
}
