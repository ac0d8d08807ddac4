// Stand-in for net.minecraft.world.level.levelgen.material.MaterialRuleContext (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.material;

public class MaterialRuleContext {
}
