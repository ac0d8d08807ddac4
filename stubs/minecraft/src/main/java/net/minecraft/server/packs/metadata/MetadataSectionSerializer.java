// Stand-in for net.minecraft.server.packs.metadata.MetadataSectionSerializer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs.metadata;

import com.google.gson.JsonObject;

/** Reads one named section of a .mcmeta file. */
public interface MetadataSectionSerializer<T> {
    /** getMetadataSectionName */
    String m_7991_();

    /** fromJson */
    T m_6322_(JsonObject json);
}
