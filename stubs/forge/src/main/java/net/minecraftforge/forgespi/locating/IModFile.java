// Stand-in for net.minecraftforge.forgespi.locating.IModFile (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

/** A mod jar or folder. */
public interface IModFile {
    /** The jar or folder on disk. */
    Path getFilePath();

    /** A path inside the jar or folder (the path need not exist). */
    Path findResource(String... pathName);

}
