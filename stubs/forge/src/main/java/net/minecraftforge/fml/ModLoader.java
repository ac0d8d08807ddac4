// Stand-in for net.minecraftforge.fml.ModLoader (outside code that cannot be had here): the host's part of loading mods.
package net.minecraftforge.fml;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.gametest.framework.GameTestRegistry;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLConstructModEvent;
import net.minecraftforge.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.event.lifecycle.InterModProcessEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileScan;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Loads the mods on the class path as Forge does: constructs each {@code @Mod} class with its mod bus active,
 * registers its {@code @Mod.EventBusSubscriber} classes on the bus they name, then runs registration and the
 * setup steps and collects the mods' game tests. Mods marked with NeoForge's {@code @Mod} are handed to the NeoForge stand-in's loader when present.
 */
public final class ModLoader {
    private static final String NEOFORGE_LOADER = "net.neoforged.fml.loading.NeoForgeModLoader";

    private final ClassLoader classLoader;
    private final List<ModContainer> forgeMods = new ArrayList<>();

    public ModLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /** Runs every loading step in order. */
    public static ModLoader loadMods() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        ModLoader modLoader = new ModLoader(loader != null ? loader : ModLoader.class.getClassLoader());
        ServerLifecycleHooks.installGameHooks();
        modLoader.construct();
        modLoader.register();
        modLoader.setup();
        modLoader.registerGameTests();
        return modLoader;
    }

    /** Constructs the mods and registers their event subscribers. */
    public void construct() {
        for (IModFileInfo fileInfo : ModList.get().getModFiles()) {
            if (!(fileInfo.getFile() instanceof ModFile file) || fileInfo.getMods().isEmpty()) {
                continue;
            }
            String firstId = fileInfo.getMods().get(0).getModId();
            if (firstId.equals("minecraft") || firstId.equals("forge")) {
                continue;
            }
            ModFileScan scan = ModFileScan.of(file.getRoot());
            Map<String, String> forgeMains = mainClasses(scan, ModFileScan.FORGE_MOD);
            Map<String, String> neoMains = mainClasses(scan, ModFileScan.NEOFORGE_MOD);
            for (IModInfo info : fileInfo.getMods()) {
                ModContainer container = ModList.get().getModContainerById(info.getModId()).orElseThrow();
                if (forgeMains.containsKey(info.getModId())) {
                    constructForge(container, forgeMains.get(info.getModId()));
                    registerSubscribers(container, scan, forgeMains);
                } else if (neoMains.containsKey(info.getModId())) {
                    container.setMod(neoForge("constructMod", new Class<?>[] {String.class, String.class, Class.class},
                            info.getModId(), info.getVersion(), load(neoMains.get(info.getModId()))));
                }
            }
        }
        postEach(FMLConstructModEvent::new);
    }

    private static Map<String, String> mainClasses(ModFileScan scan, String descriptor) {
        Map<String, String> mains = new LinkedHashMap<>();
        for (ModFileScan.AnnotationData data : scan.annotations(descriptor)) {
            mains.put(String.valueOf(data.values().get("value")), data.className());
        }
        return mains;
    }

    private void constructForge(ModContainer container, String className) {
        ModLoadingContext context = ModLoadingContext.get();
        ModContainer previous = context.getActiveContainerOrNull();
        context.setActiveContainer(container);
        try {
            Class<?> modClass = load(className);
            Constructor<?> constructor = modClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            container.setMod(constructor.newInstance());
            forgeMods.add(container);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod " + container.getModId() + " cannot be constructed", e);
        } finally {
            context.setActiveContainer(previous);
        }
    }

    /**
     * Registers the subscriber classes that belong to the mod (named by modid, or without one in the package of
     * the mod's main class) and are meant for this side, on the bus they name.
     */
    private void registerSubscribers(ModContainer container, ModFileScan scan, Map<String, String> mains) {
        for (ModFileScan.AnnotationData data : scan.annotations(ModFileScan.FORGE_SUBSCRIBER)) {
            String modId = String.valueOf(data.values().getOrDefault("modid", ""));
            if (modId.isEmpty()) {
                modId = ownerByPackage(data.className(), mains);
            }
            if (!modId.equals(container.getModId()) || !forThisSide(data.values().get("value"))) {
                continue;
            }
            Mod.EventBusSubscriber.Bus bus = Mod.EventBusSubscriber.Bus.valueOf(
                    String.valueOf(data.values().getOrDefault("bus", "FORGE")));
            ModContainer previous = ModLoadingContext.get().getActiveContainerOrNull();
            ModLoadingContext.get().setActiveContainer(container);
            try {
                bus.bus().get().register(load(data.className()));
            } finally {
                ModLoadingContext.get().setActiveContainer(previous);
            }
        }
    }

    private static String ownerByPackage(String className, Map<String, String> mains) {
        String best = "";
        int bestLength = -1;
        for (Map.Entry<String, String> e : mains.entrySet()) {
            String pkg = packageOf(e.getValue());
            if (className.startsWith(pkg + ".") && pkg.length() > bestLength) {
                best = e.getKey();
                bestLength = pkg.length();
            }
        }
        return best;
    }

    private static String packageOf(String className) {
        if (className == null) {
            return null;
        }
        int dot = className.lastIndexOf('.');
        return dot < 0 ? "" : className.substring(0, dot);
    }

    private static boolean forThisSide(Object sides) {
        if (!(sides instanceof List<?> list)) {
            return true;
        }
        for (Object side : list) {
            if (Dist.valueOf(String.valueOf(side)) == FMLEnvironment.dist) {
                return true;
            }
        }
        return false;
    }

    private Class<?> load(String className) {
        try {
            return Class.forName(className, true, classLoader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Mod class " + className + " not found", e);
        }
    }

    /** Posts a RegisterEvent per registry on every mod bus (and the NeoForge one, through its loader). */
    public void register() {
        GameData.postRegisterEvents(List.of());
    }

    /** Common setup, the side's setup, inter-mod messages, load complete. */
    public void setup() {
        postEach(FMLCommonSetupEvent::new);
        if (FMLEnvironment.dist.isClient()) {
            postEach(FMLClientSetupEvent::new);
        } else {
            postEach(FMLDedicatedServerSetupEvent::new);
        }
        postEach(InterModEnqueueEvent::new);
        postEach(InterModProcessEvent::new);
        postEach(FMLLoadCompleteEvent::new);
    }

    /**
     * As Forge once the mods have loaded: RegisterGameTestsEvent on each mod bus collects the mods' game-test methods,
     * which the game's test registry then registers.
     */
    public void registerGameTests() {
        Set<Method> methods = new LinkedHashSet<>();
        postEach(container -> new RegisterGameTestsEvent(methods));
        methods.forEach(GameTestRegistry::register);
    }

    /** Posts one event per constructed Forge mod on its bus, with that mod active. */
    public void postEach(Function<ModContainer, ? extends Event> factory) {
        for (ModContainer container : forgeMods) {
            postTo(container, factory.apply(container));
        }
    }

    private static void postTo(ModContainer container, Event event) {
        ModContainer previous = ModLoadingContext.get().getActiveContainerOrNull();
        ModLoadingContext.get().setActiveContainer(container);
        try {
            container.getEventBus().post(event);
        } finally {
            ModLoadingContext.get().setActiveContainer(previous);
        }
    }

    /** Calls a step of the NeoForge stand-in's loader, when that loader is on the class path. */
    public static Object neoForge(String step, Class<?>[] types, Object... args) {
        Class<?> loader;
        try {
            loader = Class.forName(NEOFORGE_LOADER);
        } catch (ClassNotFoundException e) {
            return null;
        }
        try {
            Method method = loader.getMethod(step, types);
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("NeoForge loader step " + step + " unavailable", e);
        }
    }
}
