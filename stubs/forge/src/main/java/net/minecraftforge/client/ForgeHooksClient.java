// Stand-in for net.minecraftforge.client.ForgeHooksClient (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

/** Client hooks: tooltips. */
public class ForgeHooksClient {
    /** The font an item's tooltip is drawn with: the given one (no item here names its own). */
    public static Font getTooltipFont(ItemStack stack, Font fallbackFont) {
        // Always the fallback font, whereas Forge first asks the item's client extensions for a
        // tooltip font and falls back only when they give none.
        return fallbackFont;
    }

    /**
     * The tooltip lines as drawable components: each text line in reading order, with the item's image component
     * (if any) after the first line, as the game lays them out.
     */
    public static List<ClientTooltipComponent> gatherTooltipComponents(ItemStack stack,
            List<? extends FormattedText> textElements, Optional<TooltipComponent> itemComponent, int mouseX,
            int screenWidth, int screenHeight, Font fallbackFont) {
        // No gather event is posted and long lines are not wrapped to the screen width, unlike
        // Forge.
        List<ClientTooltipComponent> components = new ArrayList<>();
        for (FormattedText text : textElements) {
            components.add(ClientTooltipComponent.m_169948_(Language.m_128107_().m_5536_(text)));
        }
        itemComponent.ifPresent(component -> components.add(Math.min(1, components.size()),
                ClientTooltipComponent.m_169950_(component)));
        return components;
    }
}
