// Part of the stand-in for the host's start (Forge's mod resource packs and the world's datapacks folder).
package net.minecraftforge.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.resource.ResourcePackLoader;

/**
 * The data packs a server starts with: one pack per loaded mod file (named after its first mod id; the game's own
 * files as "vanilla"), then every folder or zip in the world's datapacks folder, then the packs of the sources mods
 * add. Mod packs are required and sort in mod-list order, a mod file after the mods its mods.toml orders it after
 * (ordering="AFTER"); the packs after them override the data of those before.
 */
public final class ModPacks {
    private ModPacks() {
    }

    /**
     * A repository over the mods' packs, the world's datapacks folder and the sources the mods add on
     * AddPackFindersEvent (posted on every mod bus), with every pack selected.
     */
    public static PackRepository repository(Path worldDatapacks, ModLoader modLoader) {
        PackRepository repository = repository(PackType.SERVER_DATA, worldDatapacks, modLoader);
        repository.m_10509_(repository.m_10514_());
        return repository;
    }

    /**
     * The packs of a type (the client's resource packs, or data packs): the mods' packs of that type, the packs in the
     * folder and the sources the mods add on AddPackFindersEvent for the type; the required packs selected.
     */
    public static PackRepository repository(PackType type, Path folder, ModLoader modLoader) {
        PackRepository repository = new PackRepository(consumer -> modPacks(type, consumer),
                consumer -> worldPacks(type, folder, consumer));
        modLoader.postEach(container -> new AddPackFindersEvent(type, repository::addPackFinder));
        repository.m_10506_();
        return repository;
    }

    /** The id of the pack of a mod file. */
    private static String packId(IModFileInfo file) {
        String first = file.getMods().isEmpty() ? "unnamed" : file.getMods().get(0).getModId();
        return first.equals("minecraft") ? "vanilla" : "mod:" + first;
    }

    private static void modPacks(PackType type, Consumer<Pack> consumer) {
        List<String> seen = new ArrayList<>();
        for (IModFileInfo file : ordered(ModList.get().getModFiles())) {
            if (!(file.getFile() instanceof ModFile modFile)) {
                continue;
            }
            String id = packId(file);
            if (seen.contains(id) || !Files.isDirectory(modFile.getRoot().resolve(type.m_10305_()))) {
                continue;
            }
            seen.add(id);
            // The pack resources of a mod file are the one instance ResourcePackLoader hands out for its mods.
            Path root = modFile.getRoot();
            String firstMod = file.getMods().isEmpty() ? null : file.getMods().get(0).getModId();
            consumer.accept(pack(id, true, name -> firstMod == null ? new PathPackResources(name, root, true)
                    : ResourcePackLoader.getPackFor(firstMod).orElseThrow(), PackSource.f_10528_, type));
        }
    }

    /** The mod files in list order, each moved after the files holding the mods it loads after. */
    private static List<IModFileInfo> ordered(List<IModFileInfo> files) {
        List<IModFileInfo> pending = new ArrayList<>(files);
        List<IModFileInfo> result = new ArrayList<>();
        while (!pending.isEmpty()) {
            IModFileInfo next = pending.stream().filter(file -> pending.stream().noneMatch(other -> other != file
                    && loadsAfter(file, other))).findFirst().orElse(pending.get(0));
            pending.remove(next);
            result.add(next);
        }
        return result;
    }

    private static boolean loadsAfter(IModFileInfo file, IModFileInfo other) {
        return file instanceof ModFileInfo info && other.getMods().stream()
                .anyMatch(mod -> info.getLoadsAfter().contains(mod.getModId()));
    }

    private static void worldPacks(PackType type, Path folder, Consumer<Pack> consumer) {
        if (folder == null || !Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> entries = Files.list(folder)) {
            for (Path entry : entries.sorted().toList()) {
                String id = "file/" + entry.getFileName();
                if (Files.isDirectory(entry) && Files.isRegularFile(entry.resolve("pack.mcmeta"))) {
                    consumer.accept(pack(id, false, name -> new PathPackResources(name, entry, false), PackSource.f_10529_,
                            type));
                } else if (entry.getFileName().toString().endsWith(".zip")) {
                    consumer.accept(pack(id, false, name -> new FilePackResources(name, entry.toFile(), false),
                            PackSource.f_10529_, type));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot list " + folder, e);
        }
    }

    private static Pack pack(String id, boolean required, Pack.ResourcesSupplier resources, PackSource source,
            PackType type) {
        // Every pack gets its id as its description, pack format 15 and the default feature flags.
        // The game instead reads a pack's description and format from its pack.mcmeta.
        Pack.Info info = new Pack.Info(Component.m_237113_(id), 15, 15, FeatureFlags.DEFAULT_FLAGS, false);
        return Pack.m_245512_(id, Component.m_237113_(id), required, resources, info, type,
                Pack.Position.TOP, false, source);
    }
}
