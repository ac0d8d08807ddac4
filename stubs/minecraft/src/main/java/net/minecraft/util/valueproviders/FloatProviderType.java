// Stand-in for net.minecraft.util.valueproviders.FloatProviderType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.util.valueproviders;

public class FloatProviderType<T0> {
}
