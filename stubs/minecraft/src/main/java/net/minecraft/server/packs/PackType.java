// Stand-in for net.minecraft.server.packs.PackType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    /** getDirectory */
    public String m_10305_() {
        return directory;
    }
}
