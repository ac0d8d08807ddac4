// Stand-in for net.minecraft.client.KeyMapping (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named action bound to a key. Presses arrive through {@link #click} and {@link #set}; each press
 * counts one click, which {@link #consumeClick()} takes back, and the held state is kept until
 * the key is released.
 */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private final Object keyConflictContext;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, null, type, keyCode, category);
    }

    /** Forge's form with a key conflict context (a KeyConflictContext constant). */
    public KeyMapping(String name, Object keyConflictContext, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.keyConflictContext = keyConflictContext;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
        synchronized (ALL) {
            KeyMapping previous = ALL.put(name, this);
            if (previous != null) {
                MAP.getOrDefault(previous.key, new ArrayList<>()).remove(previous);
            }
            MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
        }
    }

    /** A press or release of a key reaches every mapping bound to it. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : bound(key)) {
            mapping.setDown(down);
        }
    }

    /** A press of a key counts one click on every mapping bound to it. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : bound(key)) {
            mapping.clickCount++;
        }
    }

    private static List<KeyMapping> bound(InputConstants.Key key) {
        synchronized (ALL) {
            return new ArrayList<>(MAP.getOrDefault(key, List.of()));
        }
    }

    /** Rebuilds the key-to-mapping index after keys changed. */
    public static void resetMapping() {
        synchronized (ALL) {
            MAP.clear();
            for (KeyMapping mapping : ALL.values()) {
                MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
            }
        }
    }

    public static void m_90854_() {
        resetMapping();
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isDown() {
        // Ignores the key conflict context held here, which Forge's isDown also checks before
        // reporting the key as down.
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    /** Takes back one pending click; true while clicks were pending. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean isDefault() {
        return key.equals(defaultKey);
    }

    /** The name the key is saved under. */
    public String saveString() {
        return key.getName();
    }

    /** True when the keyboard key (or, for a -1 key code, the scancode) is the one bound here. */
    public boolean matches(int keyCode, int scanCode) {
        if (keyCode == InputConstants.UNKNOWN.getValue()) {
            return key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode;
        }
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Compares raw strings; the game sorts categories by its own category order and names by
        // their translated text.
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }

    // SRG names

    public boolean m_90832_(int keyCode, int scanCode) {
        return matches(keyCode, scanCode);
    }

    public boolean m_90857_() {
        return isDown();
    }

    public void m_7249_(boolean down) {
        setDown(down);
    }

    public boolean m_90859_() {
        return consumeClick();
    }

    public String m_90860_() {
        return getName();
    }

    public boolean m_90862_() {
        return isUnbound();
    }

    public boolean m_90864_() {
        return isDefault();
    }

    public String m_90865_() {
        return saveString();
    }

    public void m_90848_(InputConstants.Key key) {
        setKey(key);
    }

}
