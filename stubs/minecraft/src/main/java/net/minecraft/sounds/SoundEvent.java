// Stand-in for net.minecraft.sounds.SoundEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.sounds;

public class SoundEvent {
}
