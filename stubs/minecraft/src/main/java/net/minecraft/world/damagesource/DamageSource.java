// Stand-in for net.minecraft.world.damagesource.DamageSource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.damagesource;

public class DamageSource {
}
