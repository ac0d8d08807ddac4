/*
 * Offers a resource pack from the mod jar to players whose game language is not German. init hooks
 * findPacks onto the mod bus, and its client-resource source checks the language before asking
 * root() for the pack folder. root() tries the mod file's content roots and then falls back to the
 * classpath resource, caching the result. If both lookups fail, it records that so the failure is
 * logged once and never retried.
 */
package com.ixnovik.cities.leisure.client;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offers English sign/graffiti pictures to non-German players as a client
 * resource pack. The pack lives in the mod jar under
 * {@code resourcepacks/dtc_cities_en/}. Client-only.
 */
public final class DtcLanguageArt {
    public static final String PACK_ID = "dtc_cities_en_art";

    /**
     * The leading slash makes getResource resolve from the classpath root rather than this class's
     * package; the file's parent is the pack folder.
     */
    private static final String ROOT = "/resourcepacks/dtc_cities_en/pack.mcmeta";
    private static final String FOLDER = "resourcepacks/dtc_cities_en";
    private static final String MOD_ID = "b7_cities";

    /** Jar file systems opened through {@link #jar(Path)}. */
    private static final Map<Path, FileSystem> OPENED = new HashMap<>();

    private static final Logger LOG = LoggerFactory.getLogger("b7_cities/language_art");

    /**
     * Cached pack folder, shared by every source call; it stays null until a lookup succeeds.
     */
    private static Path root;
    /**
     * Set only when the classpath fallback throws, after which root() returns null without trying
     * again.
     */
    private static boolean failed;

    private DtcLanguageArt() {
    }

    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(DtcLanguageArt::findPacks);
    }

    /** The bundled pack shows up as a selectable resource pack. */
    private static void findPacks(AddPackFindersEvent event) {
        // The finder event is raised for each pack type, and the pictures belong only to client
        // resources.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) {
            return;
        }
        event.addRepositorySource(consumer -> {
            // Language and folder are checked inside the source each time it is asked for packs,
            // not once at registration.
            if (german()) {
                return;
            }
            Path root = root();
            if (root == null) {
                return;
            }
            MutableComponent title = Component.m_237115_("pack.b7_cities.language_art");
            Pack.Info info = new Pack.Info(title,
                SharedConstants.m_183709_().m_264084_(PackType.SERVER_DATA),
                SharedConstants.m_183709_().m_264084_(PackType.CLIENT_RESOURCES),
                FeatureFlagSet.m_246902_(),
                false);
            Pack pack = Pack.m_245512_(PACK_ID, title, false,
                id -> new PathPackResources(id, root, true),
                info,
                PackType.CLIENT_RESOURCES,
                Pack.Position.TOP,
                false,
                PackSource.f_10528_);
            if (pack != null) {
                consumer.accept(pack);
            }
        });
    }

    /** German locales (de_* and nds_de) keep the native pictures. */
    private static boolean german() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Before the client or its options exist, code stays null and the player counts as
        // non-German, so the pack is offered.
        String code = minecraft == null || minecraft.f_91066_ == null
            ? null : minecraft.f_91066_.f_92075_;
        // For example, de_de and de_at match the prefix and nds_de matches exactly, while en_us
        // falls through to the English pictures.
        return code != null && (code.startsWith("de_") || code.equals("nds_de"));
    }

    /**
     * Synchronized so the lookup and the two shared fields are updated by one caller at a time; a
     * cached folder or a recorded failure returns at once.
     */
    private static synchronized Path root() {
        if (root != null || failed) {
            return root;
        }
        // Keeps the reason the mod-file lookup gave nothing, so the warning can report both
        // causes.
        String why = null;
        try {
            root = fromModFile();
            if (root == null) {
                why = "pack folder not among the content roots of the mod file";
            }
        } catch (Exception | LinkageError e) {
            why = e.toString();
        }
        if (root == null) {
            try {
                root = fromClassResource();
            } catch (Exception | LinkageError e) {
                failed = true;
                LOG.warn("English sign/graffiti pictures not available, the German ones stay "
                    + "(mod file: {}; class resource: {})", why, e.toString());
            }
        }
        return root;
    }

    /** The pack folder as found among the mod file's resources. */
    private static Path fromModFile() throws IOException {
        IModFileInfo info = ModList.get().getModFileById(MOD_ID);
        if (info == null) {
            return null;
        }
        Path folder = info.getFile().findResource(FOLDER);
        // The folder counts only if it holds pack.mcmeta as a regular file; otherwise null sends
        // root() to the fallback.
        return Files.isRegularFile(folder.resolve("pack.mcmeta")) ? folder : null;
    }

    private static FileSystem jar(Path jar) throws IOException {
        FileSystem system = OPENED.get(jar);
        if (system == null || !system.isOpen()) {
            system = FileSystems.newFileSystem(jar);
            OPENED.put(jar, system);
        }
        return system;
    }

    /**
     * The pack folder located through the class resource; the jar's file system
     * is mounted first when it is not open yet.
     */
    private static Path fromClassResource() throws Exception {
        URL url = DtcLanguageArt.class.getResource(ROOT);
        if (url == null) {
            throw new IllegalStateException(ROOT + " missing in the mod jar");
        }
        URI uri = url.toURI();
        Path path;
        try {
            // For a resource inside a jar this fails until a file system for that jar URI is
            // mounted.
            path = Path.of(uri);
        } catch (FileSystemNotFoundException e) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
                // already mounted by someone else, which is good enough
            }
            // Another component may have mounted it between the two calls; either way the second
            // lookup now finds it.
            path = Path.of(uri);
        }
        return path.getParent();
    }
}
