/*
 * Client screen for a vending menu with two modes: buy mode pages through the opening's offers
 * with a buy control per row, and sell mode pages through the menu's sale slots with a sell
 * control per row. rebuildControls turns the current mode and page into VendingControl buttons.
 * Page changes and the mode toggle only set rebuildPending, so the rebuild happens at the start of
 * the next frame. When the layout is scaled, drawing happens under a pose transform to the
 * viewport, and the mouse handlers convert coordinates to logical space before the base class sees
 * them, converting back for tooltips. Buy and sell clicks send a numeric button id. A sale locks
 * further sales and the toggle until the menu's reply revision changes.
 */
package de.quavero.settlements.runtime.client;

import de.calsator.world.port211.client.GuiPort;
import de.calsator.world.port211.client.KeyEvent;
import de.calsator.world.port211.client.MouseButtonEvent;
import de.quavero.settlements.runtime.vending.VendingMenu;
import de.quavero.settlements.runtime.vending.VendingMenuData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenDirection;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Paged vending screen for buying offers and selling inventory items. */
public final class VendingScreen extends AbstractContainerScreen<
        VendingMenu> {
    /**
     * Palette used by the labels and controls: TEXT for primary text, MUTED for secondary lines
     * and the ready status, DIM for disabled controls, ACCENT for buy prices, SUCCESS for the
     * balance and completed trades, ERROR for failure statuses and empty stock.
     */
    private static final int TEXT = 0xFFE8E2D6;
    private static final int MUTED = 0xFFA49E93;
    private static final int DIM = 0xFF716C64;
    private static final int ACCENT = 0xFFD4CAB6;
    private static final int SUCCESS = 0xFF8DA870;
    private static final int ERROR = 0xFFBA5442;
    /**
     * Top and bottom of the offer panel in logical pixels; the chrome is drawn from these bounds,
     * and the mouse wheel only pages while the pointer is between them.
     */
    private static final int BODY_Y = 44;
    private static final int BODY_BOTTOM = 276;

    /**
     * Every control added by rebuildControls, in creation order; hoveredControl returns the first
     * match in this order, and a frame-time rebuild focuses its first entry.
     */
    private final List<VendingControl> controls = new ArrayList<>();
    /**
     * Eased icon scale per row index, kept across rebuilds and shared by buy and sell rows with
     * the same index; a missing entry counts as 1.
     */
    private final Map<Integer, Float> iconScales = new HashMap<>();
    /**
     * Recomputed from the window size on each resize; every scaled-versus-unscaled branch below
     * reads it.
     */
    private TraderScreenLayout.Layout layout;
    /**
     * Control under the pointer on the previous frame, reset on each rebuild so the hover tick
     * fires again once controls are replaced.
     */
    private VendingControl lastHoveredControl;
    /**
     * Zero-based page index, clamped against the current visible count whenever controls are
     * rebuilt or the page changes.
     */
    private int page;
    /**
     * Set by page changes and the mode toggle; the frame method performs the rebuild, not the
     * click or key handler that asked for it.
     */
    private boolean rebuildPending;
    /** Whether the live tab currently exposes matching player-inventory sales. */
    private boolean selling;
    /** Menu reply revision that must be observed before another transaction may start. */
    private int pendingRevision = -1;
    /** Suppresses the background while the scaled contents are rendered. */
    private boolean contentsOnly;

    public VendingScreen(VendingMenu menu, Inventory inventory,
            Component title) {
        super(menu, inventory, title);
        f_97726_ = 420;
        f_97727_ = 300;
        f_97731_ = 10000;
        f_97729_ = 10000;
    }

    /**
     * Runs on resize: the layout is computed before the base call, and in scaled mode the origin
     * fields are zeroed afterwards because the pose translation to the viewport supplies that
     * offset instead.
     */
    @Override
    protected void m_7856_() {
        // Rebuild the layout and all hit boxes on every resize.
        layout = TraderScreenLayout.forVendingScreen(f_96543_,
                f_96544_);
        super.m_7856_();
        if (layout.scaled()) {
            f_97735_ = 0;
            f_97736_ = 0;
        }
        // No focus is restored on this path, unlike the frame-time rebuild.
        rebuildControls(false);
    }

    @Override
    public boolean m_7933_(final int key, final int scanCode,
            final int modifiers) {
        return keyPressed(
                new KeyEvent(key, scanCode, modifiers));
    }

    /**
     * Keys are tried in priority order: paging keys, then Tab and arrow focus moves, then
     * selection keys for the focused element, then the base handler. Paging and navigation keys
     * are consumed even when neither the page nor the focus changes.
     */
    private boolean keyPressed(final KeyEvent event) {
        if (event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP
                || event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN) {
            changePage(
                    event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP ? -1
                            : 1);
            return true;
        }
        final FocusNavigationEvent navigation = switch (event.key()) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_TAB -> new FocusNavigationEvent.TabNavigation(
                    !event.hasShiftDown());
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> new FocusNavigationEvent.ArrowNavigation(
                    ScreenDirection.RIGHT);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> new FocusNavigationEvent.ArrowNavigation(
                    ScreenDirection.LEFT);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> new FocusNavigationEvent.ArrowNavigation(
                    ScreenDirection.DOWN);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> new FocusNavigationEvent.ArrowNavigation(
                    ScreenDirection.UP);
            default -> null;
        };
        if (navigation != null) {
            ComponentPath path = m_264064_(navigation);
            // When Tab finds no further element, focus is cleared and the search is repeated, so
            // tabbing past the end starts again from an unfocused state instead of stopping; arrow
            // keys are not retried.
            if (path == null
                    && navigation instanceof FocusNavigationEvent.TabNavigation
                            ) {
                clearFocus();
                path = m_264064_(navigation);
            }
            if (path != null) {
                m_264158_(path);
            }
            return true;
        }
        if (event.isSelection() && m_7222_() != null
                && m_7222_().m_7933_(event.key(), event.scancode(),
                        event.modifiers())) {
            return true;
        }
        // Escape, and any key that does not match the key mapping checked here, goes to the base
        // handler; a matching key is consumed and stops here.
        if (event.isEscape()
                || !f_96541_.f_91066_.f_92092_.m_90832_(event.key(),
                        event.scancode())) {
            return super.m_7933_(event.key(), event.scancode(),
                    event.modifiers());
        }
        return true;
    }

    /**
     * Unfocuses the current focus path, if any; called before each rebuild so that no removed
     * control keeps focus.
     */
    private void clearFocus() {
        final ComponentPath path = m_264435_();
        if (path != null) {
            path.m_264432_(false);
        }
    }

    /**
     * Left empty on purpose: the chrome comes from renderBackground, which the frame method calls
     * itself before the contents.
     */
    @Override
    protected void m_7286_(final GuiGraphics graphics,
            final float partialTicks, final int mouseX, final int mouseY) {
    }

    /**
     * Draws the base background and then the chrome, wrapping the chrome in a viewport translate
     * and scale when the layout is scaled; the early return keeps the chrome from being drawn a
     * second time inside the scaled contents pass.
     */
    public void renderBackground(final GuiGraphics graphics,
            final int mouseX, final int mouseY, final float partialTick) {
        if (contentsOnly) {
            return;
        }
        super.m_280273_(graphics);
        if (layout.scaled()) {
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(layout.viewportLeft(),
                    layout.viewportTop(), 0.0F);
            graphics.m_280168_().m_85841_(layout.scale(), layout.scale(), 1.0F);
            drawBackground(graphics);
            graphics.m_280168_().m_85849_();
        } else {
            drawBackground(graphics);
        }
    }

    private void drawBackground(final GuiGraphics graphics) {
        // Static chrome only; all text is drawn with the labels.
        TraderUiTheme.drawSurface(graphics, f_97735_, f_97736_, layout.width(),
                layout.height());
        // Layout: a 38-high header at the top, a body panel from 43 to 277 (BODY_Y - 1, with a
        // height of BODY_BOTTOM - BODY_Y + 2 = 234), dividers at 42 and 277, and an 18-high status
        // strip at 279.
        TraderUiTheme.drawHeader(graphics, f_97735_ + 3, f_97736_ + 3,
                layout.width() - 6, 38);
        TraderUiTheme.drawPanel(graphics, f_97735_ + 3, f_97736_ + BODY_Y - 1,
                layout.width() - 6, BODY_BOTTOM - BODY_Y + 2);
        TraderUiTheme.drawPanel(graphics, f_97735_ + 3, f_97736_ + 279,
                layout.width() - 6, 18, true);
        TraderUiTheme.drawSurfaceDetail(graphics, f_97735_ + 3, f_97736_ + 3,
                layout.width() - 6, 38);
        TraderUiTheme.drawDivider(graphics, f_97735_ + 5, f_97736_ + 42,
                layout.width() - 10);
        TraderUiTheme.drawDivider(graphics, f_97735_ + 5, f_97736_ + 277,
                layout.width() - 10);
        TraderUiTheme.drawModernFrame(graphics, f_97735_, f_97736_, layout.width(),
                layout.height());
    }

    /**
     * Per frame: start the tooltip port frame, drop the sale lock once the reply revision has
     * moved on, apply any deferred rebuild, draw background and contents, then the base tooltip
     * and the deferred tooltip.
     */
    @Override
    public void m_88315_(final GuiGraphics graphics,
            final int mouseX, final int mouseY, final float partialTick) {
        GuiPort.beginFrame();
        // A new menu reply revision ends the pending transaction.
        if (pendingRevision >= 0
                && f_97732_
                        .replyRevision() != pendingRevision) {
            pendingRevision = -1;
        }
        // Rebuilds requested since the last frame happen here, with focus moved to the first
        // control so keyboard users keep a target.
        if (rebuildPending) {
            rebuildControls(true);
        }
        if (!layout.scaled()) {
            renderBackground(graphics, mouseX, mouseY, partialTick);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
        } else {
            // Scaled path: the background draws first with its own transform, then the contents
            // draw under the viewport transform with the mouse in logical coordinates, so hover
            // tests match the scaled controls.
            renderBackground(graphics, mouseX, mouseY, partialTick);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(layout.viewportLeft(),
                    layout.viewportTop(), 0.0F);
            graphics.m_280168_().m_85841_(layout.scale(), layout.scale(), 1.0F);
            // The flag is set only around the base render call; the finally block clears it and
            // pops the pose even if that call throws, which keeps the pose stack balanced.
            contentsOnly = true;
            try {
                super.m_88315_(graphics, logicalMouseX(mouseX),
                        logicalMouseY(mouseY), partialTick);
            } finally {
                contentsOnly = false;
                graphics.m_280168_().m_85849_();
            }
        }
        // These run after the pose pop, so they get the unconverted screen coordinates.
        this.m_280072_(graphics, mouseX, mouseY);
        GuiPort.renderDeferredTooltip(graphics);
    }

    /**
     * Draws the header, the empty notice, the page indicator, the controls, the status line and
     * the tooltip; in scaled mode the mouse coordinates arriving here are already logical.
     */
    @Override
    protected void m_280003_(final GuiGraphics graphics,
            final int mouseX, final int mouseY) {
        renderHeader(graphics);
        if (visibleCount() == 0) {
            graphics.m_280614_(f_96547_,
                    Component.m_237115_(
                            "gui.b7_settlements.vending.no_offers"),
                    12, 60, MUTED, false);
        }
        // Shown only when there is more than one page, as the one-based page of the total, centred
        // horizontally at y 258.
        if (VendingOfferPresentation.pageCount(visibleCount()) > 1) {
            final MutableComponent page = Component.m_237110_(
                    "gui.b7_settlements.vending.page", this.page + 1,
                    VendingOfferPresentation
                            .pageCount(visibleCount()));
            graphics.m_280614_(f_96547_, page,
                    (layout.width() - f_96547_.m_92852_(page)) / 2, 258,
                    MUTED, false);
        }
        // Controls hold absolute positions, so undo the label translation
        // while rendering them.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(-f_97735_, -f_97736_, 0.0F);
        try {
            for (VendingControl control : controls) {
                control.m_88315_(graphics, mouseX, mouseY, 0.0F);
            }
        } finally {
            graphics.m_280168_().m_85849_();
        }
        renderStatus(graphics);
        // Hover sound and tooltip both rely on hoveredControl, so they agree on which control is
        // under the pointer.
        updateHoverSound(mouseX, mouseY);
        renderControlTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Replaces all controls from the current mode and page: a details control and a buy or sell
     * control per row, paging buttons only with more than one page, and the mode toggle last. Each
     * control reads its suppliers on every draw and click, so prices and availability stay current
     * between rebuilds.
     */
    private void rebuildControls(final boolean preserveFocus) {
        clearFocus();
        m_169413_();
        controls.clear();
        lastHoveredControl = null;
        rebuildPending = false;
        final int count = visibleCount();
        // Clamping here keeps the page valid after the count shrinks or the mode changes.
        page = VendingOfferPresentation.clampPage(page, count);
        final int first = VendingOfferPresentation.firstOffer(page, count);
        for (int index = first; index < VendingOfferPresentation
                .endOffer(page, count); index++) {
            final int offerIndex = index;
            // The row is chosen by its position on the page, so the third offer on page two gets
            // the same geometry as the third offer on page one.
            final VendingOfferPresentation.Row row = VendingOfferPresentation
                    .row(index - first, layout.width());
            // The details control has an empty action; it exists for hover, focus and the item
            // tooltip.
            addControl(new VendingControl(row.details(), offerIndex, false,
                () -> playerFacingName(displayStack(offerIndex)), () -> true,
                () -> {
                }));
            // Buying and selling share one control per row, and selling is read each time the
            // control is drawn, checked or pressed.
            addControl(new VendingControl(row.buy(), offerIndex, true,
                () -> selling ? saleTooltip(offerIndex)
                        : purchaseTooltip(offerIndex),
                () -> selling ? canSell(offerIndex)
                        : availability(offerIndex).canBuy(),
                () -> {
                    if (selling) {
                        sell(offerIndex);
                    } else {
                        buy(offerIndex);
                    }
                }));
        }
        if (VendingOfferPresentation.pageCount(count) > 1) {
            // The previous and next buttons sit at the two ends of y 252, each disabled at its end
            // of the range; for a width of 420 they span 8 to 108 and 312 to 412, with the
            // 112-wide toggle centred from 154 to 266.
            addControl(new VendingControl(
                new VendingOfferPresentation.Area(8, 252, 100, 20), -1, false,
                () -> Component.m_237115_(
                        "gui.b7_settlements.vending.previous_page"),
                () -> page > 0, () -> changePage(-1)));
            addControl(new VendingControl(
                new VendingOfferPresentation.Area(layout.width() - 108, 252, 100,
                        20), -1, false,
                () -> Component.m_237115_(
                        "gui.b7_settlements.vending.next_page"),
                () -> page + 1 < VendingOfferPresentation
                        .pageCount(count),
                () -> changePage(1)));
        }
        // The toggle is disabled while a sale waits for its reply; its action only flips the mode,
        // resets to page zero and defers the rebuild to the next frame.
        addControl(new VendingControl(
            new VendingOfferPresentation.Area((layout.width() - 112) / 2, 252,
                    112, 20), -1, false,
            () -> Component.m_237115_(
                    selling ? "gui.b7_settlements.vending.show_buy"
                            : "gui.b7_settlements.vending.show_sell"),
            () -> pendingRevision < 0, () -> {
                selling = !selling;
                page = 0;
                rebuildPending = true;
            }));
        // The first control is the first row's details control when rows exist, or otherwise the
        // toggle.
        if (preserveFocus && !controls.isEmpty()) {
            m_264313_(controls.get(0));
        }
    }

    /**
     * Registers the control in the base widget list and keeps it in controls for hit testing and
     * tooltips.
     */
    private void addControl(VendingControl control) {
        controls.add(m_7787_(control));
    }

    /**
     * If clamping leaves the page unchanged, the method returns early, so no rebuild is scheduled
     * at either end of the range.
     */
    private void changePage(int delta) {
        final int next = VendingOfferPresentation
                .clampPage(page + delta, visibleCount());
        if (next == page) {
            return;
        }
        page = next;
        rebuildPending = true;
    }

    /**
     * Row count for the current mode: sale slots when selling, otherwise the opening's offers; all
     * page and index calculations use it.
     */
    private int visibleCount() {
        return selling ? f_97732_.saleSlotCount()
                : f_97732_.opening().offers().size();
    }

    /**
     * The sale slot's stack when selling, or else a new stack for the offer's item id, which is
     * empty when the id does not resolve.
     */
    private ItemStack displayStack(final int index) {
        return selling ? f_97732_.saleStack(index) : stack(
            f_97732_.opening().offers().get(index)
                    .itemId());
    }

    /**
     * Also requires that the owner is not flagged creative for display, a positive sale quantity
     * and a positive quote; it is checked when drawing and again inside sell.
     */
    private boolean canSell(final int index) {
        // Sent transactions become immutable until the corresponding menu reply
        // arrives. This prevents duplicate packets from using a stale quote.
        return pendingRevision < 0
                && !f_97732_.getOwnerCreativeForDisplay()
                && f_97732_.saleQuantity(index) > 0
                && f_97732_.quoteSale(index) > 0;
    }

    /**
     * Tooltip text built from the slot's item name, its sale quantity and the formatted quote.
     */
    private Component saleTooltip(final int index) {
        return Component.m_237110_(
            "gui.b7_settlements.vending.sale_details",
            playerFacingName(f_97732_.saleStack(index)),
            f_97732_.saleQuantity(index),
            TraderCurrencyFormat
                    .amount(f_97732_.quoteSale(index)));
    }

    /**
     * The revision is recorded before the id is sent, so canSell and the toggle report false until
     * a reply with a different revision arrives.
     */
    private void sell(final int index) {
        if (!canSell(index) || f_96541_.f_91072_ == null) {
            return;
        }
        final int quantity = f_97732_.saleQuantity(index);
        pendingRevision = f_97732_.replyRevision();
        // The id combines slot and quantity: slot 2 selling 3 items gives 5000 + 2 * 64 + 3 - 1 =
        // 5130.
        f_96541_.f_91072_.m_105208_(f_97732_.f_38840_,
            5000 + index * 64 + quantity - 1);
    }

    /**
     * Feeds whether the item id resolves, the remaining stock, the player's money, the buy quote,
     * the stock epoch and the world day to the presentation helper, which decides the reason and
     * canBuy.
     */
    private VendingOfferPresentation.Availability availability(
            final int offerIndex) {
        final VendingMenuData.OfferView offer = f_97732_
                .opening().offers().get(offerIndex);
        return VendingOfferPresentation.availability(
            !stack(offer.itemId()).m_41619_(),
            f_97732_.remaining(offerIndex),
            f_97732_.money(),
            f_97732_.quoteBuy(offer),
            f_97732_.opening().stockEpoch(),
            f_97732_.worldDay());
    }

    /**
     * The switch expression has no default, so adding a reason constant without a case here stops
     * compilation.
     */
    private Component purchaseTooltip(final int offerIndex) {
        final VendingMenuData.OfferView offer = f_97732_
                .opening().offers().get(offerIndex);
        final VendingOfferPresentation.Availability availability = availability(
            offerIndex);
        final Component state = switch (availability.reason()) {
        case AVAILABLE -> Component
                .m_237115_("gui.b7_settlements.vending.buy_one");
        case STOCK_CHANGED -> Component.m_237115_(
            "gui.b7_settlements.vending.status.stock_changed");
        case INSUFFICIENT_MONEY -> Component.m_237110_(
            "gui.b7_settlements.vending.missing_money",
            TraderCurrencyFormat.amount(availability.missingMoney()));
        case OUT_OF_STOCK -> Component
                .m_237115_("gui.b7_settlements.vending.status.out_of_stock");
        case UNAVAILABLE -> Component.m_237115_(
            "gui.b7_settlements.trader.unavailable_item");
        };
        // The price becomes a dash when pricingRank is negative, the same rule the buy control
        // follows for its label.
        return Component.m_237110_(
            "gui.b7_settlements.vending.purchase_details",
            playerFacingName(stack(offer.itemId())),
            f_97732_.pricingRank() < 0 ? "—"
                    : TraderCurrencyFormat.amount(
                            f_97732_.quoteBuy(offer)),
            f_97732_.remaining(offerIndex), state);
    }

    /**
     * The drink symbol falls back to a pixel icon when TraderItemSymbols.draw returns false.
     */
    private void renderHeader(GuiGraphics graphics) {
        if (!TraderItemSymbols.draw(graphics, TraderItemSymbols.Symbol.DRINK,
                17.0F, 16.0F, 16.0F)) {
            DtcPixelIcons.drawDetailed(graphics, DtcPixelIcons.Icon.DRINK, 9, 8,
                    2, ACCENT);
        }
        final String title = Component.m_237115_("gui.b7_settlements.vending.title")
                .getString();
        graphics.m_280614_(f_96547_, Component.m_237113_(fitPixels(title,
                layout.width() - 42)), 31, 9, TEXT, false);
        TraderItemSymbols.drawSmall(graphics, TraderItemSymbols.Symbol.MONEY, 9,
                26, SUCCESS);
        final String balance = Component
                .m_237110_("gui.b7_settlements.vending.balance",
                        TraderCurrencyFormat
                                .amount(f_97732_.money()))
                .getString();
        graphics.m_280614_(f_96547_, Component.m_237113_(fitPixels(balance, 184)),
                20, 25, SUCCESS, false);
        // Restock day is (stockEpoch + 1) * 5 + 1, computed in long before the cast to int: epoch
        // 2 gives day 16.
        final int target = (int) ((f_97732_.opening().stockEpoch()
                + 1L) * 5L + 1L);
        final String restock = fitPixels(
                Component.m_237110_("gui.b7_settlements.vending.restock",
                        countdown(target, f_97732_.worldDay(),
                                f_97732_.dayTime()))
                        .getString(),
                184);
        // The restock text is right-aligned 9 pixels from the edge but never starts left of 225,
        // and its icon sits 11 pixels before it and never left of 214. This keeps it clear of the
        // balance, which starts at 20 and is cut to 184 pixels.
        final int restockWidth = f_96547_.m_92895_(restock);
        final int restockX = layout.width() - 9 - restockWidth;
        TraderItemSymbols.drawSmall(graphics, TraderItemSymbols.Symbol.RESTOCK,
                Math.max(214, restockX - 11), 26, MUTED);
        graphics.m_280614_(f_96547_, Component.m_237113_(restock),
                Math.max(225, restockX), 25, MUTED, false);
    }

    /**
     * Each draw moves the stored scale 38% of the way toward 1.14 while hovered, or back toward 1
     * otherwise: from 1, a hovered icon goes to 1.0532, then about 1.0862. Translating to x + 8, y
     * + 8 and drawing at -8, -8 makes the icon scale around its centre.
     */
    private void drawAnimatedItem(final GuiGraphics graphics,
            final int offerIndex, final ItemStack item, final int x,
            final int y, final boolean hovered) {
        final float current = iconScales.getOrDefault(offerIndex, 1F);
        final float target = hovered ? 1.14F : 1F;
        final float scale = current + (target - current) * 0.38F;
        iconScales.put(offerIndex, scale);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x + 8, y + 8, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280203_(item, -8, -8);
        graphics.m_280168_().m_85849_();
    }

    /**
     * With nothing to show, the status strip repeats the empty notice. Otherwise the status picks
     * the colour and a key built from its lower-case name, for example SOLD gives
     * gui.b7_settlements.vending.status.sold, with lastAmount formatted as the argument.
     */
    private void renderStatus(GuiGraphics graphics) {
        if (visibleCount() == 0) {
            final Component empty = Component.m_237115_(
                "gui.b7_settlements.vending.no_offers");
            graphics.m_280614_(f_96547_, Component.m_237113_(fitPixels(
                    empty.getString(), layout.width() - 16)), 8, 284, MUTED,
                    false);
            return;
        }
        final VendingMenu.Status status = f_97732_.status();
        final int color = status == VendingMenu.Status.READY ? MUTED
                : status == VendingMenu.Status.PURCHASED
                        || status == VendingMenu.Status.SOLD ? SUCCESS : ERROR;
        final Component value = Component
                .m_237110_("gui.b7_settlements.vending.status."
                        + status.name().toLowerCase(Locale.ROOT),
                        TraderCurrencyFormat
                                .amount(f_97732_.lastAmount()));
        graphics.m_280614_(f_96547_,
                Component.m_237113_(fitPixels(value.getString(),
                        layout.width() - 16)), 8, 284, color, false);
    }

    /**
     * The tick plays only when the pointer enters a control that differs from last frame's;
     * leaving all controls resets this, so re-entering the same control ticks again.
     */
    private void updateHoverSound(final int mouseX, final int mouseY) {
        final VendingControl hoveredControl = hoveredControl(mouseX, mouseY);
        if (hoveredControl != null && hoveredControl != lastHoveredControl) {
            TraderUiSounds.playHoverTick();
        }
        lastHoveredControl = hoveredControl;
    }

    /**
     * Returns the first control, in creation order, that reports the point as over it, or null.
     */
    private VendingControl hoveredControl(final int mouseX, final int mouseY) {
        for (VendingControl control : controls) {
            if (control.m_5953_(mouseX, mouseY)) {
                return control;
            }
        }
        return null;
    }

    /**
     * Falls back to the focused control for keyboard use, anchoring the tooltip at that control's
     * bottom centre instead of the pointer. Both anchors are converted to screen coordinates
     * because the tooltip is drawn after the pose is popped.
     */
    private void renderControlTooltip(final GuiGraphics graphics,
            final int mouseX, final int mouseY) {
        VendingControl control = hoveredControl(mouseX, mouseY);
        final boolean hovered = control != null;
        if (control == null
                && m_7222_() instanceof final VendingControl focused) {
            control = focused;
        }
        if (control == null) {
            return;
        }
        final int tooltipX = presentationMouseX(hovered ? mouseX
                : control.m_252754_() + control.m_5711_() / 2);
        final int tooltipY = presentationMouseY(hovered ? mouseY
                : control.m_252907_() + control.m_93694_());
        // A details control shows the item's own tooltip when its stack is non-empty; all other
        // cases use the description text.
        if (control.offerIndex >= 0 && !control.purchase) {
            final ItemStack item = displayStack(control.offerIndex);
            if (!item.m_41619_()) {
                GuiPort.setTooltipForNextFrame(f_96547_, item, tooltipX,
                        tooltipY);
                return;
            }
        }
        GuiPort.setTooltipForNextFrame(control.description.get(),
                tooltipX, tooltipY);
    }

    /**
     * Unlike sell, a purchase records no pending revision, so only availability gates it. The id
     * is 1000 plus the offer index, for example 1003 for the fourth offer.
     */
    private void buy(int index) {
        if (!availability(index).canBuy() || f_96541_.f_91072_ == null) {
            return;
        }
        f_96541_.f_91072_.m_105208_(f_97732_.f_38840_,
                1000 + index);
    }

    /**
     * In scaled mode the press is converted to logical coordinates before the base handler
     * hit-tests the controls; release below does the same.
     */
    @Override
    public boolean m_6375_(final double mouseX, final double mouseY,
            final int button) {
        final MouseButtonEvent event = new MouseButtonEvent(mouseX, mouseY,
                button);
        final MouseButtonEvent logical = layout.scaled() ? logicalEvent(event)
                : event;
        return super.m_6375_(logical.x(), logical.y(), logical.button());
    }

    @Override
    public boolean m_6050_(final double mouseX, final double mouseY,
            final double delta) {
        final double logicalX = layout.scaled() ? logicalMouseX(mouseX)
                : mouseX;
        final double logicalY = layout.scaled() ? logicalMouseY(mouseY)
                : mouseY;
        // The wheel pages only over the offer panel: a positive delta goes to the previous page
        // and a negative one to the next. A zero delta, or a pointer outside the panel, goes to
        // the base handler.
        if (delta != 0
                && hover(3, BODY_Y, layout.width() - 6, BODY_BOTTOM - BODY_Y,
                        logicalX, logicalY)) {
            changePage(delta > 0 ? -1 : 1);
            return true;
        }
        return super.m_6050_(logicalX, logicalY, delta);
    }

    @Override
    public boolean m_6348_(final double mouseX, final double mouseY,
            final int button) {
        final MouseButtonEvent event = new MouseButtonEvent(mouseX, mouseY,
                button);
        final MouseButtonEvent logical = layout.scaled() ? logicalEvent(event)
                : event;
        return super.m_6348_(logical.x(), logical.y(), logical.button());
    }

    @Override
    public boolean m_7979_(final double mouseX, final double mouseY,
            final int button, final double dragX, final double dragY) {
        if (!layout.scaled()) {
            return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }
        // Drag deltas are divided by the scale as well, so a 10-pixel drag at scale 0.5 becomes 20
        // logical pixels.
        final MouseButtonEvent event = logicalEvent(
            new MouseButtonEvent(mouseX, mouseY, button));
        return super.m_7979_(event.x(), event.y(), event.button(),
                dragX / layout.scale(), dragY / layout.scale());
    }

    @Override
    public void m_94757_(final double mouseX, final double mouseY) {
        if (layout.scaled()) {
            super.m_94757_(logicalMouseX(mouseX), logicalMouseY(mouseY));
        } else {
            super.m_94757_(mouseX, mouseY);
        }
    }

    private MouseButtonEvent logicalEvent(final MouseButtonEvent event) {
        return new MouseButtonEvent(logicalMouseX(event.x()),
                logicalMouseY(event.y()), event.buttonInfo());
    }

    /**
     * Inverse of the viewport transform, floored: with viewportLeft 40 and scale 0.75, screen x
     * 190 maps to floor(150 / 0.75) = 200.
     */
    private int logicalMouseX(final double mouseX) {
        return (int) Math.floor((mouseX - layout.viewportLeft()) / layout
                .scale());
    }

    private int logicalMouseY(final double mouseY) {
        return (int) Math.floor((mouseY - layout.viewportTop()) / layout
                .scale());
    }

    /**
     * Maps a logical x back to screen space with rounding: logical 200 at viewportLeft 40 and
     * scale 0.75 gives 190; unscaled, the value is only rounded.
     */
    private int presentationMouseX(final double logicalX) {
        return layout.scaled()
                ? (int) Math.round(layout.viewportLeft()
                        + logicalX * layout.scale())
                : (int) Math.round(logicalX);
    }

    private int presentationMouseY(final double logicalY) {
        return layout.scaled()
                ? (int) Math.round(layout.viewportTop()
                        + logicalY * layout.scale())
                : (int) Math.round(logicalY);
    }

    /**
     * Half-open test against a rectangle given relative to the label origin, so the right and
     * bottom edges count as outside.
     */
    private boolean hover(final int x, final int y, final int width,
            final int height, final double mouseX, final double mouseY) {
        return mouseX >= f_97735_ + x && mouseX < f_97735_ + x + width
                && mouseY >= f_97736_ + y && mouseY < f_97736_ + y + height;
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it drops characters from the end until
     * the prefix plus an ellipsis fits, and returns an empty string when no prefix does.
     */
    private String fitPixels(final String text, final int width) {
        if (f_96547_.m_92895_(text) <= width) {
            return text;
        }
        final String ellipsis = "…";
        // Shorten strings by actual glyph width instead of character count so
        // wide UI-font glyphs cannot overflow their parent.
        int end = text.length();
        while (end > 0 && f_96547_.m_92895_(text.substring(0, end)
                + ellipsis) > width) {
            end--;
        }
        return end == 0 ? "" : text.substring(0, end) + ellipsis;
    }

    /**
     * Time left until the start of targetDay, treating a day as 24000 ticks and scaling it to 1440
     * minutes; past targets clamp to zero. Target 16, day 15 and dayTime 6000 give 18000 ticks and
     * 1080 minutes, formatted as 0T 18:00.
     */
    private static String countdown(final int targetDay, final int currentDay,
            final int dayTime) {
        final long ticks = Math.max(0L, (long) (targetDay - currentDay) * 24000L
                - Math.floorMod(dayTime, 24000));
        final long minutes = ticks * 24L * 60L / 24000L;
        return String.format(Locale.ROOT, "%dT %02d:%02d", minutes / 1440L,
                minutes / 60L % 24L, minutes % 60L);
    }

    /**
     * Looks the id up in the item registry. An unknown id gives the empty stack, and a
     * RuntimeException from parsing or lookup is caught and gives the empty stack as well.
     */
    private static ItemStack stack(final String id) {
        try {
            final Item item = BuiltInRegistries.f_257033_
                    .m_6612_(ResourceLocation.parse(id)).orElse(null);
            return item == null ? ItemStack.f_41583_
                    : new ItemStack(item);
        } catch (RuntimeException ignored) {
            return ItemStack.f_41583_;
        }
    }

    /**
     * Empty stacks show the unavailable-item text instead of a name.
     */
    private static Component playerFacingName(final ItemStack stack) {
        return stack.m_41619_() ? Component.m_237115_(
                "gui.b7_settlements.trader.unavailable_item") : stack
                        .m_41786_();
    }

    /**
     * Button for one screen area. offerIndex is the row index, or -1 for the paging and toggle
     * buttons, and purchase marks the buy or sell half of a row. description, enabled and action
     * are read on demand, so one instance follows mode and menu changes.
     */
    private final class VendingControl extends AbstractButton {
        private final int offerIndex;
        private final boolean purchase;
        private final Supplier<Component> description;
        private final BooleanSupplier enabled;
        private final Runnable action;

        private VendingControl(final VendingOfferPresentation.Area area,
                final int offerIndex, final boolean purchase,
                final Supplier<Component> description,
                final BooleanSupplier enabled, final Runnable action) {
            // The position is absolute, origin plus the area offset, which is why the labels pass
            // undoes its translation before drawing controls; the initial message is read from
            // description once.
            super(VendingScreen.this.f_97735_ + area.x(),
                    VendingScreen.this.f_97736_ + area.y(), area.width(),
                    area.height(), description.get());
            this.offerIndex = offerIndex;
            this.purchase = purchase;
            this.description = description;
            this.enabled = enabled;
            this.action = action;
        }

        /**
         * enabled is checked again at press time, so a control whose condition has turned false
         * does nothing when clicked or activated.
         */
        @Override
        public void m_5691_() {
            if (enabled.getAsBoolean()) {
                action.run();
            }
        }

        /**
         * Refreshes the message every frame and draws the slot with its hover and active state. It
         * then uses one of three layouts: a centred label for paging and toggle buttons, the sale
         * layout when selling, or the buy layout.
         */
        @Override
        protected void m_87963_(final GuiGraphics graphics,
                final int mouseX, final int mouseY, final float partialTicks) {
            final boolean active = enabled.getAsBoolean();
            m_93666_(description.get());
            TraderUiTheme.drawSlot(graphics, m_252754_(), m_252907_(), m_5711_(),
                    m_93694_(), m_198029_(), false, active);
            if (m_93696_()) {
                TraderUiTheme.drawFocus(graphics, m_252754_(), m_252907_(),
                        m_5711_(), m_93694_());
            }
            if (offerIndex < 0) {
                final String label = fitPixels(m_6035_().getString(),
                        m_5711_() - 10);
                graphics.m_280056_(f_96547_, label,
                        m_252754_() + (m_5711_() - f_96547_.m_92895_(label)) / 2,
                        m_252907_() + 6,
                        active ? TEXT : DIM, false);
                return;
            }
            // Sale rows: the action half shows the quote and quantity, and the details half shows
            // the icon, the name and the one-based inventory slot with its stack count.
            if (selling) {
                final ItemStack item = f_97732_.saleStack(offerIndex);
                if (purchase) {
                    graphics.m_280056_(f_96547_,
                            fitPixels(TraderCurrencyFormat.text(f_97732_
                                    .quoteSale(offerIndex)), m_5711_() - 10),
                            m_252754_() + 5, m_252907_() + 3,
                            active ? SUCCESS : DIM, false);
                    graphics.m_280056_(f_96547_, fitPixels(Component.m_237110_(
                            "gui.b7_settlements.vending.sell_quantity",
                            f_97732_.saleQuantity(offerIndex))
                            .getString(),
                            m_5711_() - 10), m_252754_() + 5, m_252907_() + 14,
                            active ? TEXT : DIM, false);
                } else {
                    if (!item.m_41619_()) {
                        drawAnimatedItem(graphics, offerIndex, item,
                                m_252754_() + 7, m_252907_() + 4, m_198029_());
                    }
                    graphics.m_280056_(f_96547_, fitPixels(playerFacingName(item)
                            .getString(), m_5711_() - 34), m_252754_() + 29,
                            m_252907_() + 3, TEXT, false);
                    graphics.m_280614_(f_96547_,
                            Component.m_237110_(
                                    "gui.b7_settlements.vending.inventory_slot",
                                    offerIndex + 1, item.m_41613_()),
                            m_252754_() + 29, m_252907_() + 14, MUTED, false);
                }
                return;
            }
            final VendingMenuData.OfferView offer = f_97732_
                    .opening().offers().get(offerIndex);
            // Buy rows: the action half shows the centred price or a dash with the buy label, and
            // the details half shows the icon, the name and the remaining stock against the cycle
            // quantity.
            if (purchase) {
                final String value = fitPixels(
                    f_97732_.pricingRank() < 0 ? "—"
                            : TraderCurrencyFormat.text(f_97732_
                                    .quoteBuy(offer)),
                    m_5711_() - 10);
                graphics.m_280056_(f_96547_, value,
                        m_252754_() + (m_5711_() - f_96547_.m_92895_(value)) / 2,
                        m_252907_() + 3, active
                                ? ACCENT : DIM,
                        false);
                final String action = fitPixels(Component.m_237115_(
                    "gui.b7_settlements.vending.buy_one").getString(),
                    m_5711_() - 10);
                graphics.m_280056_(f_96547_, action,
                        m_252754_() + (m_5711_() - f_96547_.m_92895_(action)) / 2,
                        m_252907_() + 14, active ? TEXT : DIM, false);
            } else {
                final ItemStack item = stack(offer.itemId());
                if (!item.m_41619_()) {
                    drawAnimatedItem(graphics, offerIndex, item, m_252754_() + 7,
                            m_252907_() + 4, m_198029_());
                }
                graphics.m_280056_(f_96547_, fitPixels(playerFacingName(item)
                        .getString(), m_5711_() - 34), m_252754_() + 29,
                        m_252907_() + 3, TEXT, false);
                final Component stock = Component.m_237110_(
                        "gui.b7_settlements.vending.stock",
                        f_97732_.remaining(offerIndex),
                        offer.cycleQuantity());
                // Stock text turns to the error colour once nothing remains.
                graphics.m_280056_(f_96547_, fitPixels(stock.getString(),
                        m_5711_() - 34), m_252754_() + 29, m_252907_() + 14,
                        f_97732_.remaining(offerIndex) > 0
                                ? MUTED : ERROR,
                        false);
            }
        }

        /**
         * The message is refreshed before narration, so it reads the current text and not the text
         * from construction.
         */
        @Override
        protected void m_168797_(
                final NarrationElementOutput output) {
            m_93666_(description.get());
            m_168802_(output);
        }
    }
}
