// Stand-in for net.minecraft.client.resources.model.ModelState (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.model;

import org.joml.Quaternionf;

/** How a model is turned as a whole (about the block centre). */
public interface ModelState {
    Quaternionf rotation();

    default boolean m_7538_() {
        return false;
    }
}
