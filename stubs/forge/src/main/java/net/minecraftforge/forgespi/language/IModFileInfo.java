// Stand-in for net.minecraftforge.forgespi.language.IModFileInfo (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.forgespi.language;

import java.util.List;
import net.minecraftforge.forgespi.locating.IModFile;

/** A mods.toml as read: the mods it declares and the file it came from. */
public interface IModFileInfo {
    List<IModInfo> getMods();

    IModFile getFile();

}
