// Stand-in for net.minecraftforge.common.crafting.conditions.ICondition (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.common.crafting.conditions;

public class ICondition {
}
