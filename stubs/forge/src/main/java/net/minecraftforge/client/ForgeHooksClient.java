// Stand-in for net.minecraftforge.client.ForgeHooksClient (outside code that cannot be had here); members as the pack calls them.
// INTERIM: gathering tooltip components waits for the Minecraft stand-in's tooltip and language members.
package net.minecraftforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.world.item.ItemStack;

/** Client hooks: tooltips. */
public class ForgeHooksClient {
    /** The font an item's tooltip is drawn with: the given one (no item here names its own). */
    public static Font getTooltipFont(ItemStack stack, Font fallbackFont) {
        return fallbackFont;
    }
}
