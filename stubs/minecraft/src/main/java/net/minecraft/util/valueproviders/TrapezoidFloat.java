// Stand-in for net.minecraft.util.valueproviders.TrapezoidFloat (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.util.valueproviders;

public class TrapezoidFloat {
}
