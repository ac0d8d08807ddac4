// Stand-in for net.minecraftforge.fml.config.IConfigSpec (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml.config;

import java.nio.file.Path;

/** A config specification that can be loaded from, and saved to, its file. */
public interface IConfigSpec<T extends IConfigSpec<T>> {
    /** Reads the file (creating or correcting it as needed) and makes the values readable. */
    void load(Path file);

    /** Makes the values unreadable again (a server config once the server stops). */
    void unload();

    boolean isLoaded();

    void save();
}
