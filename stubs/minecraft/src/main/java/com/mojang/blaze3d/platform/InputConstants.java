// Stand-in for com.mojang.blaze3d.platform.InputConstants (outside code that cannot be had here); members as the pack calls them.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

/** Keys by input type (keyboard key, scancode, mouse button) and value. */
public class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);
    public static final Key f_84822_ = UNKNOWN;

    /** One key of one input type. */
    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public Type m_84868_() {
            return type;
        }

        public int m_84873_() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public synchronized Key getOrCreate(int value) {
            // Names are prefix.number, so mouse button 0 is key.mouse.0; Minecraft counts mouse
            // names from 1 and names keyboard keys, as key.keyboard.a for 65.
            return keys.computeIfAbsent(value, v -> new Key(prefix + "." + (v == -1 ? "unknown" : v), this, v));
        }

        public Key m_84895_(int value) {
            return getOrCreate(value);
        }
    }
}
