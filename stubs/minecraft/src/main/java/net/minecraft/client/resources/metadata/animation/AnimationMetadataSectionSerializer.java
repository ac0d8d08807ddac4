// Stand-in for net.minecraft.client.resources.metadata.animation.AnimationMetadataSectionSerializer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.metadata.animation;

import com.google.gson.JsonObject;

import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

/** Reads the "animation" section of a .mcmeta file. */
public class AnimationMetadataSectionSerializer implements MetadataSectionSerializer<AnimationMetadataSection> {
    @Override
    public String m_7991_() {
        return AnimationMetadataSection.SECTION_NAME;
    }

    @Override
    public AnimationMetadataSection m_6322_(JsonObject json) {
        // This stub ignores frames and checks no width or height; the game reads frames and
        // rejects a given size below 1.
        int width = json.has("width") ? json.get("width").getAsInt() : -1;
        int height = json.has("height") ? json.get("height").getAsInt() : -1;
        int frameTime = json.has("frametime") ? json.get("frametime").getAsInt() : 1;
        boolean interpolate = json.has("interpolate") && json.get("interpolate").getAsBoolean();
        if (frameTime < 1) {
            throw new IllegalArgumentException("Invalid default frame time: " + frameTime + " < 1");
        }
        return new AnimationMetadataSection(width, height, frameTime, interpolate);
    }
}
