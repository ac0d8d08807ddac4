// Stand-in for net.minecraftforge.forgespi.language.IModInfo (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.forgespi.language;

import java.util.Map;

/** One [[mods]] entry of a mods.toml. */
public interface IModInfo {
    String getModId();

    String getDisplayName();

    String getDescription();

    /** The version as written in mods.toml (its toString is the version text). */
    String getVersion();

    String getNamespace();

    /** The [modproperties.&lt;modId&gt;] table. */
    Map<String, Object> getModProperties();

    IModFileInfo getOwningFile();
}
