// Stand-in for net.minecraft.advancements.CriteriaTriggers (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.advancements;

public class CriteriaTriggers {
}
