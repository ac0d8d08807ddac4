// Stand-in for net.minecraft.client.resources.sounds.SimpleSoundInstance (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
