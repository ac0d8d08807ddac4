// Stand-in for net.minecraft.WorldVersion (outside code that cannot be had here): the game version: names, data version, protocol and pack formats.
package net.minecraft;

import net.minecraft.server.packs.PackType;

public interface WorldVersion {
    DataVersion m_183476_();

    String m_132492_();

    String m_132493_();

    int m_132495_();

    /** Pack format for resource or data packs. */
    int m_264084_(PackType type);

    boolean m_132498_();

    /** A data version: its number and the series it belongs to. */
    record DataVersion(int version, String series) {
        public int m_193006_() {
            return version;
        }

        public String m_193005_() {
            return series;
        }
    }
}
