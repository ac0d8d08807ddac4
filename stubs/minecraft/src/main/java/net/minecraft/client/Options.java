// Stand-in for net.minecraft.client.Options (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.packs.repository.PackRepository;

import org.lwjgl.glfw.GLFW;

/** The client's settings: the vanilla key mappings, gui scale, render distance and resource packs. */
public class Options {
    /**
     * Only seven of the game's key mappings exist here, so keyMappings starts with these seven
     * alone.
     */
    public final KeyMapping keyDrop = new KeyMapping("key.drop", GLFW.GLFW_KEY_Q, "key.categories.inventory");
    public final KeyMapping f_92094_ = keyDrop;
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, "key.categories.inventory");
    public final KeyMapping f_92092_ = keyInventory;
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", GLFW.GLFW_KEY_TAB, "key.categories.multiplayer");
    public final KeyMapping f_92099_ = keyPlayerList;
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final KeyMapping f_92090_ = keyShift;
    public final KeyMapping keySprint = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.movement");
    public final KeyMapping f_92091_ = keySprint;
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping f_92095_ = keyUse;
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public final KeyMapping f_92096_ = keyAttack;

    /** Every key mapping: the vanilla ones and those registered later by mods. */
    public KeyMapping[] keyMappings = {keyAttack, keyUse, keyShift, keySprint, keyDrop, keyInventory, keyPlayerList};
    public KeyMapping[] f_92059_ = keyMappings;

    public String languageCode = "en_us";
    public String f_92075_ = languageCode;

    /** Sets the language code; both names of the setting follow. */
    public void setLanguage(String code) {
        this.languageCode = code;
        this.f_92075_ = code;
    }

    public boolean hideGui;
    public boolean f_92062_;

    /** Hides or shows the gui; both names of the flag follow. */
    public void setHideGui(boolean hide) {
        this.hideGui = hide;
        this.f_92062_ = hide;
    }

    public List<String> resourcePacks = new ArrayList<>();
    public List<String> f_92117_ = resourcePacks;

    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final File optionsFile;

    public Options(Minecraft minecraft, File gameDirectory) {
        this.optionsFile = gameDirectory == null ? null : new File(gameDirectory, "options.txt");
        load();
    }

    /** Reads the settings options.txt holds, in the lines save writes (the key bindings come with their mods). */
    private void load() {
        if (optionsFile == null || !optionsFile.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                String value = colon < 0 ? "" : line.substring(colon + 1);
                // Unlike the game, a number that fails to parse or a failed read escapes the
                // constructor as an exception; the game logs such errors and keeps the defaults.
                switch (colon < 0 ? line : line.substring(0, colon)) {
                    case "lang" -> setLanguage(value);
                    case "guiScale" -> guiScale.set(Integer.parseInt(value));
                    case "renderDistance" -> renderDistance.set(Integer.parseInt(value));
                    case "resourcePacks" -> resourcePacks.addAll(value.isEmpty() ? List.of() : List.of(value.split(",")));
                    default -> { }
                }
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Adds key mappings (as a mod's registration does); both array fields see the new array. */
    public void addKeyMappings(KeyMapping... added) {
        KeyMapping[] grown = new KeyMapping[keyMappings.length + added.length];
        System.arraycopy(keyMappings, 0, grown, 0, keyMappings.length);
        System.arraycopy(added, 0, grown, keyMappings.length, added.length);
        keyMappings = grown;
        f_92059_ = grown;
    }

    /** Selects in the repository the chosen resource packs that it has; packs it does not have are dropped from the list. */
    public void loadSelectedResourcePacks(PackRepository repository) {
        Set<String> available = new LinkedHashSet<>(repository.getAvailableIds());
        resourcePacks.removeIf(id -> !available.contains(id));
        repository.m_10509_(resourcePacks);
    }

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<Integer> m_231928_() {
        return guiScale();
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> m_231984_() {
        return renderDistance();
    }

    /** Writes the key bindings and settings as "name:value" lines to options.txt. */
    public void save() {
        if (optionsFile == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add("lang:" + languageCode);
        lines.add("guiScale:" + guiScale.get());
        lines.add("renderDistance:" + renderDistance.get());
        lines.add("resourcePacks:" + String.join(",", resourcePacks));
        // Only these four settings and the keys are written; the game's file holds every option.
        for (KeyMapping mapping : keyMappings) {
            lines.add("key_" + mapping.getName() + ":" + mapping.saveString());
        }
        try {
            Files.createDirectories(optionsFile.toPath().toAbsolutePath().getParent());
            // A failed write throws here, whereas the game's save logs the error.
            Files.write(optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public void m_92169_() {
        save();
    }
}
