// Stand-in for net.minecraft.sounds.SoundSource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.sounds;

public class SoundSource {
}
