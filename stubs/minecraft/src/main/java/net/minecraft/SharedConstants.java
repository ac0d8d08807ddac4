// Stand-in for net.minecraft.SharedConstants (outside code that cannot be had here): version constants and development switches of the game.
package net.minecraft;

import net.minecraft.server.packs.PackType;
import net.minecraft.world.level.ChunkPos;

public class SharedConstants {
    public static final boolean f_136183_ = false;
    public static final boolean f_183681_ = false;
    public static final int f_136186_ = 3465;
    public static final String f_183682_ = "main";
    public static final int f_142912_ = 763;
    public static final int f_201908_ = 15;

    private static final WorldVersion CURRENT = new WorldVersion() {
        private final DataVersion dataVersion = new DataVersion(f_136186_, f_183682_);

        @Override
        public DataVersion m_183476_() {
            return dataVersion;
        }

        @Override
        public String m_132492_() {
            return "1.20.1";
        }

        @Override
        public String m_132493_() {
            return "1.20.1";
        }

        @Override
        public int m_132495_() {
            return f_142912_;
        }

        @Override
        public int m_264084_(PackType type) {
            return f_201908_;
        }

        @Override
        public boolean m_132498_() {
            return true;
        }
    };

    private SharedConstants() {
    }

    public static WorldVersion m_183709_() {
        return CURRENT;
    }

    /** Whether the character may be typed into chat and signs: no section sign, no control characters. */
    public static boolean m_136188_(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    /** The text without characters {@link #m_136188_} refuses. */
    public static String m_136190_(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (m_136188_(c)) builder.append(c);
        }
        return builder.toString();
    }

    /** Whether the debug switch leaves this chunk as void terrain; off in a normal game. */
    public static boolean m_183707_(ChunkPos pos) {
        return f_183681_;
    }
}
