// Stand-in for net.minecraft.client.resources.sounds.SoundInstance (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.sounds;

/** A sound to be played: what, how loud and at what pitch. */
public interface SoundInstance {
    Object getSound();

    float getVolume();

    float getPitch();
}
