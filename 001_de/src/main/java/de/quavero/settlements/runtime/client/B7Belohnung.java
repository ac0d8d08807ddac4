/*
 * Draws the reward-choice page of the trader screen for an active mission. The page shows a
 * heading, the instruction line and the money reward, then a paged list of item choices, each with
 * a claim button. It writes screen.currentPages and clamps screen.page so the shared pager and
 * this list agree on the page count. It reads screen.rewardSelection to highlight the chosen row
 * and pendingRewardClaim to relabel and disable every button while a claim is outstanding.
 */
package de.quavero.settlements.runtime.client;

import de.quavero.settlements.runtime.economy.TraderMenuData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class B7Belohnung {
    private static final int ZEILE = 24;

    private B7Belohnung() {}

    static void zeichne(TraderScreen screen, GuiGraphics graphics, int mouseX, int mouseY,
            TraderMenuData.ActiveMissionView view) {
        Font font = Minecraft.m_91087_().f_91062_;
        int width = screen.layout.width();
        int items = view.itemChoices().size();
        // With no item choices, the page count is forced to one and the page to zero, so the pager
        // never points past an empty list, and only a message is drawn.
        if (items == 0) {
            screen.currentPages = 1;
            screen.page = 0;
            screen.renderReadingArea(graphics, Component.m_237115_("gui.b7_settlements.trader.reward_empty"),
                    12, 42, width - 24, screen.layout.height() - 76);
            return;
        }

        graphics.m_280614_(font, screen.fittedHeading(Component.m_237115_(
                "gui.b7_settlements.trader.reward_heading").getString(), width - 24), 12, 28, 0xFFD4CAB6, false);
        graphics.m_280614_(font, screen.fittedHeading(screen.rewardInstruction(view).getString(), width - 24),
                12, 51, 0xFFE8E2D6, false);
        graphics.m_280614_(font, Component.m_237110_("gui.b7_settlements.trader.reward_money",
                TraderCurrencyFormat.amount(view.moneyReward())), 12, 62, 0xFFA49E93, false);

        int listY = 75;
        int contentBottom = screen.layout.height() - 26;
        // The whole list is shown on one page when it fits between listY and contentBottom.
        // Otherwise rows per page come from a tighter height that leaves room for the pager, with
        // a minimum of one. Example: height 200 and 5 items give 126 > 99, so (200-75-47-6)/24 = 3
        // rows per page.
        int perPage = items * ZEILE + 6 <= contentBottom - listY
                ? items
                : Math.max(1, (screen.layout.height() - listY - 47 - 6) / ZEILE);
        // This is ceiling division. With 5 items and 3 rows per page it gives 2 pages, and page 1
        // then shows indices 3 to 4.
        int pages = (items + perPage - 1) / perPage;
        screen.currentPages = pages;
        // The stored page may be stale after the choice count shrinks, so it is clamped into
        // 0..pages-1 before being used for slicing.
        screen.page = Math.max(0, Math.min(screen.page, pages - 1));
        int start = screen.page * perPage;
        int end = Math.min(items, start + perPage);

        TraderUiTheme.drawPanel(graphics, 12, listY, width - 24, (end - start) * ZEILE + 6, true);
        int buttonWidth = Math.max(74, Math.min(120, (width - 24) / 4));
        for (int i = start; i < end; i++) {
            final int itemIndex = i;
            int y = listY + 4 + (i - start) * ZEILE;
            ItemStack preview = TraderScreen.stack(view.itemChoices().get(i));
            int buttonX = width - 17 - buttonWidth;
            boolean hovered = screen.hover(15, y, width - 30, 22, mouseX, mouseY);
            TraderUiTheme.drawSlot(graphics, 15, y, width - 30, 22,
                    hovered, screen.rewardSelection.first() == i, true);
            if (!preview.m_41619_()) {
                graphics.m_280203_(preview, 19, y + 3);
                // The item tooltip is suppressed while the cursor is over the row's button, so the
                // two never overlap.
                if (hovered && !screen.hover(buttonX, y, buttonWidth + 2, 22, mouseX, mouseY)) {
                    screen.renderItemTooltip(graphics, preview, mouseX, mouseY);
                }
            }
            graphics.m_280614_(font, screen.fittedHeading(
                    TraderScreen.playerFacingName(preview).getString(),
                    buttonX - 41 - 6), 41, y + 7, 0xFFE8E2D6, false);
            // The lambda captures the effectively final copy itemIndex, not the loop variable. The
            // button is enabled only when no claim is pending and the preview stack is not empty.
            screen.primaryActionButton(graphics, mouseX, mouseY, buttonX, y + 2,
                    buttonWidth, 18,
                    Component.m_237115_(screen.pendingRewardClaim
                            ? "gui.b7_settlements.trader.reward_pending"
                            : screen.rewardButtonKey(i, view)),
                    () -> screen.claim(itemIndex),
                    !screen.pendingRewardClaim && !preview.m_41619_());
        }
        if (pages > 1) {
            screen.renderPager(graphics, mouseX, mouseY, 12, screen.layout.height() - 43, width - 24);
        }
    }
}
