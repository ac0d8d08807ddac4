// Stand-in for net.minecraft.SharedConstants (outside code that cannot be had here); members as the pack calls them.
package net.minecraft;

public class SharedConstants {
}
