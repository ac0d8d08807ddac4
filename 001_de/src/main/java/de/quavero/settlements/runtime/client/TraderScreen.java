/*
 * Draws and drives the client side of a trader container screen. It has four tabs for buying,
 * selling, missions and trade routes, plus an abandon dialog and a reward picker that replace the
 * tabs while they apply. Each frame m_280003_ clears the hotspot list and rebuilds it while
 * drawing, and clicks, keyboard steps and tooltips are then resolved against that list, so input
 * acts on what was drawn last. Editors are created in m_7856_ from the current tab and flags, and
 * the text fields searchText, purchaseQuantityText and saleQuantityText keep their values across
 * rebuilds. Player actions leave as a TraderBuyPayload or as numbered operations sent through
 * m_105208_, and pending flags block repeats until m_181908_ sees the matching status on f_97732_.
 * In scaled layouts, drawing runs inside a viewport transform and mouse positions are mapped back
 * to logical coordinates before any hit test.
 */
package de.quavero.settlements.runtime.client;

import b7port.b7_world.B7AltK;

import de.calsator.world.port201.PacketDistributor;
import de.calsator.world.port211.client.GuiPort;
import de.calsator.world.port211.client.KeyEvent;
import de.calsator.world.port211.client.MouseButtonEvent;
import de.ixvenia.dtccore.api.ItemSearchApi;
import de.ixvenia.dtccore.api.TierPaletteApi;
import de.quavero.settlements.runtime.economy.MissionRewardChoiceSelection;
import de.quavero.settlements.runtime.economy.TraderMenu;
import de.quavero.settlements.runtime.economy.TraderMenuData;
import de.quavero.settlements.runtime.economy.TraderRouteBicycle;
import de.quavero.settlements.runtime.economy.TraderStockCadence;
import de.quavero.settlements.runtime.network.TraderBuyPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.client.ForgeHooksClient;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Two coordinate spaces meet here. Drawing in the label pass uses panel-relative positions.
 * Hotspots, editors and hit tests use absolute logical positions that add f_97735_ and f_97736_.
 * When layout.scaled() is true, logical positions are further mapped through the viewport offset
 * and scale.
 */
public final class TraderScreen extends AbstractContainerScreen<TraderMenu> {
    private static final int PROGRESSION_RAIL = -9343900;
    private static final int ACCENT = -2831690;
    private static final int TEXT = -1514794;
    private static final int MUTED = -5988717;
    private static final int DIM = -9343900;
    private static final int ERROR = -4565950;
    private static final int SUCCESS = -7493520;
    /**
     * Horizontal space between the trade tab pair and the progression tab pair in renderTabs.
     */
    private static final int NAV_GROUP_GAP = 8;
    private static final int FILTER_GROUP_GAP = 3;
    /**
     * Category tiles per row in renderCategories; with eight categories this yields two rows.
     */
    private static final int FILTER_COLUMNS = 4;
    private static final int NAV_ICON_PIXELS = 16;
    /**
     * Upper bound for a hovered icon's scale in drawAnimatedIcon; a smaller fit scale from the
     * icon's box still wins.
     */
    private static final float ICON_HOVER_SCALE = 1.08F;
    private static final int BADGE_PLATE = -300674801;
    /**
     * This order sets both the tile order in renderCategories and the cycling order in
     * cycleCategory; "all" switches the category filter off in filteredOffers.
     */
    private static final String[] CATEGORIES = {"all", "food", "drink", "medicine", "tool", "weapon", "armor", "furniture"};
    /**
     * Rebuilt from scratch during every label pass. Later entries were drawn later, so hit tests
     * walk the list from the end to find the topmost control.
     */
    private final List<Hotspot> hotspots = new ArrayList<>();
    /**
     * Current animated scale per icon id, kept across frames so drawAnimatedIcon can ease toward a
     * target; ids come from tab names, category names or a pager button's position.
     */
    private final Map<String, Float> iconScales = new HashMap<>();
    /**
     * Recomputed in m_7856_ from the screen size; most positions and the compact and scaled modes
     * are read from it.
     */
    TraderScreenLayout.Layout layout;
    private Tab tab = Tab.BUY;
    private String category = "all";
    /**
     * Mirror of the search editor's text, so the query survives the editor being recreated and
     * filteredOffers can read it without an editor.
     */
    private String searchText = "";
    /**
     * Zero-based page of whichever grid or list is showing; each renderer clamps it to
     * currentPages - 1 after recomputing the page count.
     */
    int page;
    /**
     * Index into f_97732_.selectedOffers(), or -1. It is only meaningful together with
     * selectedOfferTier, because the offer list belongs to the selected tier.
     */
    private int selectedOffer = -1;
    /**
     * Tier at which selectedOffer was chosen; renderBuy drops the selection when this no longer
     * equals the menu's selected tier.
     */
    private int selectedOfferTier = -1;
    /**
     * Inventory slot chosen on the Sell tab, or -1. selectSellSlot, sell and m_181908_ check it
     * against selectedSellItem, so a slot whose contents changed loses its selection.
     */
    private int selectedSellSlot = -1;
    /**
     * Copy taken at selection time; comparing it with the live slot through ItemStack.m_150942_
     * detects a swapped item.
     */
    private ItemStack selectedSellItem = ItemStack.f_41583_;
    /**
     * Index into f_97732_.selectedMissions() of the mission shown for confirmation, or -1 to show
     * the mission list.
     */
    private int selectedMissionPreview = -1;
    private EditBox search;
    /**
     * Created only on the Buy tab, outside reward mode and the abandon dialog, so it may be null
     * and every use checks it.
     */
    private EditBox purchaseQuantity;
    private EditBox saleQuantity;
    /**
     * Mirrors saleQuantity in the same way purchaseQuantityText mirrors purchaseQuantity; the sell
     * button and Enter read this text, not the editor.
     */
    private String saleQuantityText = "1";
    /**
     * Id of the keyboard-focused target. It is an editor name, "offer_detail", "reading_detail", a
     * hotspot id of the form "hot:x:y:w:h", or empty for none.
     */
    private String keyboardFocus = "";
    /**
     * True only while focus moves by Tab, arrows or Enter; mouse movement and clicks clear it. It
     * decides whether tooltips follow the focused control or the cursor.
     */
    private boolean keyboardNavigation;
    /**
     * In compact layouts the Buy and Sell tabs show either the list or a detail view, never both;
     * this flag picks the detail view.
     */
    private boolean compactDetails;
    private final TraderAbandonConfirmation abandonConfirmation = new TraderAbandonConfirmation();
    /**
     * Set from m_181908_ once the abandon dialog receives its answer; while it is true,
     * renderMissions shows the offer list whatever the active mission reports.
     */
    private boolean missionAbandoned;
    /**
     * Scrollable text region drawn this frame, in panel-relative coordinates. It is reset to null
     * at the start of every label pass, so wheel, click and key scrolling only reach a reading
     * area that is on screen.
     */
    private TraderOfferDetailLayout.Rect readingArea;
    /**
     * Pixel offset into the reading area's text; TraderOfferDetailLayout.scroll clamps it whenever
     * it is drawn or moved.
     */
    private int readingScroll;
    private int readingContentHeight;
    private String purchaseQuantityText = "1";
    /**
     * Scroll state of the offer description. The content height is measured while drawing and
     * feeds the thumb size and the drag mapping.
     */
    private int offerDetailScroll;
    private int offerDetailContentHeight;
    /**
     * True while the description panel owns the keyboard, which routes arrow keys to scrolling
     * instead of focus movement.
     */
    private boolean offerDetailFocused;
    private boolean draggingDetailScroll;
    /**
     * Rectangle of the current Buy or Sell grid, panel-relative, kept from the last frame so
     * m_6050_ can turn wheel movement over it into page changes.
     */
    private int gridX;
    private int gridY;
    private int gridWidth;
    private int gridHeight;
    /**
     * Page count computed by the last renderer that paged; the pager buttons and the wheel handler
     * read it.
     */
    int currentPages = 1;
    /**
     * Set when a reward claim has been sent and cleared by m_181908_ on MISSION_REWARDED or
     * MISSION_UNAVAILABLE. While it is set, claim sends nothing and the reward buttons are
     * disabled.
     */
    boolean pendingRewardClaim;
    /**
     * Holds the first picked reward while two rewards must be chosen; its first() is -1 before any
     * pick.
     */
    final MissionRewardChoiceSelection rewardSelection = new MissionRewardChoiceSelection();
    /**
     * Set after the menu reports the reward, so hasRewardToClaim and hasActiveMissionToDisplay
     * stop treating the mission as claimable even though its phase may still read
     * REWARD_AVAILABLE.
     */
    private boolean rewardAccepted;
    /**
     * Guards acceptMission against sending twice; m_181908_ clears it on an accepting or refusing
     * status.
     */
    private boolean pendingMissionSelection;
    private boolean pendingRouteClaim;
    /**
     * Starts at -1 so the first m_181908_ run counts as a tier change and resets paging and
     * selections.
     */
    private int lastSelectedTier = -1;
    /**
     * Key of the control under the cursor in the last frame, used to play the hover tick once per
     * newly hovered control.
     */
    private String lastHoveredHotspot = "";
    private Component hoveredControlNarration;
    /**
     * True while the scaled contents pass runs, telling renderBackground to skip its work.
     */
    private boolean contentsOnly;

    public TraderScreen(TraderMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 680;
        f_97727_ = 380;
        f_97731_ = 10_000;
        f_97729_ = 10_000;
    }

    /**
     * Rebuilds the layout and the editors from current state. Editors are created only for the
     * mode that shows them, decided by tab, rewardMode(), the abandon dialog and compactDetails,
     * so those must be set before this runs. In scaled layouts the offsets f_97735_ and f_97736_
     * are zeroed after the inherited setup, because the pose-stack translation to the viewport
     * already places the panel; non-zero offsets would shift it a second time.
     */
    @Override
    protected void m_7856_() {
        layout = TraderScreenLayout.forScreen(f_96543_, f_96544_);
        super.m_7856_();
        if (layout.scaled()) {
            f_97735_ = 0;
            f_97736_ = 0;
        }
        // Hotspots and keyboard state from the previous layout no longer match any control.
        hotspots.clear();
        keyboardFocus = "";
        keyboardNavigation = false;
        offerDetailFocused = false;
        draggingDetailScroll = false;
        search = null;
        purchaseQuantity = null;
        saleQuantity = null;
        // The search and purchase editors exist only on the Buy tab; reward mode and the abandon
        // dialog replace the tabs and get no editors.
        if (tab == Tab.BUY && !rewardMode() && !abandonConfirmation.visible()) {
            search = new EditBox(
                    f_96547_,
                    f_97735_ + layout.centerX() + 25,
                    f_97736_ + searchY(),
                    layout.catalogWidth() - 31,
                    16,
                    MissionBriefingPresentation.text("gui.b7_settlements.trader.search"));
            search.m_94182_(false);
            search.m_94202_(TEXT);
            search.m_94199_(80);
            search.m_257771_(MissionBriefingPresentation.text("gui.b7_settlements.trader.search"));
            search.m_94144_(searchText);
            // Typing resets paging and the offer selection, because indices from the old filter no
            // longer point at the same rows.
            search.m_94151_(value -> {
                searchText = value;
                page = 0;
                selectOffer(-1);
            });
            m_7787_(search);
            // In compact layouts the search box is hidden while an offer's detail view is open.
            search.f_93624_ = !layout.compact() || !compactDetails;
            var quantityRect = TraderOfferDetailLayout.of(layout).quantity();
            // Placed inside the detail panel's quantity rectangle with a 5-pixel inset;
            // renderOfferDetail draws the frame for the same rectangle.
            purchaseQuantity = new NumericEditBox(
                    f_96547_,
                    f_97735_ + quantityRect.x() + 5,
                    f_97736_ + quantityRect.y() + 5,
                    quantityRect.width() - 10,
                    quantityRect.height() - 7,
                    MissionBriefingPresentation.text("gui.b7_settlements.trader.quantity"));
            purchaseQuantity.m_94182_(false);
            purchaseQuantity.m_94202_(TEXT);
            purchaseQuantity.m_94199_(3);
            purchaseQuantity.m_94144_(purchaseQuantityText);
            purchaseQuantity.m_94151_(value -> purchaseQuantityText = value);
            // Visible only with an offer selected and, in compact layouts, only in the detail
            // view; renderOfferDetail evaluates this again each frame.
            purchaseQuantity.f_93624_ = selectedOffer >= 0 && (!layout.compact() || compactDetails);
            m_7787_(purchaseQuantity);
        }
        // The Sell editor follows the same rules, keyed to selectedSellSlot instead of
        // selectedOffer.
        if (tab == Tab.SELL && !rewardMode() && !abandonConfirmation.visible()) {
            var quantityRect = TraderOfferDetailLayout.of(layout).quantity();
            saleQuantity = new NumericEditBox(
                    f_96547_,
                    f_97735_ + quantityRect.x() + 5,
                    f_97736_ + quantityRect.y() + 5,
                    quantityRect.width() - 10,
                    quantityRect.height() - 7,
                    MissionBriefingPresentation.text("gui.b7_settlements.trader.quantity"));
            saleQuantity.m_94182_(false);
            saleQuantity.m_94202_(TEXT);
            saleQuantity.m_94199_(3);
            saleQuantity.m_94144_(saleQuantityText);
            saleQuantity.m_94151_(value -> saleQuantityText = value);
            saleQuantity.f_93624_ = selectedSellSlot >= 0 && (!layout.compact() || compactDetails);
            m_7787_(saleQuantity);
        }
    }

    /**
     * Handled by m_232761_, the same call this class makes after every mode change.
     */
    @Override
    protected void m_267719_() {
        m_232761_();
    }

    /**
     * Left empty because the panel surface is drawn by drawBackground, reached from m_88315_
     * through renderBackground.
     */
    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    /**
     * Draws the inherited backdrop, then the panel surface. In scaled layouts the surface is drawn
     * inside its own push of the viewport translation and scale. The push is popped in finally, so
     * an exception cannot leave the pose stack unbalanced.
     */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (contentsOnly) {
            // The scaled contents pass must not repeat the background.
            return;
        }
        super.m_280273_(graphics);
        if (layout.scaled()) {
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(layout.viewportLeft(), layout.viewportTop(), 0.0F);
            graphics.m_280168_().m_85841_(layout.scale(), layout.scale(), 1.0F);
            try {
                drawBackground(graphics);
            }
            finally {
                graphics.m_280168_().m_85849_();
            }
            return;
        }
        drawBackground(graphics);
    }

    /**
     * Paints the frame, header, tab strip, body and status bar panels from the layout. The header
     * band is 19 pixels high in compact layouts and 43 otherwise, which leaves the tab panel
     * starting just above tabsY().
     */
    private void drawBackground(GuiGraphics graphics) {
        TraderUiTheme.drawSurface(graphics, f_97735_, f_97736_, layout.width(), layout.height());
        TraderUiTheme.drawHeader(graphics, f_97735_ + 3, f_97736_ + 3, layout.width() - 6, layout.compact() ? 19 : 43);
        TraderUiTheme.drawPanel(graphics, f_97735_ + 3, f_97736_ + tabsY() - 1, layout.width() - 6, 23, true);
        TraderUiTheme.drawPanel(graphics, f_97735_ + 3, f_97736_ + layout.bodyY(), layout.width() - 6, layout.bodyHeight());
        TraderUiTheme.drawPanel(graphics, f_97735_ + 3, f_97736_ + layout.height() - 22, layout.width() - 6, 19, true);
        TraderUiTheme.drawSurfaceDetail(graphics, f_97735_ + 3, f_97736_ + 3, layout.width() - 6, layout.compact() ? 19 : 43);
        TraderUiTheme.drawDivider(graphics, f_97735_ + 5, f_97736_ + tabsY() - 3, layout.width() - 10);
        TraderUiTheme.drawDivider(graphics, f_97735_ + 5, f_97736_ + layout.bodyY() - 2, layout.width() - 10);
        TraderUiTheme.drawModernFrame(graphics, f_97735_, f_97736_, layout.width(), layout.height());
    }

    /**
     * GuiPort.beginFrame() runs first. In scaled layouts the background is drawn once outside the
     * transform; the inherited render then runs inside a translate-and-scale push, with the mouse
     * converted by logicalMouseX and logicalMouseY. m_280072_ and the deferred tooltip run after
     * the pop with the raw mouse, so tooltips land in screen pixels.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        GuiPort.beginFrame();
        if (!layout.scaled()) {
            renderBackground(graphics, mouseX, mouseY, partialTick);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
        } else {
            renderBackground(graphics, mouseX, mouseY, partialTick);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(layout.viewportLeft(), layout.viewportTop(), 0.0F);
            graphics.m_280168_().m_85841_(layout.scale(), layout.scale(), 1.0F);
            contentsOnly = true;
            try {
                super.m_88315_(graphics, logicalMouseX(mouseX), logicalMouseY(mouseY), partialTick);
            }
            finally {
                contentsOnly = false;
                graphics.m_280168_().m_85849_();
            }
        }
        m_280072_(graphics, mouseX, mouseY);
        GuiPort.renderDeferredTooltip(graphics);
    }

    /**
     * Builds each frame's content and its input map. The hotspots and readingArea are reset first,
     * then exactly one of three views draws and registers controls: the abandon dialog wins over
     * reward mode, and reward mode wins over the tabs. Keyboard focus, hover sound and tooltip
     * come last because they read the hotspots registered above; run earlier, they would see an
     * empty or partial list.
     */
    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        hotspots.clear();
        readingArea = null;
        if (abandonConfirmation.visible()) {
            renderAbandonConfirmation(graphics, mouseX, mouseY);
            renderStatus(graphics);
            renderKeyboardFocus(graphics);
            updateHoverSound(mouseX, mouseY);
            renderHotspotTooltip(graphics, mouseX, mouseY);
            return;
        }
        renderHeader(graphics, mouseX, mouseY);
        if (rewardMode()) {
            renderRewardCollection(graphics, mouseX, mouseY, f_97732_.opening().activeMission());
            renderStatus(graphics);
            renderKeyboardFocus(graphics);
            updateHoverSound(mouseX, mouseY);
            renderHotspotTooltip(graphics, mouseX, mouseY);
            return;
        }
        renderTabs(graphics, mouseX, mouseY);
        switch (tab) {
            case BUY -> renderBuy(graphics, mouseX, mouseY);
            case SELL -> renderSell(graphics, mouseX, mouseY);
            case MISSIONS -> renderMissions(graphics, mouseX, mouseY);
            case ROUTE -> renderRoute(graphics, mouseX, mouseY);
        }
        renderStatus(graphics);
        // Editors are drawn after the tab content, so they sit on top of the frames that
        // renderSearchField and the quantity slots draw beneath them.
        renderEditors(graphics, mouseX, mouseY);
        renderKeyboardFocus(graphics);
        updateHoverSound(mouseX, mouseY);
        renderHotspotTooltip(graphics, mouseX, mouseY);
    }

    private void renderEditors(GuiGraphics graphics, int mouseX, int mouseY) {
        // Editors use absolute coordinates; undo the panel translation of the label pass.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(-f_97735_, -f_97736_, 0.0F);
        try {
            if (search != null && search.f_93624_) {
                search.m_88315_(graphics, mouseX, mouseY, 0.0F);
            }
            if (purchaseQuantity != null && purchaseQuantity.f_93624_) {
                purchaseQuantity.m_88315_(graphics, mouseX, mouseY, 0.0F);
            }
            if (saleQuantity != null && saleQuantity.f_93624_) {
                saleQuantity.m_88315_(graphics, mouseX, mouseY, 0.0F);
            }
        }
        finally {
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * Wraps the text to at most 320 pixels, or to the screen width less 16 on narrow screens,
     * never below 1; a 200-pixel screen gives 184. GuiPort draws the text after the frame.
     */
    private void queueControlTooltip(GuiGraphics graphics, Component text, int mouseX, int mouseY) {
        GuiPort.setTooltipForNextFrame(
                f_96547_,
                f_96547_.m_92923_(text, Math.max(1, Math.min(320, f_96543_ - 16))),
                mouseX,
                mouseY);
    }

    /**
     * Finds the topmost enabled hotspot under the cursor. Only CONTROL hotspots produce a key and
     * a narration, so hovering an offer or cell counts as hovering nothing. The key joins position
     * and tooltip text, so moving to another control, or a control's text changing, plays one
     * tick, while resting on the same control plays none. Disabled hotspots are skipped, and the
     * search falls through to whatever lies beneath.
     */
    private void updateHoverSound(int mouseX, int mouseY) {
        String current = "";
        MutableComponent narration = null;
        for (int i = hotspots.size() - 1; i >= 0; i--) {
            var hotspot = hotspots.get(i);
            if (hotspot.enabled && hotspot.contains(mouseX, mouseY)) {
                if (hotspot.feedback == HotspotFeedback.CONTROL) {
                    current = hotspot.x + ":" + hotspot.y + ":" + hotspot.tooltip.getString();
                    narration = Component.m_237110_(
                            "gui.b7_settlements.trader.control_narration",
                            hotspot.tooltip);
                }
                break;
            }
        }
        if (!current.isEmpty() && !current.equals(lastHoveredHotspot)) {
            TraderUiSounds.playHoverTick();
        }
        lastHoveredHotspot = current;
        hoveredControlNarration = narration;
    }

    /**
     * Adds up to two hints to the inherited narration: the control under the mouse and the tooltip
     * of the keyboard-focused hotspot. Both may be present at once.
     */
    @Override
    protected void m_142228_(NarrationElementOutput output) {
        super.m_142228_(output);
        if (hoveredControlNarration != null) {
            output.m_169146_(NarratedElementType.HINT, hoveredControlNarration);
        }
        var focus = focusedHotspot();
        if (focus != null) {
            output.m_169146_(NarratedElementType.HINT, focus.tooltip);
        }
    }

    /**
     * Shows the tooltip of the topmost hotspot under the cursor, enabled or not, so disabled
     * buttons show the reason textButton appended.
     */
    private void renderHotspotTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (keyboardNavigation && focusedHotspot() != null) {
            // While navigating by keyboard, renderKeyboardFocus shows the tooltip.
            return;
        }
        // Offer rows on the Buy tab show no hover tooltip of their own.
        for (int i = hotspots.size() - 1; i >= 0; i--) {
            var hotspot = hotspots.get(i);
            if (hotspot.contains(mouseX, mouseY) && hotspot.tooltip != null
                    && (tab != Tab.BUY || hotspot.feedback != HotspotFeedback.SELECTION)) {
                // Tooltips are placed in screen pixels, outside the viewport transform.
                queueControlTooltip(graphics, hotspot.tooltip, presentationMouseX(mouseX), presentationMouseY(mouseY));
                return;
            }
        }
    }

    /**
     * Reward mode takes over the whole screen in m_280003_ and suppresses the tab editors in
     * m_7856_.
     */
    private boolean rewardMode() {
        return hasRewardToClaim(f_97732_.opening().activeMission(), f_97732_.status(), rewardAccepted);
    }

    /**
     * Top of the tab strip in panel coordinates, below the 19- or 43-pixel header.
     */
    private int tabsY() {
        return layout.compact() ? 24 : 50;
    }

    /**
     * Search row: 25 pixels under the body top in compact layouts, where one 18-pixel category row
     * starts at bodyY + 2. In wide layouts it is 55, where two rows of 22-pixel tiles with a
     * 3-pixel gap take 47 pixels from bodyY + 4.
     */
    private int searchY() {
        return layout.bodyY() + (layout.compact() ? 25 : 55);
    }

    /**
     * Compact header: trader name, money and tier label on one line, with tier arrows pinned to
     * the right edge. The previous arrow is enabled above tier 1 and the next arrow below
     * highestUnlockedTier().
     */
    private void renderCompactHeader(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(
                f_96547_,
                fittedHeading(f_97732_.opening().traderName(), layout.width() - 190),
                8,
                8,
                TEXT,
                false);
        String money = TraderCurrencyFormat.text(f_97732_.money());
        graphics.m_280614_(f_96547_, fittedHeading(money, 95), layout.width() - 178, 8, ACCENT, false);
        graphics.m_280614_(
                f_96547_,
                MissionBriefingPresentation.stufe("T" + f_97732_.selectedTier()),
                layout.width() - MissionBriefingPresentation.kopfStufeX(),
                8,
                tierColor(f_97732_.selectedTier()),
                false);
        compactIconButton(graphics, mouseX, mouseY, layout.width() - 41, 5, DtcPixelIcons.Icon.LEFT,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.previous_tier"), this::previousTier,
                f_97732_.selectedTier() > 1);
        compactIconButton(graphics, mouseX, mouseY, layout.width() - 23, 5, DtcPixelIcons.Icon.RIGHT,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.next_tier"), this::nextTier,
                f_97732_.selectedTier() < f_97732_.opening().highestUnlockedTier());
    }

    /**
     * Compact layouts replace the category grid with one row: symbol and name in the middle,
     * cycling buttons at both ends. A TraderItemSymbols draw that returns false falls back to the
     * pixel icon.
     */
    private void renderCompactCategories(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = layout.centerX();
        int y = layout.bodyY() + 2;
        int width = layout.catalogWidth();
        String key = "gui.b7_settlements.trader.category." + category;
        var categorySymbol = TraderItemSymbols.category(category);
        if (!TraderItemSymbols.draw(graphics, categorySymbol, x + 37, y + 9, 16)) {
            DtcPixelIcons.drawCenteredDetailed(graphics, categorySymbol.fallback(), x + 37, y + 9, 2, TEXT);
        }
        graphics.m_280614_(
                f_96547_,
                fittedHeading(MissionBriefingPresentation.text(key).getString(), width - 98),
                x + 49,
                y + 5,
                TEXT,
                false);
        iconButton(graphics, mouseX, mouseY, x, y, 24, 18, DtcPixelIcons.Icon.LEFT,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.previous_category"),
                () -> cycleCategory(-1), true);
        iconButton(graphics, mouseX, mouseY, x + width - 24, y, 24, 18, DtcPixelIcons.Icon.RIGHT,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.next_category"),
                () -> cycleCategory(1), true);
    }

    /**
     * Steps through CATEGORIES with wraparound: from "all" at index 0, a step of -1 gives
     * floorMod(-1, 8) = 7, "furniture". An unknown category gives index -1, so +1 lands on "all".
     * Paging and selection reset because the filtered indices change.
     */
    private void cycleCategory(int direction) {
        int index = Arrays.asList(CATEGORIES).indexOf(category);
        category = CATEGORIES[Math.floorMod(index + direction, CATEGORIES.length)];
        page = 0;
        selectOffer(-1);
    }

    /**
     * Back button of compact detail views; compactDetails is cleared before m_232761_ so the
     * rebuilt editors get list-view visibility.
     */
    private void renderCompactBack(GuiGraphics graphics, int mouseX, int mouseY) {
        actionButton(graphics, mouseX, mouseY, layout.width() - 72, layout.bodyY() + 6, 57, 17,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.back_to_list"),
                () -> {
                    compactDetails = false;
                    m_232761_();
                },
                true);
    }

    /**
     * Turns an availability result into disabled-reason text, or null when the action is
     * available; a null reason appends nothing to the button's tooltip.
     */
    private Component availabilityReason(TraderActionAvailability.Result result) {
        return switch (result.reason()) {
            case AVAILABLE -> null;
            case SELECT_ITEM -> MissionBriefingPresentation.text("gui.b7_settlements.trader.reason.select_item");
            case INVALID_QUANTITY -> Component.m_237110_(
                    "gui.b7_settlements.trader.reason.quantity", result.amount());
            case UNAVAILABLE -> MissionBriefingPresentation.text("gui.b7_settlements.trader.reason.unavailable");
            case STOCK -> Component.m_237110_("gui.b7_settlements.trader.reason.stock", result.amount());
            case MONEY -> Component.m_237110_("gui.b7_settlements.trader.reason.money",
                    TraderCurrencyFormat.amount(result.amount()));
        };
    }

    /**
     * Collects every keyboard target in absolute coordinates: hotspots, visible and active
     * editors, the offer description when its panel shows, and the reading area. Sorting by y,
     * then x, gives TraderFocusNavigation a reading order, so Tab walks rows top to bottom and
     * each row left to right.
     */
    private List<TraderFocusNavigation.Target> focusTargets() {
        ArrayList<TraderFocusNavigation.Target> targets = new ArrayList<>();
        for (var hotspot : hotspots) {
            targets.add(new TraderFocusNavigation.Target(
                    hotspot.id(), hotspot.x, hotspot.y, hotspot.width, hotspot.height));
        }
        addEditorTarget(targets, search, "search");
        addEditorTarget(targets, purchaseQuantity, "purchase_quantity");
        addEditorTarget(targets, saleQuantity, "sale_quantity");
        // Mirrors the conditions under which the description panel is drawn: no dialog, the Buy
        // tab, a selected offer, and in compact layouts only the detail view.
        if (!abandonConfirmation.visible() && tab == Tab.BUY && selectedOffer >= 0
                && (!layout.compact() || compactDetails)) {
            var content = TraderOfferDetailLayout.of(layout).content();
            targets.add(new TraderFocusNavigation.Target("offer_detail", f_97735_ + content.x(), f_97736_ + content.y(),
                    content.width(), content.height()));
        }
        if (readingArea != null) {
            targets.add(new TraderFocusNavigation.Target("reading_detail", f_97735_ + readingArea.x(),
                    f_97736_ + readingArea.y(), readingArea.width(), readingArea.height()));
        }
        targets.sort(Comparator.comparingInt(TraderFocusNavigation.Target::y)
                .thenComparingInt(TraderFocusNavigation.Target::x));
        return targets;
    }

    /**
     * An editor joins only when both f_93624_ and f_93623_ are set. renderOfferDetail clears
     * f_93623_ on the purchase editor when nothing can be bought, which removes the editor from
     * Tab order.
     */
    private void addEditorTarget(List<TraderFocusNavigation.Target> targets, EditBox editor, String id) {
        if (editor != null && editor.f_93624_ && editor.f_93623_) {
            targets.add(new TraderFocusNavigation.Target(id, editor.m_252754_(), editor.m_252907_(),
                    editor.m_5711_(), editor.m_93694_()));
        }
    }

    /**
     * An editor that holds input focus overrides keyboardFocus, so navigation starts from the
     * field being typed in.
     */
    private String currentFocus() {
        if (search != null && search.m_93696_()) {
            return "search";
        }
        if (purchaseQuantity != null && purchaseQuantity.m_93696_()) {
            return "purchase_quantity";
        }
        if (saleQuantity != null && saleQuantity.m_93696_()) {
            return "sale_quantity";
        }
        return keyboardFocus;
    }

    /**
     * Moves keyboard focus to any target id. Editor ids hand input focus to that editor; every
     * other id clears editor focus through m_7522_(null). Callers reacting to the mouse reset
     * keyboardNavigation afterwards.
     */
    private void focusControl(String id) {
        keyboardNavigation = true;
        offerDetailFocused = id.equals("offer_detail");
        keyboardFocus = id;
        m_7522_(switch (id) {
            case "search" -> search;
            case "purchase_quantity" -> purchaseQuantity;
            case "sale_quantity" -> saleQuantity;
            default -> null;
        });
    }

    /**
     * Looks a hotspot up by its geometry-based id. A control that keeps its rectangle between
     * frames keeps its focus; one that moves loses it. Two hotspots with the same rectangle share
     * an id, and the first one registered wins.
     */
    private Hotspot focusedHotspot() {
        for (var hotspot : hotspots) {
            if (hotspot.id().equals(keyboardFocus)) {
                return hotspot;
            }
        }
        return null;
    }

    /**
     * Draws the focus outline for the current target. The description and reading areas are stored
     * panel-relative and drawn as they are. Hotspots are absolute, so the panel offsets are
     * subtracted before drawing in the label pass.
     */
    private void renderKeyboardFocus(GuiGraphics graphics) {
        if (keyboardFocus.equals("offer_detail") || keyboardFocus.equals("reading_detail")) {
            var target = keyboardFocus.equals("offer_detail")
                    ? TraderOfferDetailLayout.of(layout).content()
                    : readingArea;
            if (target != null) {
                TraderUiTheme.drawFocus(graphics, target.x(), target.y(), target.width(), target.height());
            }
            return;
        }
        var target = focusedHotspot();
        if (target == null) {
            return;
        }
        TraderUiTheme.drawFocus(graphics, target.x - f_97735_, target.y - f_97736_, target.width, target.height);
        if (keyboardNavigation && target.tooltip != null) {
            // Keyboard focus has no cursor; anchor the tooltip at the focused control.
            queueControlTooltip(graphics, target.tooltip,
                    presentationMouseX(target.x + target.width / 2.0D),
                    presentationMouseY(target.y + target.height));
        }
    }

    /**
     * Draws the abandon dialog over the whole panel; without an active mission nothing is drawn
     * and no hotspots are added. Both buttons stay disabled while the abandon request is pending,
     * so no second choice can be made until abandonConfirmation leaves that state.
     */
    private void renderAbandonConfirmation(GuiGraphics graphics, int mouseX, int mouseY) {
        TraderMenuData.ActiveMissionView active = f_97732_.opening().activeMission();
        if (active == null) {
            return;
        }
        int x = 12;
        int y = 12;
        int width = layout.width() - 24;
        int height = layout.height() - 42;
        TraderUiTheme.drawPanel(graphics, x, y, width, height, true);
        MutableComponent mission = MissionBriefingPresentation.text("gui.b7_settlements.trader.mission."
                        + active.type().toLowerCase(Locale.ROOT))
                .m_130946_(" - ")
                .m_7220_(MissionBriefingPresentation.poiName(active.poiName()));
        renderReadingArea(graphics, Component.m_237110_("gui.b7_settlements.trader.abandon_question", mission)
                        .m_6881_()
                        .m_130946_("\n\n")
                        .m_7220_(MissionBriefingPresentation.text(abandonConfirmation.pending()
                                ? "gui.b7_settlements.trader.abandon_pending"
                                : "gui.b7_settlements.trader.abandon_consequence")),
                x + 10, y + 10, width - 24, height - 48);

        // Two equal buttons share the width minus 30 pixels: 10 on each side and 10 between them.
        int buttonWidth = (width - 30) / 2;
        int buttonY = y + height - 30;
        actionButton(graphics, mouseX, mouseY, x + 10, buttonY, buttonWidth, 22,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_keep"),
                () -> {
                    abandonConfirmation.keep();
                    m_232761_();
                },
                !abandonConfirmation.pending());
        if (keyboardFocus.isEmpty() && !hotspots.isEmpty()) {
            // The safe action owns the first keyboard focus; the danger button follows after Tab.
            keyboardFocus = hotspots.get(0).id();
        }
        dangerButton(graphics, mouseX, mouseY, x + width - buttonWidth - 10, buttonY, buttonWidth, 22,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_abandon"),
                this::confirmAbandonMission, !abandonConfirmation.pending());
    }

    /**
     * A reward counts as claimable only in phase REWARD_AVAILABLE with exactly five item choices.
     * It stops counting once the menu reports MISSION_REWARDED or this screen has accepted it. The
     * five matches the pair encoding in claim, which packs two indices as first * 5 + second.
     */
    static boolean hasRewardToClaim(
            TraderMenuData.ActiveMissionView active,
            TraderMenu.Status status,
            boolean alreadyAccepted) {
        return active != null
                && active.phase().equals("REWARD_AVAILABLE")
                && active.itemChoices().size() == 5
                && status != TraderMenu.Status.MISSION_REWARDED
                && !alreadyAccepted;
    }

    /**
     * Wide header: name and specialization on the left, a plate with balance and clock, and a
     * plate with the restock countdown and tier. Every string is cut by fitPixels to its column
     * width.
     */
    private void renderHeader(GuiGraphics graphics, int mouseX, int mouseY) {
        if (layout.compact()) {
            renderCompactHeader(graphics, mouseX, mouseY);
            return;
        }
        int headerTextWidth = 196;
        String traderName = fitPixels(f_97732_.opening().traderName(), headerTextWidth);
        graphics.m_280614_(f_96547_, TraderFrontendAssets.heading(Component.m_237113_(traderName)), 8, 7, TEXT, false);
        String specialization = MissionBriefingPresentation.text(
                "gui.b7_settlements.trader.specialization." + f_97732_.opening().specialization())
                .getString();
        graphics.m_280614_(f_96547_, TraderFrontendAssets.body(Component.m_237113_(fitPixels(specialization, headerTextWidth))), 8, 21, MUTED, false);

        // Fixed x positions: the text column ends at 8 + 196 = 204, the balance plate spans 216 to
        // 408, and the progress plate starts at 418 and stretches to 8 pixels before the right
        // edge.
        int balanceX = 216;
        int balanceWidth = 192;
        TraderUiTheme.drawMetricPlate(graphics, balanceX, 5, balanceWidth, 34, true);
        if (!TraderItemSymbols.draw(graphics, TraderItemSymbols.Symbol.MONEY, balanceX + 16, 21, 16)) {
            DtcPixelIcons.drawDetailed(graphics, DtcPixelIcons.Icon.MONEY, balanceX + 8, 13, 2, ACCENT);
        }
        MutableComponent balance = Component.m_237110_(
                "gui.b7_settlements.trader.balance",
                TraderCurrencyFormat.amount(f_97732_.money()));
        graphics.m_280614_(f_96547_, TraderFrontendAssets.heading(Component.m_237113_(fitPixels(balance.getString(), balanceWidth - 38))), balanceX + 30, 9, TEXT, false);
        MutableComponent time = Component.m_237113_(
                Component.m_237110_("gui.b7_settlements.trader.day_short", f_97732_.worldDay()).getString()
                        + "  " + clock(f_97732_.dayTime()));
        graphics.m_280614_(f_96547_, TraderFrontendAssets.body(time), balanceX + 30, 23, MUTED, false);

        int progressX = 418;
        int progressWidth = layout.width() - progressX - 8;
        TraderUiTheme.drawMetricPlate(graphics, progressX, 5, progressWidth, 34, false);
        // Restock happens on the first day of the next stock period.
        int displayedRestockDay = (int) ((f_97732_.opening().stockEpoch() + 1L)
                * TraderStockCadence.daysPerPeriod() + 1L);
        // With stockEpoch 2 and 7 days per period, the restock day computed above is (2 + 1) * 7 +
        // 1 = 22, and countdown measures from now to the start of that day.
        headerMetric(graphics, TraderItemSymbols.Symbol.RESTOCK, Component.m_237110_(
                "gui.b7_settlements.trader.restock_compact",
                countdown(displayedRestockDay, f_97732_.worldDay(), f_97732_.dayTime())), progressX + 8, 9,
                progressWidth - 16, ACCENT);
        int tierColor = tierColor(f_97732_.selectedTier());
        headerMetric(graphics, TraderItemSymbols.Symbol.TIER, Component.m_237110_(
                "gui.b7_settlements.trader.tier_compact", f_97732_.selectedTier()), progressX + 8, 23,
                progressWidth - 52, tierColor);
        // Tier arrows appear only once more than one tier is unlocked; below that there is nothing
        // to switch to.
        if (f_97732_.opening().highestUnlockedTier() > 1) {
            int downX = progressX + progressWidth - 34;
            int upX = progressX + progressWidth - 17;
            compactIconButton(graphics, mouseX, mouseY, downX, 20, DtcPixelIcons.Icon.LEFT,
                    MissionBriefingPresentation.text("gui.b7_settlements.trader.previous_tier"),
                    this::previousTier, f_97732_.selectedTier() > 1);
            compactIconButton(graphics, mouseX, mouseY, upX, 20, DtcPixelIcons.Icon.RIGHT,
                    MissionBriefingPresentation.text("gui.b7_settlements.trader.next_tier"),
                    this::nextTier, f_97732_.selectedTier() < f_97732_.opening().highestUnlockedTier());
        }
    }

    /**
     * Pixel-icon variant of a header metric; both overloads place the text 11 pixels right of the
     * icon.
     */
    private void headerMetric(GuiGraphics graphics, DtcPixelIcons.Icon icon, Component text, int x, int y, int width, int color) {
        DtcPixelIcons.draw(graphics, icon, x, y, 1, color);
        headerMetricText(graphics, text, x, y, width, color);
    }

    /**
     * Symbol variant, drawn at small size through TraderItemSymbols.drawSmall.
     */
    private void headerMetric(GuiGraphics graphics, TraderItemSymbols.Symbol icon, Component text, int x, int y, int width, int color) {
        TraderItemSymbols.drawSmall(graphics, icon, x, y, color);
        headerMetricText(graphics, text, x, y, width, color);
    }

    /**
     * Cuts the text to the width less the icon column, but never to less than 8 pixels.
     */
    private void headerMetricText(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        graphics.m_280614_(
                f_96547_,
                TraderFrontendAssets.body(Component.m_237113_(fitPixels(text.getString(), Math.max(8, width - 11)))),
                x + 11,
                y,
                color,
                false);
    }

    /**
     * Splits the strip into a trade pair (Buy, Sell) taking 56 percent and a progression pair
     * taking the rest, separated by NAV_GROUP_GAP and a thin divider. With a width of 680,
     * available is 664, the trade pair gets 371 and the progression pair 293. The tabs come out
     * 185, 186, 146 and 147 wide and end at 676, 4 pixels from the right edge. Each tab is drawn
     * one pixel narrower than its slot to leave a seam.
     */
    private void renderTabs(GuiGraphics graphics, int mouseX, int mouseY) {
        int y = tabsY();
        int available = layout.width() - 8 - NAV_GROUP_GAP;
        int tradeWidth = available * 56 / 100;
        int progressWidth = available - tradeWidth;
        int x = 4;
        for (int index = 0; index < Tab.values().length; index++) {
            // This local tab shadows the field; this.tab below is the selected one, and the click
            // lambda captures the local.
            Tab tab = Tab.values()[index];
            int width = index < 2 ? tradeWidth : progressWidth;
            int halfWidth = width / 2;
            // Odd-indexed tabs take the remainder, so an odd pair width loses no pixel.
            int nominalWidth = index % 2 == 0 ? halfWidth : width - halfWidth;
            int drawnWidth = nominalWidth - 1;
            boolean hovered = hover(x, y, drawnWidth, 22, mouseX, mouseY);
            TraderControlSkin.draw(graphics, x, y, drawnWidth, 22,
                    index < 2 ? TraderControlSkin.Role.TRADE_TAB : TraderControlSkin.Role.PROGRESSION_TAB,
                    hovered, this.tab == tab, true);
            String tabName = MissionBriefingPresentation.text(tab.key).getString();
            // Fit icon, gap and label first, then center the group within the tab.
            int iconSize = 16;
            int gap = 5;
            Component label = fittedHeading(tabName, drawnWidth - iconSize - gap - 14);
            // Centres icon, gap and label as a group, but keeps at least 7 pixels from the tab's
            // left edge when the label fills the tab.
            int groupX = x + Math.max(7, (drawnWidth
                    - (iconSize + gap + f_96547_.m_92852_(label))) / 2);
            drawAnimatedIcon(graphics, "main:" + tab.name(), tab.icon, tab.symbol, groupX + 8, y + 11, 2,
                    18, 18, hovered, this.tab == tab || hovered ? ACCENT : TEXT);
            graphics.m_280614_(f_96547_, label, groupX + iconSize + gap, y + 7,
                    this.tab == tab || hovered ? TEXT : MUTED, false);
            control(x, y, drawnWidth, 22, () -> selectTab(tab),
                    MissionBriefingPresentation.text(tab.key), true);
            x += nominalWidth;
            // After the second tab, the divider is drawn at x + 1 and the gap opens before the
            // progression pair.
            if (index == 1) {
                graphics.m_280509_(x + FILTER_GROUP_GAP / 2, y + 4,
                        x + FILTER_GROUP_GAP / 2 + 2, y + 18, DIM);
                x += NAV_GROUP_GAP;
            }
        }
    }

    /**
     * A selection that the current filter hides, or that was made at another tier, is dropped
     * before anything reads it. Compact detail mode draws only the detail view. Otherwise the
     * catalogue shows filters, the search frame, one page of offer rows and the pager, and wide
     * layouts add the detail card beside it.
     */
    private void renderBuy(GuiGraphics graphics, int mouseX, int mouseY) {
        List<Integer> indices = filteredOffers();
        if (!indices.contains(selectedOffer) || selectedOfferTier != f_97732_.selectedTier()) {
            selectOffer(-1);
        }
        if (layout.compact() && compactDetails) {
            renderOfferDetail(graphics, mouseX, mouseY);
            return;
        }
        int x = layout.centerX();
        int y = layout.bodyY();
        int width = layout.catalogWidth();
        if (layout.compact()) {
            renderCompactCategories(graphics, mouseX, mouseY);
        } else {
            renderCategories(graphics, mouseX, mouseY, x, y + 4, width);
        }
        renderSearchField(graphics, x, searchY(), width);

        // The grid rectangle is stored for wheel paging in m_6050_.
        gridX = x;
        gridY = y + (layout.compact() ? 46 : 76);
        gridWidth = width;
        gridHeight = layout.bodyHeight() - (layout.compact() ? 66 : 100);
        int rowHeight = 25;
        // Rows are 25 pixels apart, so a 200-pixel grid shows 8 rows and 17 matching offers give
        // ceil(17 / 8) = 3 pages. Clamping page after the count changes keeps a shrinking filter
        // from leaving page past the end.
        int perPage = Math.max(1, gridHeight / rowHeight);
        currentPages = Math.max(1, (indices.size() + perPage - 1) / perPage);
        page = Math.min(page, currentPages - 1);
        int start = page * perPage;
        for (int i = 0; i < perPage && start + i < indices.size(); i++) {
            renderOfferRow(graphics, mouseX, mouseY, indices.get(start + i), gridX, gridY + i * rowHeight, gridWidth, rowHeight - 2);
        }
        if (indices.isEmpty()) {
            B7AltK.textWithWordWrap(graphics, f_96547_,
                    MissionBriefingPresentation.text("gui.b7_settlements.trader.no_matching_offers"), gridX + 8, gridY + 10,
                    gridWidth - 16, MUTED);
        }
        renderPager(graphics, mouseX, mouseY, x, y + layout.bodyHeight() - 19, width);
        if (!layout.compact()) {
            renderOfferDetail(graphics, mouseX, mouseY);
        }
    }

    /**
     * Lays the eight categories out in FILTER_COLUMNS columns and spreads the leftover pixels over
     * the leftmost columns. For a width of 300, content is 291, base 72 and extra 3. The first
     * three columns are then 73 wide and the last 72, and column 1 starts at x + 72 + 1 + 3 = x +
     * 76, right after column 0 and its gap.
     */
    private void renderCategories(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int width) {
        int height = 22;
        int content = width - FILTER_GROUP_GAP * (FILTER_COLUMNS - 1);
        int base = content / FILTER_COLUMNS;
        int extra = content % FILTER_COLUMNS;
        for (int index = 0; index < CATEGORIES.length; index++) {
            String cat = CATEGORIES[index];
            int column = index % FILTER_COLUMNS;
            int row = index / FILTER_COLUMNS;
            int tileWidth = base + (column < extra ? 1 : 0);
            int tileX = x + column * base + Math.min(column, extra) + column * FILTER_GROUP_GAP;
            int tileY = y + row * (height + FILTER_GROUP_GAP);
            boolean hovered = hover(tileX, tileY, tileWidth, height, mouseX, mouseY);
            TraderControlSkin.draw(graphics, tileX, tileY, tileWidth, height,
                    TraderControlSkin.Role.FILTER, hovered, category.equals(cat), true);
            String categoryName = MissionBriefingPresentation.text("gui.b7_settlements.trader.category." + cat).getString();
            int iconSize = 16;
            int gap = 5;
            Component label = fittedHeading(categoryName, tileWidth - iconSize - gap - 12);
            int renderedWidth = iconSize + gap + f_96547_.m_92852_(label);
            int groupX = tileX + Math.max(6, (tileWidth - renderedWidth) / 2);
            drawAnimatedIcon(graphics, "category:" + cat, categoryIcon(cat), TraderItemSymbols.category(cat),
                    groupX + iconSize / 2, tileY + height / 2, 2, 18, 18, hovered,
                    category.equals(cat) || hovered ? ACCENT : TEXT);
            graphics.m_280614_(f_96547_, label, groupX + iconSize + gap, tileY + 7,
                    category.equals(cat) || hovered ? TEXT : MUTED, false);
            // Choosing a category resets paging and selection, as in cycleCategory.
            control(tileX, tileY, tileWidth, height, () -> {
                category = cat;
                page = 0;
                selectOffer(-1);
            }, MissionBriefingPresentation.text("gui.b7_settlements.trader.category." + cat), true);
        }
    }

    /**
     * Draws only the frame and the magnifier; renderEditors draws the editor itself later. The
     * icon turns ACCENT while the editor has focus.
     */
    private void renderSearchField(GuiGraphics graphics, int x, int y, int width) {
        TraderUiTheme.drawSlot(graphics, x, y, width, 18, search != null && search.m_93696_(), false, true);
        DtcPixelIcons.draw(graphics, DtcPixelIcons.Icon.SEARCH, x + 7, y + 5, 1,
                search != null && search.m_93696_() ? ACCENT : MUTED);
    }

    /**
     * Draws one catalogue row: item, name, category, unit price, and stock as available / cycle
     * quantity. The left stripe is SUCCESS when at least one unit can be bought, ERROR when stock
     * is gone, and DIM when only money or price blocks the purchase.
     */
    private void renderOfferRow(GuiGraphics graphics, int mouseX, int mouseY, int offerIndex, int x, int y, int width, int height) {
        TraderMenuData.OfferView offer = f_97732_.selectedOffers().get(offerIndex);
        ItemStack stack = stack(offer.itemId());
        TraderUiTheme.drawSlot(graphics, x, y, width, height, hover(x, y, width, height, mouseX, mouseY), selectedOffer == offerIndex, true);
        boolean affordable = f_97732_.availableToBuy(offerIndex) > 0
                && f_97732_.quoteBuy(offer, 1) > 0
                && f_97732_.money() >= f_97732_.quoteBuy(offer, 1);
        graphics.m_280509_(x + 1, y + 2, x + 4, y + height - 2,
                affordable ? SUCCESS : f_97732_.availableToBuy(offerIndex) <= 0 ? ERROR : DIM);
        if (!stack.m_41619_()) {
            graphics.m_280203_(stack, x + 7, y + 4);
        }
        String displayName = playerFacingName(stack).getString();
        graphics.m_280614_(f_96547_, TraderFrontendAssets.body(Component.m_237113_(fitPixels(displayName, width - 137))),
                x + 29, y + 4, TEXT, false);
        String categoryName = MissionBriefingPresentation.text(
                "gui.b7_settlements.trader.category." + offer.category()).getString();
        graphics.m_280614_(f_96547_, TraderFrontendAssets.body(Component.m_237113_(fitPixels(categoryName, width - 137))), x + 29,
                y + 14, MUTED, false);
        // A negative pricingRank shows a dash instead of a price.
        String unitPrice = f_97732_.pricingRank() < 0
                ? "—"
                : TraderCurrencyFormat.text(f_97732_.quoteBuy(offer, 1));
        graphics.m_280614_(f_96547_, Component.m_237113_(unitPrice),
                x + width - f_96547_.m_92895_(unitPrice) - 8, y + 4, affordable ? ACCENT : DIM, false);
        String stock = f_97732_.availableToBuy(offerIndex) + "/" + offer.cycleQuantity();
        graphics.m_280614_(f_96547_, Component.m_237113_(stock),
                x + width - f_96547_.m_92895_(stock) - 8, y + 14,
                f_97732_.availableToBuy(offerIndex) > 0 ? MUTED : ERROR, false);
        // The tier is captured at draw time. A click that arrives after the menu switched tiers
        // does nothing, because the index would point into the other tier's offer list.
        int capturedTier = f_97732_.selectedTier();
        hot(x, y, width, height, () -> {
            if (f_97732_.selectedTier() == capturedTier) {
                selectOffer(offerIndex);
            }
        }, Component.m_237110_("gui.b7_settlements.trader.offer_tooltip", playerFacingName(stack)), true);
    }

    /**
     * Draws the detail card for selectedOffer: the description, the quantity editor with minus,
     * plus and max, the total and the buy button. The editor's visibility and active flag are set
     * here every frame, so they follow selection and stock without a rebuild. With nothing
     * selected, or an index past the list, only a hint is drawn.
     */
    private void renderOfferDetail(GuiGraphics graphics, int mouseX, int mouseY) {
        var panel = TraderOfferDetailLayout.of(layout);
        var card = panel.card();
        int x = card.x();
        int y = card.y();
        int width = card.width();
        TraderUiTheme.drawPanel(graphics, x, y, width, card.height(), true);
        graphics.m_280614_(f_96547_,
                TraderFrontendAssets.heading(MissionBriefingPresentation.text("gui.b7_settlements.trader.details")),
                x + 29, y + 9, ACCENT, false);
        if (layout.compact()) {
            renderCompactBack(graphics, mouseX, mouseY);
        }
        if (purchaseQuantity != null) {
            purchaseQuantity.f_93624_ = selectedOffer >= 0 && (!layout.compact() || compactDetails);
        }
        if (selectedOffer < 0 || selectedOffer >= f_97732_.selectedOffers().size()) {
            B7AltK.textWithWordWrap(graphics, f_96547_,
                    TraderFrontendAssets.body(MissionBriefingPresentation.text("gui.b7_settlements.trader.select_offer")),
                    x + 7, y + 27, width - 14, MUTED);
            return;
        }
        TraderMenuData.OfferView offer = f_97732_.selectedOffers().get(selectedOffer);
        ItemStack stack = stack(offer.itemId());
        if (!stack.m_41619_()) {
            graphics.m_280203_(stack, x + 7, y + 5);
        }
        renderSelectedOfferDescription(graphics, stack, offer, panel.content());
        TraderUiTheme.drawDivider(graphics, x + 7, panel.footerY() - 2, width - 14);
        // maxQuantity is what TraderPurchaseMath.maximum allows from stock, money, the 64 limit
        // and the discount. Zero disables every quantity control and deactivates the editor.
        int maxQuantity = purchaseMaximum(offer);
        int quantity = TraderPurchaseMath.quantity(purchaseQuantityText);
        boolean affordable = canBuy(offer, quantity);
        if (!layout.compact()) {
            graphics.m_280614_(f_96547_,
                    TraderFrontendAssets.body(MissionBriefingPresentation.text("gui.b7_settlements.trader.quantity")),
                    x + 7, panel.footerY() + 2, MUTED, false);
        }
        if (purchaseQuantity != null) {
            purchaseQuantity.f_93623_ = maxQuantity > 0;
            purchaseQuantity.m_94202_(affordable ? TEXT : ERROR);
        }
        var quantityRect = panel.quantity();
        TraderUiTheme.drawSlot(graphics, quantityRect.x(), quantityRect.y(), quantityRect.width(),
                quantityRect.height(), purchaseQuantity != null && purchaseQuantity.m_93696_(),
                false, true);
        quantityControl(graphics, mouseX, mouseY, panel.minus(), Component.m_237113_("−"),
                () -> changePurchaseQuantity(-1), maxQuantity > 0 && quantity > 1);
        quantityControl(graphics, mouseX, mouseY, panel.plus(), Component.m_237113_("+"),
                () -> changePurchaseQuantity(1), maxQuantity > 0 && quantity < maxQuantity);
        quantityControl(graphics, mouseX, mouseY, panel.maximum(),
                MissionBriefingPresentation.text("gui.b7_settlements.trader.quantity_max"),
                this::setMaximumPurchaseQuantity, maxQuantity > 0);
        // The total is a long; a quantity whose total exceeds Integer.MAX_VALUE shows the
        // invalid-quantity text instead of a wrapped amount.
        long total = TraderPurchaseMath.total(
                offer.unitBuyPrice(), quantity, f_97732_.buyDiscountBasisPoints());
        var totalText = total <= Integer.MAX_VALUE
                ? Component.m_237110_("gui.b7_settlements.trader.total_price",
                        TraderCurrencyFormat.amount((int) total))
                : MissionBriefingPresentation.text("gui.b7_settlements.trader.status.invalid_quantity");
        graphics.m_280614_(f_96547_,
                fittedHeading(totalText.getString(), layout.compact() ? width / 2 - 14 : width - 14),
                x + 7, panel.totalY(), affordable ? ACCENT : ERROR, false);
        var buy = panel.buy();
        // The button captures the offer index but reads purchaseQuantityText when clicked, and
        // buy() checks again that the captured index is still the selection.
        int capturedOffer = selectedOffer;
        primaryActionButton(graphics, mouseX, mouseY, buy.x(), buy.y(), buy.width(), buy.height(),
                Component.m_237110_("gui.b7_settlements.trader.buy_selected", quantity),
                () -> buy(capturedOffer, TraderPurchaseMath.quantity(purchaseQuantityText)),
                affordable,
                availabilityReason(TraderActionAvailability.buy(
                        true,
                        offer.unitBuyPrice(),
                        f_97732_.availableToBuy(selectedOffer),
                        f_97732_.money(),
                        64,
                        quantity,
                        f_97732_.buyDiscountBasisPoints())));
    }

    /**
     * Builds the description from the item's own tooltip lines followed by the offer properties,
     * and turns them into tooltip components through ForgeHooksClient. It measures their total
     * height, clamps the scroll, then draws only the components that intersect the clipped content
     * rectangle. When content overflows, a scrollbar track and thumb appear to the right.
     */
    private void renderSelectedOfferDescription(
            GuiGraphics graphics, ItemStack stack, TraderMenuData.OfferView offer, TraderOfferDetailLayout.Rect content) {
        // The item's own tooltip comes first, followed by the trader's offer properties.
        var lines = new ArrayList<Component>(stack.m_41651_(f_96541_.f_91074_, TooltipFlag.f_256752_));
        lines.add(Component.m_237119_());
        lines.add(detailProperty("unit_price", Component.m_237113_(f_97732_.pricingRank() < 0
                ? "—" : TraderCurrencyFormat.text(f_97732_.quoteBuy(offer, 1)))));
        lines.add(detailProperty("available_now", Component.m_237113_(
                Integer.toString(f_97732_.availableToBuy(selectedOffer)))));
        lines.add(detailProperty("category_label", MissionBriefingPresentation.text(
                "gui.b7_settlements.trader.category." + offer.category())));
        lines.add(detailProperty("minimum_tier", Component.m_237110_(
                "gui.b7_settlements.trader.level_value", offer.minimumTier())));
        lines.add(detailProperty("rarity", Component.m_237113_(localizedRarity(offer.rarity()))));
        if (!offer.stats().isBlank()) {
            lines.add(TraderFrontendAssets.body(Component.m_237113_(localizedStats(offer.stats()))));
        }

        // Render through the same tooltip components the vanilla tooltip would use.
        var font = ForgeHooksClient.getTooltipFont(stack, f_96547_);
        Iterable<ClientTooltipComponent> components = ForgeHooksClient.gatherTooltipComponents(
                stack, lines, stack.m_150921_(), 0, content.width() + 16, content.height(), font);
        // The four input overrides wrap raw values into event records and delegate to private
        // handlers, which do the scaled-coordinate conversion.
        int contentHeight = 0;
        for (var component : components) {
            contentHeight += detailComponentHeight(component, font, content.width());
        }
        offerDetailContentHeight = contentHeight;
        offerDetailScroll = TraderOfferDetailLayout.scroll(
                offerDetailScroll, 0, contentHeight, content.height());

        // The clip set here is released in finally, even when a component throws.
        graphics.m_280588_(content.x(), content.y(), content.right(), content.bottom());
        try {
            int componentY = content.y() - offerDetailScroll;
            for (var component : components) {
                float scale = 1.0F;
                int componentHeight = detailComponentHeight(component, font, content.width());
                // Components outside the clipped area are skipped.
                if (componentY + componentHeight < content.y() || componentY >= content.bottom()) {
                    componentY += componentHeight;
                    continue;
                }
                B7AltK.pushMatrix(graphics.m_280168_());
                B7AltK.translate(graphics.m_280168_(), content.x(), componentY);
                B7AltK.scale(graphics.m_280168_(), scale, scale);
                try {
                    B7AltK.extractText(component, graphics, font, 0, 0);
                    B7AltK.extractImage(component, font, 0, 0,
                            Math.max(content.width(), component.m_142069_(font)),
                            component.m_142103_(), graphics);
                }
                finally {
                    B7AltK.popMatrix(graphics.m_280168_());
                }
                componentY += componentHeight;
            }
        }
        finally {
            graphics.m_280618_();
        }
        int maxScroll = TraderOfferDetailLayout.maxScroll(contentHeight, content.height());
        if (maxScroll > 0) {
            int thumb = detailThumbHeight(content);
            // The long product avoids int overflow. With a 100-pixel view, a 40-pixel thumb,
            // maxScroll 150 and scroll 75, thumbY is y + 75 * 60 / 150 = y + 30.
            int thumbY = content.y() + (int) ((long) offerDetailScroll * (content.height() - thumb) / maxScroll);
            graphics.m_280509_(content.right() + 4, content.y(), content.right() + 7, content.bottom(), DIM);
            graphics.m_280509_(content.right() + 4, thumbY, content.right() + 7, thumbY + thumb, ACCENT);
        }
    }

    /**
     * Each component takes its own height plus 2 pixels of spacing, at least 3 in all. The same
     * function serves both the measuring pass and the drawing pass, so the two agree.
     */
    private static int detailComponentHeight(ClientTooltipComponent component, Font font, int width) {
        int base = Math.max(1, (int) Math.ceil(component.m_142103_() * 1.0F)) + 2;
        return base;
    }

    /**
     * Formats one "label: value" line in body style, with the label looked up under
     * gui.b7_settlements.trader.
     */
    private Component detailProperty(String key, Component value) {
        return TraderFrontendAssets.body(MissionBriefingPresentation.text(
                        "gui.b7_settlements.trader." + key)
                .m_130946_(": ")
                .m_7220_(value));
    }

    /**
     * Draws one quantity button and, when it is disabled, builds a specific reason. On Buy, the
     * reason is either why not even one unit can be bought or the allowed range up to the maximum.
     * On Sell, it is the bound set by the slot's count, capped at 64. In every other case there is
     * no reason.
     */
    private void quantityControl(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            TraderOfferDetailLayout.Rect rect,
            Component label,
            Runnable action,
            boolean enabled) {
        Component reason = null;
        if (!enabled && tab == Tab.BUY && selectedOffer >= 0 && selectedOffer < f_97732_.selectedOffers().size()) {
            var offer = f_97732_.selectedOffers().get(selectedOffer);
            int maximum = purchaseMaximum(offer);
            reason = maximum == 0
                    ? availabilityReason(TraderActionAvailability.buy(
                            true, offer.unitBuyPrice(), f_97732_.availableToBuy(selectedOffer),
                            f_97732_.money(), 64, 1,
                            f_97732_.buyDiscountBasisPoints()))
                    : Component.m_237110_("gui.b7_settlements.trader.reason.quantity_bounds", maximum);
        } else if (!enabled && tab == Tab.SELL && selectedSellSlot >= 0) {
            int package_ = Math.min(64,
                    menuPlayerInventory().f_35974_.get(selectedSellSlot).m_41613_());
            reason = Component.m_237110_("gui.b7_settlements.trader.reason.quantity_bounds", package_);
        }
        textButton(graphics, mouseX, mouseY, rect.x(), rect.y(), rect.width(), rect.height(), label, action, enabled,
                TraderControlSkin.Role.ACTION, reason);
    }

    /**
     * Stock is read for selectedOffer, not for the offer passed in, so callers must pass the
     * selected offer; every caller here does.
     */
    private int purchaseMaximum(TraderMenuData.OfferView offer) {
        return TraderPurchaseMath.maximum(
                offer.unitBuyPrice(), f_97732_.availableToBuy(selectedOffer), f_97732_.money(),
                64, f_97732_.buyDiscountBasisPoints());
    }

    /**
     * Same rule as purchaseMaximum: stock comes from selectedOffer, which is why buy() checks
     * offerIndex == selectedOffer before calling this.
     */
    private boolean canBuy(TraderMenuData.OfferView offer, int quantity) {
        return TraderPurchaseMath.canBuy(
                offer.unitBuyPrice(), f_97732_.availableToBuy(selectedOffer), f_97732_.money(),
                64, quantity, f_97732_.buyDiscountBasisPoints());
    }

    /**
     * Keeps the mirror and the editor in step; values below 1 become 1.
     */
    private void setPurchaseQuantity(int quantity) {
        purchaseQuantityText = Integer.toString(Math.max(1, quantity));
        if (purchaseQuantity != null) {
            purchaseQuantity.m_94144_(purchaseQuantityText);
        }
    }

    /**
     * Adds delta and clamps to 1..maximum: at "5" with a maximum of 7, +1 gives 6, and at 7 it
     * stays 7. With a maximum of 0 nothing changes.
     */
    private void changePurchaseQuantity(int delta) {
        if (selectedOffer < 0 || selectedOffer >= f_97732_.selectedOffers().size()) {
            return;
        }
        int maximum = purchaseMaximum(f_97732_.selectedOffers().get(selectedOffer));
        if (maximum > 0) {
            setPurchaseQuantity(Math.max(1, Math.min(
                    maximum, TraderPurchaseMath.quantity(purchaseQuantityText) + delta)));
        }
    }

    /**
     * Also refuses when the selection belongs to another tier, because the maximum would then be
     * computed against the wrong offer list.
     */
    private void setMaximumPurchaseQuantity() {
        if (selectedOffer < 0 || selectedOffer >= f_97732_.selectedOffers().size()
                || selectedOfferTier != f_97732_.selectedTier()) {
            return;
        }
        int maximum = purchaseMaximum(f_97732_.selectedOffers().get(selectedOffer));
        if (maximum > 0) {
            setPurchaseQuantity(maximum);
        }
    }

    /**
     * Central place for changing the Buy selection. It resets the quantity to 1, the scroll and
     * any drag, and records the tier. Choosing the offer that is already selected changes nothing,
     * except that compact layouts open the detail view. In compact layouts a real selection opens
     * the detail view through m_232761_; clearing the selection returns to the list and shows the
     * search box again.
     */
    private void selectOffer(int offerIndex) {
        if (selectedOffer == offerIndex
                && (offerIndex < 0 || selectedOfferTier == f_97732_.selectedTier())) {
            if (layout.compact() && offerIndex >= 0 && !compactDetails) {
                compactDetails = true;
                m_232761_();
            }
            return;
        }
        selectedOffer = offerIndex;
        selectedOfferTier = offerIndex < 0 ? -1 : f_97732_.selectedTier();
        offerDetailScroll = 0;
        offerDetailContentHeight = 0;
        draggingDetailScroll = false;
        setPurchaseQuantity(1);
        if (layout.compact() && offerIndex < 0) {
            compactDetails = false;
            if (search != null) {
                search.f_93624_ = true;
            }
        }
        if (layout.compact() && offerIndex >= 0) {
            compactDetails = true;
            m_232761_();
            return;
        }
        // Compact browse mode has no detail panel, so the quantity editor stays hidden there.
        if (purchaseQuantity != null) {
            purchaseQuantity.f_93624_ = offerIndex >= 0 && !layout.compact();
        }
    }

    /**
     * Thumb length is proportional to view over content and held between 12 pixels and the view
     * height: a 100-pixel view over 250 pixels of content gives 100 * 100 / 250 = 40. The
     * Math.max(1, …) keeps a zero content height, as after selectOffer, from dividing by zero.
     */
    private int detailThumbHeight(TraderOfferDetailLayout.Rect content) {
        return Math.max(12, Math.min(content.height(),
                content.height() * content.height() / Math.max(1, offerDetailContentHeight)));
    }

    /**
     * Maps an absolute logical mouse y so that the thumb's centre follows the cursor. With content
     * at y 40 (panel top 0), a 40-pixel thumb and a 100-pixel view, the thumb can travel 60
     * pixels. mouseY 100 then gives (100 - 40 - 20) / 60 = 2/3 of maxScroll. Positions above or
     * below the track clamp to 0 and maxScroll.
     */
    private void dragDetailScroll(double mouseY) {
        var content = TraderOfferDetailLayout.of(layout).content();
        int thumb = detailThumbHeight(content);
        int maxScroll = TraderOfferDetailLayout.maxScroll(offerDetailContentHeight, content.height());
        double movable = Math.max(1, content.height() - thumb);
        double relative = (mouseY - f_97736_ - content.y() - thumb / 2.0D) / movable;
        offerDetailScroll = (int) Math.round(Math.max(0.0D, Math.min(1.0D, relative)) * maxScroll);
    }

    /**
     * Draws the sellable inventory as a grid of 38-pixel cells showing price and package size,
     * plus the quote card. At least 4 columns are used even when the width fits fewer; a 300 by
     * 200 grid holds 7 columns and 5 rows, 35 cells per page. Each cell's hotspot carries a copy
     * of its stack, so selectSellSlot can reject a click whose slot changed after drawing.
     */
    private void renderSell(GuiGraphics graphics, int mouseX, int mouseY) {
        if (layout.compact() && compactDetails) {
            renderSellDetail(graphics, mouseX, mouseY);
            return;
        }
        int x = 6;
        int y = layout.bodyY() + 6;
        int detailWidth = layout.detailWidth();
        int availableGridWidth = layout.compact() ? layout.catalogWidth() : layout.width() - detailWidth - 16;
        graphics.m_280614_(f_96547_,
                TraderFrontendAssets.heading(MissionBriefingPresentation.text("gui.b7_settlements.trader.sell_inventory")),
                x, y, ACCENT, false);
        List<Integer> slots = sellableSlots();
        gridX = x;
        gridY = y + 18;
        gridWidth = availableGridWidth;
        gridHeight = layout.bodyHeight() - 43;
        int cell = 38;
        int columns = Math.max(4, gridWidth / cell);
        int perPage = columns * Math.max(1, gridHeight / cell);
        currentPages = Math.max(1, (slots.size() + perPage - 1) / perPage);
        page = Math.min(page, currentPages - 1);
        int start = page * perPage;
        for (int i = 0; i < perPage && start + i < slots.size(); i++) {
            int slot = slots.get(start + i);
            int cellX = gridX + (i % columns) * cell;
            int cellY = gridY + (i / columns) * cell;
            var stack = menuPlayerInventory().f_35974_.get(slot);
            var controlHovered = hover(cellX, cellY, cell - 3, cell - 3, mouseX, mouseY);
            TraderUiTheme.drawSlot(graphics, cellX, cellY, cell - 3, cell - 3,
                    controlHovered, selectedSellSlot == slot, true);
            graphics.m_280203_(stack, cellX + 9, cellY + 4);
            graphics.m_280370_(f_96547_, stack, cellX + 9, cellY + 4);
            String valueLine = TraderCurrencyFormat.text(f_97732_.quoteSale(stack)) + " / " + f_97732_.salePackageSize(stack);
            valueLine = fitPixels(valueLine, cell - 7);
            graphics.m_280614_(f_96547_, Component.m_237113_(valueLine),
                    cellX + (cell - 3 - f_96547_.m_92895_(valueLine)) / 2, cellY + 25, ACCENT, false);
            if (controlHovered) {
                // Full item tooltip, placed in screen pixels.
                renderItemTooltip(graphics, stack, mouseX, mouseY);
            }
            ItemStack captured = stack.m_41777_();
            hot(cellX, cellY, cell - 3, cell - 3, () -> selectSellSlot(slot, captured),
                    Component.m_237110_("gui.b7_settlements.trader.sell_item_tooltip", stack.m_41786_()), true);
        }
        renderPager(graphics, mouseX, mouseY, x, layout.bodyY() + layout.bodyHeight() - 18, availableGridWidth);
        // When nothing can be sold, the message tells an empty inventory apart from items that no
        // buyer takes.
        if (slots.isEmpty()) {
            boolean emptyInventory = menuPlayerInventory().f_35974_.stream().allMatch(ItemStack::m_41619_);
            B7AltK.textWithWordWrap(
                    graphics,
                    f_96547_,
                    MissionBriefingPresentation.text(emptyInventory
                            ? "gui.b7_settlements.trader.sell_empty_inventory"
                            : "gui.b7_settlements.trader.sell_no_buyers"),
                    gridX + 8,
                    gridY + 8,
                    gridWidth - 16,
                    MUTED);
        }
        if (!layout.compact()) {
            renderSellDetail(graphics, mouseX, mouseY);
        }
    }

    /**
     * Draws the quote card for selectedSellSlot. The requested amount is the typed quantity passed
     * through completeSaleQuantity, and TraderActionAvailability.sell checks it against the slot's
     * count and the 64 limit. A slot whose stack is empty or quotes nothing gets only the card,
     * and m_181908_ clears such a selection.
     */
    private void renderSellDetail(GuiGraphics graphics, int mouseX, int mouseY) {
        var panel = TraderOfferDetailLayout.of(layout);
        var card = panel.card();
        int x = card.x();
        int y = card.y();
        int width = card.width();
        TraderUiTheme.drawPanel(graphics, x, y, width, card.height(), true);
        graphics.m_280614_(f_96547_,
                TraderFrontendAssets.heading(MissionBriefingPresentation.text("gui.b7_settlements.trader.sell_quote")),
                x + 7, y + 7, ACCENT, false);
        if (layout.compact()) {
            renderCompactBack(graphics, mouseX, mouseY);
        }
        boolean selected = selectedSellSlot >= 0 && selectedSellSlot < menuPlayerInventory().f_35974_.size();
        if (saleQuantity != null) {
            saleQuantity.f_93624_ = selected && (!layout.compact() || compactDetails);
        }
        if (!selected) {
            B7AltK.textWithWordWrap(
                    graphics,
                    f_96547_,
                    TraderFrontendAssets.body(MissionBriefingPresentation.text("gui.b7_settlements.trader.sell_help")),
                    x + 7,
                    y + 25,
                    width - 14,
                    MUTED);
            return;
        }
        var stack = menuPlayerInventory().f_35974_.get(selectedSellSlot);
        int total = f_97732_.quoteSale(stack);
        // A stale slot returns here, before any sale controls are registered.
        if (stack.m_41619_() || total <= 0) {
            return;
        }
        if (layout.compact()) {
            graphics.m_280203_(stack, x + 7, y + 24);
            graphics.m_280614_(f_96547_, fittedHeading(stack.m_41786_().getString(), width - 38),
                    x + 29, y + 24, TEXT, false);
            graphics.m_280614_(f_96547_,
                    Component.m_237113_(TraderCurrencyFormat.text(total) + " / "
                            + f_97732_.salePackageSize(stack)),
                    x + 29, y + 35, MUTED, false);
        } else {
            TraderUiTheme.drawItemShowcase(graphics, x + 7, y + 25, 60, 60);
            drawLargeItem(graphics, stack, x + 13, y + 31, 3.0F);
            B7AltK.textWithWordWrap(graphics, f_96547_,
                    TraderFrontendAssets.body(stack.m_41786_()), x + 74, y + 29, width - 81, TEXT);
            detailLine(graphics, x + 7, y + 94, width - 14,
                    MissionBriefingPresentation.text("gui.b7_settlements.trader.sell_quote"),
                    f_97732_.salePackageSize(stack) + " → "
                            + TraderCurrencyFormat.text(total));
            detailLine(graphics, x + 7, y + 108, width - 14,
                    MissionBriefingPresentation.text("gui.b7_settlements.trader.quantity"),
                    Integer.toString(stack.m_41613_()));
        }

        int packageSize = f_97732_.salePackageSize(stack);
        int maximum = f_97732_.maximumSaleQuantity(stack);
        int quantity = TraderPurchaseMath.quantity(saleQuantityText);
        int requested = f_97732_.completeSaleQuantity(stack, quantity);
        int requestedTotal = f_97732_.quoteSale(stack, requested);
        var result = TraderActionAvailability.sell(
                true, requestedTotal, stack.m_41613_(), requested, 64);
        var saleRect = panel.quantity();
        TraderUiTheme.drawSlot(graphics, saleRect.x(), saleRect.y(), saleRect.width(), saleRect.height(),
                saleQuantity != null && saleQuantity.m_93696_(), false, true);
        if (saleQuantity != null) {
            saleQuantity.m_94202_(result.allowed() ? TEXT : ERROR);
        }
        // The first button is labelled with the package size and resets the quantity to one
        // package; the plus button adds one package, capped at the maximum. With package 4,
        // maximum 20 and 8 requested, plus sets min(20, max(4, 12)) = 12.
        quantityControl(graphics, mouseX, mouseY, panel.minus(), Component.m_237113_(Integer.toString(packageSize)),
                () -> setSaleQuantity(packageSize), maximum >= packageSize);
        quantityControl(graphics, mouseX, mouseY, panel.plus(), Component.m_237113_("+"),
                () -> setSaleQuantity(Math.min(maximum, Math.max(packageSize, requested + packageSize))),
                requested < maximum);
        quantityControl(graphics, mouseX, mouseY, panel.maximum(),
                MissionBriefingPresentation.text("gui.b7_settlements.trader.quantity_max"),
                () -> setSaleQuantity(maximum), maximum > 0);
        var totalText = result.allowed()
                ? Component.m_237110_("gui.b7_settlements.trader.total_proceeds",
                        TraderCurrencyFormat.amount(requestedTotal))
                : MissionBriefingPresentation.text("gui.b7_settlements.trader.status.invalid_quantity");
        graphics.m_280614_(f_96547_,
                fittedHeading(totalText.getString(), layout.compact() ? width / 2 - 14 : width - 14),
                x + 7, panel.totalY(), result.allowed() ? ACCENT : ERROR, false);
        var sell = panel.buy();
        // Captures the slot, but sell() reads the typed text at click time and checks that the
        // slot still holds selectedSellItem.
        int capturedSlot = selectedSellSlot;
        primaryActionButton(graphics, mouseX, mouseY, sell.x(), sell.y(), sell.width(), sell.height(),
                Component.m_237110_("gui.b7_settlements.trader.sell_selected", requested),
                () -> sell(capturedSlot, TraderPurchaseMath.quantity(saleQuantityText)),
                result.allowed(), availabilityReason(result));
    }

    /**
     * A new selection starts with one package as its quantity, and compact layouts open the detail
     * view.
     */
    private void selectSellSlot(int slot, ItemStack capturedStack) {
        if (slot < 0 || slot >= menuPlayerInventory().f_35974_.size()) {
            return;
        }
        // Select only if the slot still holds the clicked item with the same tags.
        var activeStack = menuPlayerInventory().f_35974_.get(slot);
        if (ItemStack.m_150942_(activeStack, capturedStack)) {
            selectedSellSlot = slot;
            selectedSellItem = activeStack.m_41777_();
            setSaleQuantity(f_97732_.salePackageSize(activeStack));
            if (layout.compact()) {
                compactDetails = true;
                m_232761_();
            }
        }
    }

    /**
     * Same as setPurchaseQuantity, for the sale editor.
     */
    private void setSaleQuantity(int quantity) {
        saleQuantityText = Integer.toString(Math.max(1, quantity));
        if (saleQuantity != null) {
            saleQuantity.m_94144_(saleQuantityText);
        }
    }

    /**
     * Shows the list of mission offers, the confirmation for one previewed offer, or the active
     * mission. The list applies while no active mission should be shown, or after an abandon was
     * confirmed. Wide layouts show every offer on one page, with rows of 31 to 47 pixels: a
     * 260-pixel body and 5 missions give (260 - 30) / 5 = 46, while 10 missions give 23, raised to
     * 31. Compact layouts use fixed 36-pixel rows and page them.
     */
    private void renderMissions(GuiGraphics graphics, int mouseX, int mouseY) {
        TraderMenuData.ActiveMissionView active = f_97732_.opening().activeMission();
        if (missionAbandoned || !hasActiveMissionToDisplay(active, f_97732_.status(), rewardAccepted)) {
            List<TraderMenuData.MissionOfferView> missions = f_97732_.selectedMissions();
            if (missions.isEmpty()) {
                B7AltK.textWithWordWrap(
                        graphics,
                        f_96547_,
                        TraderFrontendAssets.body(MissionBriefingPresentation.text("gui.b7_settlements.trader.no_missions")),
                        14,
                        layout.bodyY() + 18,
                        layout.width() - 28,
                        TEXT);
            } else if (selectedMissionPreview >= 0 && selectedMissionPreview < missions.size()) {
                renderMissionConfirmation(
                        graphics,
                        mouseX,
                        mouseY,
                        selectedMissionPreview,
                        missions.get(selectedMissionPreview));
            } else {
                // A preview index that no longer fits the list falls back to the list view.
                selectedMissionPreview = -1;
                graphics.m_280614_(f_96547_,
                        TraderFrontendAssets.heading(MissionBriefingPresentation.text("gui.b7_settlements.trader.choose_mission")),
                        12, layout.bodyY() + 8, MUTED, false);
                int missionY = layout.bodyY() + 23;
                // Wide layouts set visibleMissions to the list size, so currentPages is 1, and the
                // pager is drawn only in compact layouts.
                int visibleMissions = layout.compact() ? Math.max(1, (layout.bodyHeight() - 46) / 36) : missions.size();
                currentPages = Math.max(1, (missions.size() + visibleMissions - 1) / visibleMissions);
                page = Math.min(page, currentPages - 1);
                int start = page * visibleMissions;
                int rowHeight = layout.compact()
                        ? 36
                        : Math.max(31, Math.min(47, (layout.bodyHeight() - 30) / missions.size()));
                for (int index = start; index < Math.min(missions.size(), start + visibleMissions); index++) {
                    int missionIndex = index;
                    TraderMenuData.MissionOfferView mission = missions.get(index);
                    int rowY = missionY + (index - start) * rowHeight;
                    int rowWidth = layout.width() - 24;
                    boolean hovered = hover(12, rowY, rowWidth, rowHeight - 4, mouseX, mouseY);
                    int color = tierColor(mission.tier());
                    TraderUiTheme.drawSlot(graphics, 12, rowY, rowWidth, rowHeight - 4, hovered, false, true);
                    graphics.m_280509_(13, rowY + 2, 16, rowY + rowHeight - 6, color);
                    if (!TraderItemSymbols.draw(graphics, TraderItemSymbols.Symbol.MISSIONS, 26, rowY + 15, 16)) {
                        DtcPixelIcons.drawDetailed(graphics, DtcPixelIcons.Icon.JOBS, 18, rowY + 7, 2, color);
                    }
                    String missionName = MissionBriefingPresentation.text(
                                    "gui.b7_settlements.trader.mission." + mission.type().toLowerCase(Locale.ROOT))
                            .getString();
                    graphics.m_280614_(f_96547_,
                            TraderFrontendAssets.heading(Component.m_237113_(fitPixels(missionName, layout.width() / 3))),
                            40, rowY + 6, TEXT, false);
                    String level = Component.m_237110_("gui.b7_settlements.trader.mission_level", mission.tier()).getString();
                    graphics.m_280614_(f_96547_, Component.m_237113_(level + "  " + mission.distance() + " m"),
                            40, rowY + 18, color, false);
                    String destination = fitPixels(
                            MissionBriefingPresentation.poiName(mission.poiName()).getString(),
                            layout.width() / 3);
                    graphics.m_280614_(f_96547_, Component.m_237113_(destination),
                            layout.width() / 2 - 20, rowY + 6, MUTED, false);
                    String action = MissionBriefingPresentation.text("gui.b7_settlements.trader.select_mission").getString();
                    graphics.m_280614_(f_96547_, Component.m_237113_(action),
                            layout.width() - f_96547_.m_92895_(action) - 22, rowY + 12, ACCENT, false);
                    // Opening a preview resets the reading scroll and drops keyboard focus,
                    // because the list's hotspots are not drawn in the preview.
                    hot(12, rowY, rowWidth, rowHeight - 4, () -> {
                        selectedMissionPreview = missionIndex;
                        readingScroll = 0;
                        keyboardFocus = "";
                    }, MissionBriefingPresentation.text("gui.b7_settlements.trader.preview_mission"), true);
                }
                if (layout.compact()) {
                    renderPager(graphics, mouseX, mouseY, 12,
                            layout.bodyY() + layout.bodyHeight() - 18, layout.width() - 24);
                }
            }
            return;
        }
        renderActiveMission(graphics, mouseX, mouseY, active);
    }

    /**
     * An active mission is shown unless it is finished, abandoned, or has its reward already
     * confirmed, either by status or by this screen.
     */
    static boolean hasActiveMissionToDisplay(
            TraderMenuData.ActiveMissionView active,
            TraderMenu.Status status, boolean alreadyAccepted) {
        return active != null
                && !active.phase().equals("REWARDED")
                && !active.phase().equals("ABANDONED")
                // A reward that was already claimed no longer counts as an active mission.
                && !(active.phase().equals("REWARD_AVAILABLE")
                        && (status == TraderMenu.Status.MISSION_REWARDED || alreadyAccepted));
    }

    /**
     * Wide confirmation card with the mission facts, description, reward, and decline and confirm
     * buttons; both buttons are disabled while a selection is pending.
     */
    private void renderMissionConfirmation(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            int missionIndex,
            TraderMenuData.MissionOfferView mission) {
        if (layout.compact()) {
            renderCompactMissionConfirmation(graphics, mouseX, mouseY, missionIndex, mission);
            return;
        }
        int x = 14;
        int y = layout.bodyY() + 10;
        int width = layout.width() - 28;
        int height = layout.bodyHeight() - 20;
        TraderUiTheme.drawPanel(graphics, x, y, width, height, true);
        TraderUiTheme.drawFocus(graphics, x, y, width, height);
        graphics.m_280614_(f_96547_,
                TraderFrontendAssets.heading(MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_details")),
                x + 12, y + 10, ACCENT, false);
        String missionName = MissionBriefingPresentation.text("gui.b7_settlements.trader.mission."
                        + mission.type().toLowerCase(Locale.ROOT))
                .getString();
        String details = missionName + "  |  "
                + Component.m_237110_("gui.b7_settlements.trader.mission_level", mission.tier()).getString()
                + "  |  " + mission.distance() + " m";
        graphics.m_280614_(f_96547_, Component.m_237113_(fitPixels(details, width - 24)), x + 12, y + 26,
                tierColor(mission.tier()), false);
        graphics.m_280614_(f_96547_,
                Component.m_237113_(fitPixels(MissionBriefingPresentation.poiName(mission.poiName()).getString(), width - 24)),
                x + 12, y + 39, MUTED, false);
        B7AltK.textWithWordWrap(
                graphics,
                f_96547_,
                TraderFrontendAssets.body(MissionBriefingPresentation.text(MissionBriefingPresentation.descriptionKey(mission.poiName(), mission.type()))),
                x + 12,
                y + 56,
                width - 24,
                TEXT);
        B7AltK.textWithWordWrap(graphics, f_96547_,
                TraderFrontendAssets.body(Component.m_237110_("gui.b7_settlements.trader.mission_reward",
                        TraderCurrencyFormat.amount(mission.moneyReward()))),
                x + 12, y + height - 49, width - 24, MUTED);
        int buttonY = y + height - 30;
        int buttonWidth = Math.max(82, (width - 36) / 2);
        dangerButton(graphics, mouseX, mouseY, x + 12, buttonY, buttonWidth, 20,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.decline_mission"),
                () -> selectedMissionPreview = -1, !pendingMissionSelection);
        primaryActionButton(graphics, mouseX, mouseY, x + width - 12 - buttonWidth, buttonY - 2, buttonWidth, 24,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.confirm_mission"),
                () -> acceptMission(missionIndex), !pendingMissionSelection);
    }

    static String missionDescriptionKey(String type) {
        return "gui.b7_settlements.trader.mission_description." + type.toLowerCase(Locale.ROOT);
    }

    /**
     * Wide active-mission view. While the reward is available, a row of reward cells that call
     * claim replaces the description; otherwise the description is shown. The abandon button opens
     * the confirmation dialog and sends nothing itself.
     */
    private void renderActiveMission(
            GuiGraphics graphics, int mouseX, int mouseY, TraderMenuData.ActiveMissionView active) {
        if (layout.compact()) {
            renderCompactActiveMission(graphics, mouseX, mouseY, active);
            return;
        }
        int x = 14;
        int y = layout.bodyY() + 12;
        int width = layout.width() - 28;
        TraderUiTheme.drawPanel(graphics, x, y, width, layout.bodyHeight() - 24, true);
        String title = MissionBriefingPresentation.text(
                        "gui.b7_settlements.trader.mission." + active.type().toLowerCase(Locale.ROOT))
                .getString()
                + "  "
                + Component.m_237110_("gui.b7_settlements.trader.mission_level", active.tier()).getString();
        graphics.m_280614_(f_96547_, TraderFrontendAssets.heading(Component.m_237113_(fitPixels(title, width - 24))),
                x + 12, y + 10, tierColor(active.tier()), false);
        graphics.m_280614_(f_96547_,
                Component.m_237113_(fitPixels(MissionBriefingPresentation.poiName(active.poiName()).getString(), width - 24)),
                x + 12, y + 23, MUTED, false);
        graphics.m_280614_(f_96547_,
                MissionBriefingPresentation.text(
                        "gui.b7_settlements.trader.mission_phase." + active.phase().toLowerCase(Locale.ROOT)),
                x + 12, y + 38, ACCENT, false);
        String reward = Component.m_237110_("gui.b7_settlements.trader.mission_reward",
                TraderCurrencyFormat.amount(active.moneyReward())).getString();
        graphics.m_280614_(f_96547_, Component.m_237113_(fitPixels(reward, width - 24)), x + 12, y + 52, TEXT, false);
        if (!active.phase().equals("REWARD_AVAILABLE")) {
            B7AltK.textWithWordWrap(
                    graphics,
                    f_96547_,
                    TraderFrontendAssets.body(MissionBriefingPresentation.text(
                            MissionBriefingPresentation.descriptionKey(active.poiName(), active.type()))),
                    x + 12,
                    y + 72,
                    width - 24,
                    TEXT);
        }
        if (active.phase().equals("REWARD_AVAILABLE")) {
            int choicesY = y + 72;
            // Cells share the inner width but stay at least 46 pixels wide; Math.max(1, …) keeps
            // an empty choice list from dividing by zero.
            int cellWidth = Math.max(46, (width - 24) / Math.max(1, active.itemChoices().size()));
            for (int i = 0; i < active.itemChoices().size(); i++) {
                int rewardIndex = i;
                ItemStack item = stack(active.itemChoices().get(i));
                int cellX = x + 12 + i * cellWidth;
                boolean hovered = hover(cellX, choicesY, cellWidth - 4, 48, mouseX, mouseY);
                TraderUiTheme.drawSlot(graphics, cellX, choicesY, cellWidth - 4, 48, hovered, rewardSelection.first() == rewardIndex, true);
                if (!item.m_41619_()) {
                    graphics.m_280203_(item, cellX + (cellWidth - 20) / 2, choicesY + 5);
                    if (hovered) {
                        renderItemTooltip(graphics, item, mouseX, mouseY);
                    }
                }
                graphics.m_280614_(f_96547_, Component.m_237113_(Integer.toString(i + 1)), cellX + 5, choicesY + 32, ACCENT, false);
                hot(cellX, choicesY, cellWidth - 4, 48, () -> claim(rewardIndex), playerFacingName(item), true);
            }
        }
        dangerButton(graphics, mouseX, mouseY, x + width - 126, y + layout.bodyHeight() - 52, 112, 20,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_abandon"), this::abandonMission, true);
    }

    /**
     * Full-screen reward picker shown in reward mode: a heading, the instruction from
     * rewardInstruction, the money reward, and one card per item choice, each with its own claim
     * button. Compact layouts hand the whole view to B7Belohnung.zeichne.
     */
    private void renderRewardCollection(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            TraderMenuData.ActiveMissionView active) {
        if (layout.compact()) {
            renderCompactReward(graphics, mouseX, mouseY, active);
            return;
        }
        int top = 52;
        int bottom = layout.height() - 22;
        TraderUiTheme.drawPanel(graphics, 3, top, layout.width() - 6, bottom - top);
        Component title = TraderFrontendAssets.heading(Component.m_237113_(
                MissionBriefingPresentation.text("gui.b7_settlements.trader.reward_heading").getString()));
        graphics.m_280614_(f_96547_, title, (layout.width() - f_96547_.m_92852_(title)) / 2, top + 8, ACCENT, false);
        Component instruction = rewardInstruction(active);
        graphics.m_280614_(f_96547_, Component.m_237113_(instruction.getString()),
                (layout.width() - f_96547_.m_92895_(instruction.getString())) / 2, top + 22, TEXT, false);
        String money = Component.m_237110_("gui.b7_settlements.trader.reward_money",
                TraderCurrencyFormat.amount(active.moneyReward())).getString();
        graphics.m_280614_(f_96547_, Component.m_237113_(money), (layout.width() - f_96547_.m_92895_(money)) / 2,
                top + 35, MUTED, false);

        // The reward cards fill the remaining vertical space; the last card takes the leftover width.
        int count = Math.max(1, active.itemChoices().size());
        int margin = 12;
        int padding = 5;
        int cardY = top + 53;
        int cardHeight = Math.max(76, bottom - cardY - 9);
        for (int i = 0; i < active.itemChoices().size(); i++) {
            int rewardIndex = i;
            // For a width of 680 and 5 choices, each card is (680 - 24 - 20) / 5 = 127 wide with a
            // 5-pixel gap. Card i starts at 12 + i * 132, so the last card starts at 540 and takes
            // 680 - 12 - 540 = 128.
            int cardX = margin + i * (Math.max(54, (layout.width() - margin * 2 - padding * (count - 1)) / count) + padding);
            int cardWidth = i == active.itemChoices().size() - 1
                    ? layout.width() - margin - cardX
                    : Math.max(54, (layout.width() - margin * 2 - padding * (count - 1)) / count);
            ItemStack item = stack(active.itemChoices().get(i));
            boolean hovered = hover(cardX, cardY, cardWidth, cardHeight, mouseX, mouseY);
            TraderUiTheme.drawSlot(graphics, cardX, cardY, cardWidth, cardHeight, hovered, rewardSelection.first() == rewardIndex, true);
            if (!item.m_41619_()) {
                graphics.m_280203_(item, cardX + (cardWidth - 16) / 2, cardY + 9);
                if (hovered) {
                    renderItemTooltip(graphics, item, mouseX, mouseY);
                }
            }
            String name = playerFacingName(item).getString();
            B7AltK.textWithWordWrap(
                    graphics,
                    f_96547_,
                    Component.m_237113_(name),
                    cardX + 5,
                    cardY + 31,
                    cardWidth - 10,
                    TEXT);
            String key = rewardButtonKey(rewardIndex, active);
            // The label comes from rewardButtonKey and switches to the pending text while a claim
            // awaits its answer.
            primaryActionButton(graphics, mouseX, mouseY, cardX + 5, cardY + cardHeight - 23 - 3,
                    cardWidth - 10, 21,
                    MissionBriefingPresentation.text(pendingRewardClaim
                            ? "gui.b7_settlements.trader.reward_pending"
                            : key),
                    () -> claim(rewardIndex), !pendingRewardClaim && !item.m_41619_());
        }
    }

    /**
     * Wide Route tab: a rail with six tier markers, then one of three states. These are an active
     * route with its destination, all tiers unlocked, or progress toward the next unlock with an
     * optional route offer to claim.
     */
    private void renderRoute(GuiGraphics graphics, int mouseX, int mouseY) {
        if (layout.compact()) {
            renderCompactRoute(graphics, mouseX, mouseY);
            return;
        }
        int x = 18;
        int y = layout.bodyY() + 16;
        int width = layout.width() - 36;
        int height = layout.bodyHeight() - 32;
        TraderUiTheme.drawPanel(graphics, x, y, width, height, true);
        if (!f_97732_.opening().progressionActive()) {
            B7AltK.textWithWordWrap(
                    graphics,
                    f_96547_,
                    TraderFrontendAssets.body(MissionBriefingPresentation.text("gui.b7_settlements.trader.progression_inactive")),
                    x + 16,
                    y + 14,
                    width - 32,
                    MUTED);
            return;
        }

        int railY = y + Math.max(48, height / 2);
        graphics.m_280509_(x + 30, railY, x + width - 30, railY + 2, DIM);
        for (int tier = 1; tier <= 6; tier++) {
            // Markers are spread evenly between x + 30 and x + width - 30. Tier 1 sits at the left
            // end, and tier 6 sits (6 - 1) * (width - 60) / 5 = width - 60 further on, at the
            // right end.
            int tierX = x + 30 + (tier - 1) * (width - 60) / 5;
            boolean unlocked = tier <= f_97732_.opening().highestUnlockedTier();
            int color = unlocked ? tierColor(tier) : DIM;
            if (TraderItemSymbols.draw(graphics, TraderItemSymbols.Symbol.TIER, tierX, railY - 14, 10)) {
                // Locked tiers get a plate drawn over the symbol; when no symbol draws, the pixel
                // icon is drawn in DIM instead.
                if (!unlocked) {
                    graphics.m_280509_(tierX - 5, railY - 19, tierX + 5, railY - 9, -1340598764);
                }
            } else {
                DtcPixelIcons.draw(graphics, DtcPixelIcons.Icon.TIER, tierX - 4, railY - 18, 1, color);
            }
            graphics.m_280637_(tierX - 7, railY - 21, 14, 14, color);
            DtcTinyFont.draw(graphics, "T" + tier, tierX - 3, railY - 5, color);
        }

        var activeRoute = f_97732_.opening().activeRoute();
        var openRoute = f_97732_.opening().routeOffer();
        if (activeRoute != null) {
            var destination = activeRoute.target();
            int color = tierColor(activeRoute.targetTier());
            drawTraderHouse(graphics, destination.symbol(), x + 14, y + 13, color);
            graphics.m_280614_(f_96547_,
                    Component.m_237113_(fitPixels(destination.name(), width - 52)), x + 36, y + 13, color, false);
            B7AltK.textWithWordWrap(graphics, f_96547_,
                    MissionBriefingPresentation.text("gui.b7_settlements.trader.route_active_no_limit"),
                    x + 36, y + 27, width - 52, TEXT);
        } else if (f_97732_.opening().finalTierUnlocked()) {
            int color = tierColor(6);
            if (!TraderItemSymbols.draw(graphics, TraderItemSymbols.Symbol.TIER, x + 22, y + 21, 16)) {
                DtcPixelIcons.drawDetailed(graphics, DtcPixelIcons.Icon.TIER, x + 14, y + 13, 2, color);
            }
            B7AltK.textWithWordWrap(graphics, f_96547_,
                    MissionBriefingPresentation.text("gui.b7_settlements.trader.tier_six_unlocked"),
                    x + 38, y + 15, width - 54, color);
        } else {
            // The progress text uses a different key when tier 5 is the highest unlocked tier.
            String progressKey = f_97732_.opening().highestUnlockedTier() == 5
                    ? "gui.b7_settlements.trader.tier_six_progress"
                    : "gui.b7_settlements.trader.trade_route_progress";
            graphics.m_280614_(f_96547_,
                    Component.m_237110_(progressKey,
                            f_97732_.opening().progressionValue(),
                            f_97732_.opening().progressionThreshold()),
                    x + 16, y + 14, tierColor(f_97732_.opening().highestUnlockedTier()), false);
            if (openRoute != null) {
                int color = tierColor(openRoute.unlockedTier());
                // A route offer without a target is drawn with the unlock_tier_six text instead of
                // a trader house.
                if (openRoute.target() != null) {
                    drawTraderHouse(graphics, openRoute.target().symbol(), x + 16, y + 30, color);
                    graphics.m_280614_(f_96547_,
                            Component.m_237113_(fitPixels(openRoute.target().name(), width - 55)), x + 39,
                            y + 32, color, false);
                } else {
                    if (!TraderItemSymbols.draw(graphics, TraderItemSymbols.Symbol.TIER, x + 24, y + 38, 16)) {
                        DtcPixelIcons.drawDetailed(graphics, DtcPixelIcons.Icon.TIER, x + 16, y + 30, 2, color);
                    }
                    graphics.m_280614_(f_96547_,
                            MissionBriefingPresentation.text("gui.b7_settlements.trader.unlock_tier_six"),
                            x + 39, y + 32, color, false);
                }
                routeClaimButtons(graphics, mouseX, mouseY, x + width - 146, y + height - 34, 130, 24,
                        MissionBriefingPresentation.text("gui.b7_settlements.trader.claim_route"),
                        this::claimRoute,
                        !pendingRouteClaim);
            }
        }
    }

    /**
     * Page label centred over the width, with 28-pixel arrow buttons at both ends. page + 1 and
     * currentPages are passed to page_status, so the first page reads as 1. The arrows clamp page
     * to 0..currentPages - 1.
     */
    void renderPager(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int width) {
        Component pageText = TraderFrontendAssets.body(Component.m_237113_(
                Component.m_237110_("gui.b7_settlements.trader.page_status", page + 1, currentPages).getString()));
        graphics.m_280614_(
                f_96547_,
                pageText,
                x + (width - f_96547_.m_92852_(pageText)) / 2,
                y + 4,
                MUTED,
                false);
        iconButton(graphics, mouseX, mouseY, x, y, 28, 16, DtcPixelIcons.Icon.LEFT,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.previous_page"),
                () -> page = Math.max(0, page - 1), page > 0);
        iconButton(graphics, mouseX, mouseY, x + width - 28, y, 28, 16, DtcPixelIcons.Icon.RIGHT,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.next_page"),
                () -> page = Math.min(currentPages - 1, page + 1), page + 1 < currentPages);
    }

    /**
     * Primary button without a custom reason; when disabled, it gets the generic limit or pending
     * reason from textButton.
     */
    void primaryActionButton(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            int x,
            int y,
            int width,
            int height,
            Component text,
            Runnable action,
            boolean enabled) {
        textButton(graphics, mouseX, mouseY, x, y, width, height, text, action, enabled,
                TraderControlSkin.Role.PRIMARY_ACTION);
    }

    /**
     * Key steps for a reading area: 12 pixels per arrow and one view height per page key. Home and
     * End use the largest int magnitudes so the target lies beyond either end. Any other key
     * returns 0, which means the key is not handled.
     */
    private static int readingDelta(int keyCode, int viewHeight) {
        return switch (keyCode) {
            case GLFW.GLFW_KEY_DOWN -> 12;
            case GLFW.GLFW_KEY_UP -> -12;
            case GLFW.GLFW_KEY_PAGE_UP -> -viewHeight;
            case GLFW.GLFW_KEY_PAGE_DOWN -> viewHeight;
            case GLFW.GLFW_KEY_HOME -> -Integer.MAX_VALUE;
            case GLFW.GLFW_KEY_END -> Integer.MAX_VALUE;
            default -> 0;
        };
    }

    /**
     * Draws wrapped text in a clipped box and records it in readingArea, so wheel, click and keys
     * can scroll it. Lines are 11 pixels apart, so 12 lines need 132 pixels. In a 100-pixel box
     * that overflows, and a track with a thumb of max(4, 100 * 100 / 132) = 75 pixels is drawn.
     * The box is at least 9 pixels high, one line of text.
     */
    void renderReadingArea(
            GuiGraphics graphics, Component text, int x, int y, int width, int height) {
        readingArea = new TraderOfferDetailLayout.Rect(x, y, width, Math.max(9, height));
        List<FormattedCharSequence> lines = f_96547_.m_92923_(TraderFrontendAssets.body(text), width);
        readingContentHeight = lines.size() * 11;
        readingScroll = TraderOfferDetailLayout.scroll(
                readingScroll, 0, readingContentHeight, readingArea.height());
        graphics.m_280588_(x, y, x + width, y + readingArea.height());
        try {
            int textY = y - readingScroll;
            for (FormattedCharSequence line : lines) {
                graphics.m_280649_(f_96547_, line, x, textY, TEXT, false);
                textY += 11;
            }
        }
        finally {
            graphics.m_280618_();
        }
        if (readingContentHeight > readingArea.height()) {
            graphics.m_280509_(x + width + 2, y, x + width + 4, y + readingArea.height(), DIM);
            int thumb = Math.max(4, readingArea.height() * readingArea.height() / readingContentHeight);
            int maximum = TraderOfferDetailLayout.maxScroll(readingContentHeight, readingArea.height());
            int thumbY = y + (int) ((long) readingScroll * (readingArea.height() - thumb) / maximum);
            graphics.m_280509_(x + width + 2, thumbY, x + width + 4, thumbY + thumb, ACCENT);
        }
    }

    /**
     * Compact confirmation: the mission text scrolls in one reading area between the heading and
     * the two buttons at the bottom.
     */
    private void renderCompactMissionConfirmation(
            GuiGraphics graphics, int mouseX, int mouseY, int missionIndex, TraderMenuData.MissionOfferView mission) {
        int x = 12;
        int y = layout.bodyY() + 3;
        int width = layout.width() - 24;
        int height = layout.bodyHeight() - 6;
        TraderUiTheme.drawPanel(graphics, x, y, width, height, true);
        graphics.m_280614_(f_96547_,
                fittedHeading(MissionBriefingPresentation.poiName(mission.poiName()).getString(), width - 16),
                x + 8, y + 7, ACCENT, false);
        renderReadingArea(graphics,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.mission."
                                + mission.type().toLowerCase(Locale.ROOT))
                        .m_130946_("\n")
                        .m_7220_(Component.m_237110_("gui.b7_settlements.trader.mission_level", mission.tier()))
                        .m_130946_(" / " + mission.distance() + " m\n")
                        .m_7220_(MissionBriefingPresentation.text(
                                MissionBriefingPresentation.descriptionKey(mission.poiName(), mission.type())))
                        .m_130946_("\n")
                        .m_7220_(Component.m_237110_("gui.b7_settlements.trader.mission_reward",
                                TraderCurrencyFormat.amount(mission.moneyReward()))),
                x + 8, y + 23, width - 21, height - 56);
        int buttonWidth = (width - 24) / 2;
        actionButton(graphics, mouseX, mouseY, x + 8, y + height - 25, buttonWidth, 20,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.decline_mission"),
                () -> {
                    selectedMissionPreview = -1;
                    readingScroll = 0;
                }, !pendingMissionSelection);
        primaryActionButton(graphics, mouseX, mouseY, x + width - buttonWidth - 8, y + height - 25,
                buttonWidth, 20, MissionBriefingPresentation.text("gui.b7_settlements.trader.confirm_mission"),
                () -> acceptMission(missionIndex), !pendingMissionSelection);
    }

    /**
     * Compact active mission: facts and description in one scrolling reading area, and a
     * full-width abandon button that opens the dialog.
     */
    private void renderCompactActiveMission(
            GuiGraphics graphics, int mouseX, int mouseY, TraderMenuData.ActiveMissionView active) {
        int x = 12;
        int y = layout.bodyY() + 3;
        int width = layout.width() - 24;
        int height = layout.bodyHeight() - 6;
        TraderUiTheme.drawPanel(graphics, x, y, width, height, true);
        graphics.m_280614_(f_96547_,
                fittedHeading(MissionBriefingPresentation.poiName(active.poiName()).getString(), width - 16),
                x + 8, y + 7, ACCENT, false);
        renderReadingArea(graphics,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.mission."
                                + active.type().toLowerCase(Locale.ROOT))
                        .m_130946_("\n")
                        .m_7220_(MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_phase."
                                + active.phase().toLowerCase(Locale.ROOT)))
                        .m_130946_("\n")
                        .m_7220_(MissionBriefingPresentation.text(
                                MissionBriefingPresentation.descriptionKey(active.poiName(), active.type())))
                        .m_130946_("\n")
                        .m_7220_(Component.m_237110_("gui.b7_settlements.trader.mission_reward",
                                TraderCurrencyFormat.amount(active.moneyReward()))),
                x + 8, y + 23, width - 21, height - 56);
        dangerButton(graphics, mouseX, mouseY, x + 8, y + height - 25, width - 16, 20,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.mission_abandon"), this::abandonMission, true);
    }

    /**
     * Compact Route tab drawn as one reading area whose text follows the same states as
     * renderRoute. bottomAction is true exactly in the progress state with a route offer, which is
     * when claim buttons appear. The reading area then gives up 42 pixels instead of 20 to make
     * room for them.
     */
    private void renderCompactRoute(GuiGraphics graphics, int mouseX, int mouseY) {
        var active = f_97732_.opening().activeRoute();
        var route = f_97732_.opening().routeOffer();
        MutableComponent text;
        if (!f_97732_.opening().progressionActive()) {
            text = MissionBriefingPresentation.text("gui.b7_settlements.trader.progression_inactive");
        } else if (active != null) {
            text = Component.m_237113_(active.target().name()).m_130946_("\n")
                    .m_7220_(MissionBriefingPresentation.text("gui.b7_settlements.trader.route_active_no_limit"));
        } else if (f_97732_.opening().finalTierUnlocked()) {
            text = MissionBriefingPresentation.text("gui.b7_settlements.trader.tier_six_unlocked");
        } else {
            String key = f_97732_.opening().highestUnlockedTier() == 5
                    ? "gui.b7_settlements.trader.tier_six_progress"
                    : "gui.b7_settlements.trader.trade_route_progress";
            text = Component.m_237110_(key, f_97732_.opening().progressionValue(),
                    f_97732_.opening().progressionThreshold());
            if (route != null) {
                text = text.m_6881_().m_130946_("\n").m_7220_(route.target() == null
                        ? MissionBriefingPresentation.text("gui.b7_settlements.trader.unlock_tier_six")
                        : Component.m_237113_(route.target().name()));
            }
        }
        boolean bottomAction = f_97732_.opening().progressionActive()
                && active == null
                && !f_97732_.opening().finalTierUnlocked()
                && route != null;
        renderReadingArea(graphics, text, 16, layout.bodyY() + 8, layout.width() - 36,
                layout.bodyHeight() - (bottomAction ? 42 : 20));
        if (bottomAction) {
            routeClaimButtons(graphics, mouseX, mouseY, 16, layout.bodyY() + layout.bodyHeight() - 27, layout.width() - 32, 22,
                    MissionBriefingPresentation.text("gui.b7_settlements.trader.claim_route"), this::claimRoute,
                    !pendingRouteClaim);
        }
    }

    /**
     * The compact reward view is drawn by B7Belohnung.zeichne with this screen passed in;
     * package-visible members such as claim, rewardButtonKey and renderReadingArea are reachable
     * from classes in this package.
     */
    private void renderCompactReward(
            GuiGraphics graphics, int mouseX, int mouseY, TraderMenuData.ActiveMissionView active) {
        B7Belohnung.zeichne(this, graphics, mouseX, mouseY, active);
    }

    /**
     * Primary button with an explicit reason; a null reason adds nothing to the tooltip.
     */
    void primaryActionButton(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            int x,
            int y,
            int width,
            int height,
            Component text,
            Runnable action,
            boolean enabled,
            Component reason) {
        textButton(graphics, mouseX, mouseY, x, y, width, height, text, action, enabled,
                TraderControlSkin.Role.PRIMARY_ACTION, reason);
    }

    private void actionButton(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int width, int height, Component text, Runnable action, boolean enabled) {
        textButton(graphics, mouseX, mouseY, x, y, width, height, text, action, enabled,
                TraderControlSkin.Role.ACTION);
    }

    private void dangerButton(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int width, int height, Component text, Runnable action, boolean enabled) {
        textButton(graphics, mouseX, mouseY, x, y, width, height, text, action, enabled,
                TraderControlSkin.Role.DANGER);
    }

    /**
     * Supplies the generic reason for disabled buttons. It is the pending text while any request
     * is in flight or the abandon dialog awaits its answer, and the limit text otherwise.
     */
    private void textButton(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int width, int height, Component text, Runnable action, boolean enabled, TraderControlSkin.Role role) {
        textButton(graphics, mouseX, mouseY, x, y, width, height, text, action, enabled, role,
                enabled ? null : MissionBriefingPresentation.text(
                        !pendingRewardClaim && !pendingMissionSelection && !pendingRouteClaim
                                && !abandonConfirmation.pending()
                                ? "gui.b7_settlements.trader.reason.limit"
                                : "gui.b7_settlements.trader.reason.pending"));
    }

    /**
     * Draws the skin and the centred label, and registers a CONTROL hotspot. Its tooltip is the
     * label, followed on a new line by the reason when one is given. The label is cut to the width
     * minus 8 pixels.
     */
    private void textButton(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int width, int height, Component text, Runnable action, boolean enabled, TraderControlSkin.Role role, Component disabledReason) {
        TraderControlSkin.draw(graphics, x, y, width, height, role,
                hover(x, y, width, height, mouseX, mouseY), false, enabled);
        Component label = TraderFrontendAssets.heading(Component.m_237113_(fitPixels(text.getString(), width - 8)));
        graphics.m_280614_(f_96547_, label, x + (width - f_96547_.m_92852_(label)) / 2,
                y + Math.max(2, (height - 8) / 2), enabled ? TEXT : DIM, false);
        control(x, y, width, height, action,
                disabledReason == null ? text : text.m_6881_().m_130946_("\n").m_7220_(disabledReason),
                enabled);
    }

    /**
     * Arrow button for pagers and category cycling. Its animated icon id includes the position, so
     * each button eases its own scale. Disabled buttons add the page_limit reason to their
     * tooltip.
     */
    private void iconButton(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int width, int height, DtcPixelIcons.Icon icon, Component tooltip, Runnable action, boolean enabled) {
        boolean hovered = hover(x, y, width, height, mouseX, mouseY);
        TraderControlSkin.draw(graphics, x, y, width, height, TraderControlSkin.Role.PAGER, hovered, false, enabled);
        drawAnimatedIcon(
                graphics,
                "pager:" + x + ":" + y,
                icon,
                x + width / 2,
                y + height / 2,
                1,
                width - 4,
                height - 4,
                hovered,
                enabled ? hovered ? ACCENT : TEXT : DIM);
        control(x, y, width, height, action, enabled
                ? tooltip
                : tooltip.m_6881_().m_130946_("\n")
                        .m_7220_(MissionBriefingPresentation.text(
                                "gui.b7_settlements.trader.reason.page_limit")),
                enabled);
    }

    /**
     * 14-pixel tier arrow; its disabled tooltip names the highest unlocked tier.
     */
    private void compactIconButton(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            int x,
            int y,
            DtcPixelIcons.Icon icon,
            Component tooltip,
            Runnable action,
            boolean enabled) {
        int size = 14;
        boolean hovered = hover(x, y, size, size, mouseX, mouseY);
        TraderControlSkin.draw(graphics, x, y, size, size, TraderControlSkin.Role.PAGER,
                hovered, false, enabled);
        DtcPixelIcons.drawCentered(
                graphics,
                icon,
                x + size / 2,
                y + size / 2,
                1,
                enabled ? ACCENT : DIM);
        control(x, y, size, size, action, enabled ? tooltip : tooltip.m_6881_().m_130946_("\n").m_7220_(
                Component.m_237110_("gui.b7_settlements.trader.reason.tier_limit",
                        f_97732_.opening().highestUnlockedTier())), enabled);
    }

    /**
     * Label on the left, value right-aligned. The value may use up to half the width but never
     * less than 24 pixels, and the label gets what remains less an 8-pixel gap. With a width of
     * 200, a 150-pixel value is cut to 100, leaving 92 for the label.
     */
    private void detailLine(GuiGraphics graphics, int x, int y, int width, Component label, String value) {
        int gap = 8;
        String fittedValue = fitPixels(value, Math.min(
                Math.max(24, f_96547_.m_92895_(value)), Math.max(24, width / 2)));
        int valueWidth = f_96547_.m_92895_(fittedValue);
        String fittedLabel = fitPixels(label.getString(), Math.max(8, width - valueWidth - gap));
        graphics.m_280614_(f_96547_, TraderFrontendAssets.body(Component.m_237113_(fittedLabel)), x, y, MUTED, false);
        graphics.m_280614_(f_96547_, TraderFrontendAssets.body(Component.m_237113_(fittedValue)), x + width - valueWidth, y, TEXT, false);
    }

    /**
     * Status line at the bottom: the listed outcomes are drawn in SUCCESS and every other status
     * in ERROR. The text key comes from the status name in lower case, with lastAmount formatted
     * as its argument.
     */
    private void renderStatus(GuiGraphics graphics) {
        int color = switch (f_97732_.status()) {
            case PURCHASED, SOLD, PENDING_DELIVERED, READY, MISSION_ACCEPTED, MISSION_REWARDED,
                    ROUTE_CLAIMED, ROUTE_ALREADY_CLAIMED -> SUCCESS;
            default -> ERROR;
        };
        Component text = Component.m_237110_(
                "gui.b7_settlements.trader.status." + f_97732_.status().name().toLowerCase(Locale.ROOT),
                TraderCurrencyFormat.amount(f_97732_.lastAmount()));
        graphics.m_280614_(f_96547_, TraderFrontendAssets.body(Component.m_237113_(fitPixels(text.getString(), layout.width() - 16))), 8, layout.height() - 15, color, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return mouseClicked(new MouseButtonEvent(mouseX, mouseY, button), false);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return mouseReleased(new MouseButtonEvent(mouseX, mouseY, button));
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double draggedX, double draggedY) {
        return mouseDragged(new MouseButtonEvent(mouseX, mouseY, button), draggedX, draggedY);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        return keyPressed(new KeyEvent(key, scan, modifiers));
    }

    /**
     * Left clicks are resolved in this order: the reading area, the offer description including an
     * 8-pixel strip to its right that holds the scrollbar, then hotspots from the topmost down. A
     * click in the strip starts thumb dragging when the content can scroll. A hotspot click always
     * takes focus and consumes the click, but runs its action only when enabled. Anything else,
     * including other buttons, clears keyboardFocus and goes to the inherited handler in logical
     * coordinates.
     */
    private boolean mouseClicked(MouseButtonEvent rawEvent, boolean wasDoubleClick) {
        var event = layout.scaled() ? logicalEvent(rawEvent) : rawEvent;
        if (event.button() == 0) {
            offerDetailFocused = false;
            // readingArea is panel-relative, so the offsets are subtracted from the logical click.
            if (readingArea != null && readingArea.contains(event.x() - f_97735_, event.y() - f_97736_)) {
                focusControl("reading_detail");
                return true;
            }
            if (tab == Tab.BUY && selectedOffer >= 0 && !rewardMode()
                    && (!layout.compact() || compactDetails)) {
                var content = TraderOfferDetailLayout.of(layout).content();
                double panelX = event.x() - f_97735_;
                double panelY = event.y() - f_97736_;
                if (panelX >= content.x() && panelX < content.right() + 8
                        && panelY >= content.y() && panelY < content.bottom()) {
                    m_7522_(null);
                    offerDetailFocused = true;
                    keyboardFocus = "offer_detail";
                    draggingDetailScroll = panelX >= content.right()
                            && TraderOfferDetailLayout.maxScroll(offerDetailContentHeight, content.height()) > 0;
                    if (draggingDetailScroll) {
                        dragDetailScroll(event.y());
                    }
                    return true;
                }
            }
            for (int i = hotspots.size() - 1; i >= 0; i--) {
                var hotspot = hotspots.get(i);
                if (hotspot.contains(event.x(), event.y())) {
                    focusControl(hotspot.id());
                    // focusControl marks keyboard navigation; a mouse click resets it so tooltips
                    // keep following the cursor.
                    keyboardNavigation = false;
                    if (!hotspot.enabled) {
                        return true;
                    }
                    if (hotspot.feedback == HotspotFeedback.CONTROL) {
                        TraderUiSounds.playOpenTick();
                    } else {
                        TraderUiSounds.playHoverTick();
                    }
                    hotspot.action.run();
                    return true;
                }
            }
        }
        keyboardFocus = "";
        return super.m_6375_(event.x(), event.y(), event.button());
    }

    /**
     * Ends a thumb drag on any left release, wherever the cursor is, and swallows that release.
     */
    private boolean mouseReleased(MouseButtonEvent rawEvent) {
        if (draggingDetailScroll && rawEvent.button() == 0) {
            draggingDetailScroll = false;
            return true;
        }
        var event = layout.scaled() ? logicalEvent(rawEvent) : rawEvent;
        return super.m_6348_(event.x(), event.y(), event.button());
    }

    /**
     * While dragging the thumb only y matters, and it is converted to logical space here. Other
     * drags go to the inherited handler, with deltas divided by the scale in scaled layouts: a
     * 10-pixel drag at scale 0.5 becomes 20 logical pixels.
     */
    private boolean mouseDragged(MouseButtonEvent rawEvent, double dragX, double dragY) {
        if (draggingDetailScroll && rawEvent.button() == 0) {
            dragDetailScroll(layout.scaled() ? logicalMouseY(rawEvent.y()) : rawEvent.y());
            return true;
        }
        if (!layout.scaled()) {
            return super.m_7979_(rawEvent.x(), rawEvent.y(), rawEvent.button(), dragX, dragY);
        }
        var event = logicalEvent(rawEvent);
        return super.m_7979_(
                event.x(),
                event.y(),
                event.button(),
                dragX / layout.scale(),
                dragY / layout.scale());
    }

    /**
     * Forwards movement in logical coordinates when the layout is scaled.
     */
    @Override
    public void m_94757_(double mouseX, double mouseY) {
        // Mouse movement ends keyboard navigation.
        keyboardNavigation = false;
        if (layout.scaled()) {
            super.m_94757_(logicalMouseX(mouseX), logicalMouseY(mouseY));
        } else {
            super.m_94757_(mouseX, mouseY);
        }
    }

    /**
     * Reads the menu's reported status and reply revision and settles local state from them. This
     * covers the abandon dialog's answer, a sell selection whose slot changed or lost its price, a
     * tier switch, and the three pending requests. A confirmed route claim or accepted mission
     * calls m_6915_ on the player and returns at once, so the checks after it do not run in that
     * call.
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();
        boolean abandoned = f_97732_.status() == TraderMenu.Status.MISSION_ABANDONED;
        // missionAbandoned only becomes true when the status is MISSION_ABANDONED, so a
        // MISSION_UNAVAILABLE reply leaves it false.
        if (abandonConfirmation.answer(f_97732_.replyRevision(), abandoned,
                f_97732_.status() == TraderMenu.Status.MISSION_UNAVAILABLE)) {
            missionAbandoned = abandoned;
            m_232761_();
        }
        if (selectedSellSlot >= 0) {
            if (selectedSellSlot >= menuPlayerInventory().f_35974_.size()
                    || !ItemStack.m_150942_(selectedSellItem,
                            menuPlayerInventory().f_35974_.get(selectedSellSlot))
                    || f_97732_.quoteSale(menuPlayerInventory().f_35974_.get(selectedSellSlot)) <= 0) {
                selectedSellSlot = -1;
                selectedSellItem = ItemStack.f_41583_;
                if (saleQuantity != null) {
                    saleQuantity.f_93624_ = false;
                }
            }
        }
        // A tier switch invalidates indices into the offer and mission lists, so paging and both
        // selections reset.
        if (lastSelectedTier != f_97732_.selectedTier()) {
            lastSelectedTier = f_97732_.selectedTier();
            page = 0;
            selectOffer(-1);
            selectedMissionPreview = -1;
        }
        if (pendingRouteClaim) {
            if (f_97732_.status() == TraderMenu.Status.ROUTE_CLAIMED
                    || f_97732_.status() == TraderMenu.Status.ROUTE_ALREADY_CLAIMED) {
                pendingRouteClaim = false;
                if (f_96541_.f_91074_ != null) {
                    f_96541_.f_91074_.m_6915_();
                }
                return;
            } else if (f_97732_.status() == TraderMenu.Status.ROUTE_UNAVAILABLE) {
                pendingRouteClaim = false;
            }
        }
        if (pendingMissionSelection) {
            if (f_97732_.status() == TraderMenu.Status.MISSION_ACCEPTED) {
                pendingMissionSelection = false;
                if (f_96541_.f_91074_ != null) {
                    f_96541_.f_91074_.m_6915_();
                }
                return;
            } else if (f_97732_.status() == TraderMenu.Status.MISSION_ACTIVE
                    || f_97732_.status() == TraderMenu.Status.MISSION_UNAVAILABLE
                    || f_97732_.status() == TraderMenu.Status.STOCK_CHANGED) {
                pendingMissionSelection = false;
            }
        }
        if (pendingRewardClaim) {
            // Once the reward is confirmed, the screen leaves reward mode for the Buy tab and
            // rebuilds its editors.
            if (f_97732_.status() == TraderMenu.Status.MISSION_REWARDED) {
                pendingRewardClaim = false;
                rewardAccepted = true;
                tab = Tab.BUY;
                page = 0;
                m_232761_();
            } else if (f_97732_.status() == TraderMenu.Status.MISSION_UNAVAILABLE) {
                pendingRewardClaim = false;
            }
        }
    }

    /**
     * Wheel input goes first to the reading area under the cursor; while the abandon dialog shows
     * it then goes nowhere. Otherwise it goes to the offer description and its scrollbar strip,
     * and finally to the current grid, where it turns pages. One wheel step scrolls 18 pixels of
     * reading text or 24 of description, and wheel-up turns to the previous page.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double scaledMouseX = layout.scaled() ? logicalMouseX(mouseX) : mouseX;
        double scaledMouseY = layout.scaled() ? logicalMouseY(mouseY) : mouseY;
        if (readingArea != null && readingArea.contains(
                scaledMouseX - f_97735_, scaledMouseY - f_97736_)) {
            readingScroll = TraderOfferDetailLayout.scroll(
                    readingScroll, (int) Math.round(-delta * 18.0D), readingContentHeight, readingArea.height());
            return true;
        }
        if (abandonConfirmation.visible()) {
            return true;
        }
        if (tab == Tab.BUY && selectedOffer >= 0 && !rewardMode()
                && (!layout.compact() || compactDetails)) {
            var content = TraderOfferDetailLayout.of(layout).content();
            if (insideAbsolute(content.x(), content.y(), content.width() + 8,
                    content.height(), scaledMouseX, scaledMouseY)) {
                offerDetailScroll = TraderOfferDetailLayout.scroll(
                        offerDetailScroll, (int) Math.round(-delta * 24.0D),
                        offerDetailContentHeight, content.height());
                return true;
            }
        }
        // Paging only happens with more than one page, so a single-page grid passes the wheel on.
        if (insideAbsolute(gridX, gridY, gridWidth, gridHeight, scaledMouseX, scaledMouseY) && currentPages > 1 && delta != 0.0D) {
            page = delta > 0.0D ? Math.max(0, page - 1) : Math.min(currentPages - 1, page + 1);
            return true;
        }
        return super.m_6050_(scaledMouseX, scaledMouseY, delta);
    }

    /**
     * Keys are handled in a fixed order. First comes Tab focus cycling, then Escape in the abandon
     * dialog and reading-area scrolling. Next are arrow and Enter navigation when no editor or
     * description holds the keys, and Enter in the quantity editors to sell or buy. Description
     * scrolling follows, and last the inventory key is swallowed. Tab comes first so it works in
     * every mode, including the dialog.
     */
    private boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_TAB) {
            focusControl(TraderFocusNavigation.tab(
                    focusTargets(), currentFocus(), event.hasShiftDown()));
            return true;
        }
        // A pending abandon ignores Escape here and lets the key fall through to the later checks.
        if (event.isEscape() && abandonConfirmation.visible() && !abandonConfirmation.pending()) {
            abandonConfirmation.keep();
            m_232761_();
            return true;
        }
        if (keyboardFocus.equals("reading_detail") && readingArea != null) {
            int line = readingDelta(event.key(), readingArea.height());
            if (line != 0) {
                readingScroll = TraderOfferDetailLayout.scroll(
                        readingScroll, line, readingContentHeight, readingArea.height());
                return true;
            }
        }
        // The native EditBox must own arrow, Home and End while it is active; otherwise moving
        // through the numeric purchase quantity would unexpectedly leave the field.
        if (!(m_7222_() instanceof EditBox) && !offerDetailFocused) {
            int dx = event.key() == GLFW.GLFW_KEY_LEFT ? -1
                    : event.key() == GLFW.GLFW_KEY_RIGHT ? 1 : 0;
            int dy = event.key() == GLFW.GLFW_KEY_UP ? -1
                    : event.key() == GLFW.GLFW_KEY_DOWN ? 1 : 0;
            if (dx != 0 || dy != 0) {
                focusControl(TraderFocusNavigation.arrow(focusTargets(), currentFocus(), dx, dy));
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER
                    || event.key() == GLFW.GLFW_KEY_SPACE) {
                var focused = focusedHotspot();
                // A disabled focused control still consumes the key, so Enter on it does nothing
                // else.
                if (focused != null) {
                    if (focused.enabled) {
                        TraderUiSounds.playOpenTick();
                        focused.action.run();
                    }
                    return true;
                }
            }
        }
        // Enter in the sale editor sells the typed amount; sell() repeats every check itself.
        if (tab == Tab.SELL && saleQuantity != null && saleQuantity.m_93696_()) {
            if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
                sell(selectedSellSlot, TraderPurchaseMath.quantity(saleQuantityText));
                return true;
            }
        }
        if (tab == Tab.BUY && selectedOffer >= 0 && !rewardMode()
                && (!layout.compact() || compactDetails)) {
            if (purchaseQuantity != null && purchaseQuantity.m_93696_()) {
                if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
                    buy(selectedOffer, TraderPurchaseMath.quantity(purchaseQuantityText));
                    return true;
                }
            }
            if (offerDetailFocused && !(m_7222_() instanceof EditBox)) {
                var content = TraderOfferDetailLayout.of(layout).content();
                int delta = switch (event.key()) {
                    case GLFW.GLFW_KEY_DOWN -> 12;
                    case GLFW.GLFW_KEY_UP -> -12;
                    case GLFW.GLFW_KEY_PAGE_DOWN -> content.height();
                    case GLFW.GLFW_KEY_PAGE_UP -> -content.height();
                    case GLFW.GLFW_KEY_HOME -> -Integer.MAX_VALUE;
                    case GLFW.GLFW_KEY_END -> Integer.MAX_VALUE;
                    default -> 0;
                };
                if (delta != 0) {
                    offerDetailScroll = TraderOfferDetailLayout.scroll(
                            offerDetailScroll, delta, offerDetailContentHeight, content.height());
                    return true;
                }
            }
        }
        // The inventory key must not close the screen; a focused editor receives it as input.
        if (!event.isEscape() && f_96541_.f_91066_.f_92092_.m_90832_(event.key(), event.scancode())) {
            if (search != null && search.m_93696_()) {
                search.m_7933_(event.key(), event.scancode(), event.modifiers());
            } else if (purchaseQuantity != null && purchaseQuantity.m_93696_()) {
                purchaseQuantity.m_7933_(event.key(), event.scancode(), event.modifiers());
            } else if (saleQuantity != null && saleQuantity.m_93696_()) {
                saleQuantity.m_7933_(event.key(), event.scancode(), event.modifiers());
            }
            return true;
        }
        return super.m_7933_(event.key(), event.scancode(), event.modifiers());
    }

    /**
     * Switching tabs resets paging, all selections, the compact detail view and the reading
     * scroll, then rebuilds the editors for the new tab. Reselecting the current tab keeps
     * everything.
     */
    private void selectTab(Tab selected) {
        if (tab != selected) {
            tab = selected;
            page = 0;
            selectOffer(-1);
            selectedSellSlot = -1;
            selectedSellItem = ItemStack.f_41583_;
            selectedMissionPreview = -1;
            compactDetails = false;
            readingScroll = 0;
            m_232761_();
        }
    }

    /**
     * Sends a purchase only while all of these hold: this screen is open, the player's open
     * container is this menu, and the Buy tab shows outside reward mode. The offer must still be
     * the one selected at the current tier and affordable in the given quantity. Every button and
     * Enter path ends here, so these checks also cover clicks on hotspots from an older frame.
     */
    private void buy(int offerIndex, int quantity) {
        if (f_96541_.f_91080_ == this && f_96541_.f_91074_ != null && f_96541_.m_91403_() != null
                && f_96541_.f_91074_.f_36096_ == f_97732_ && tab == Tab.BUY && !rewardMode()
                && offerIndex == selectedOffer
                && selectedOfferTier == f_97732_.selectedTier()
                && offerIndex >= 0 && offerIndex < f_97732_.selectedOffers().size()
                && canBuy(f_97732_.selectedOffers().get(offerIndex), quantity)) {
            PacketDistributor.sendToServer(new TraderBuyPayload(
                    f_97732_.f_38840_, f_97732_.selectedTier(), offerIndex, quantity));
        }
    }

    /**
     * Sends a sale as one operation number, 5_000 + slot * 64 + amount - 1, where amount is
     * limited to 1..64 before completion. Slot 3 with amount 10 gives 5_000 + 192 + 9 = 5_201. The
     * slot must still hold selectedSellItem, and the amount completed by completeSaleQuantity must
     * pass TraderActionAvailability.sell.
     */
    private void sell(int slot, int amount) {
        if (f_96541_.f_91080_ == this && f_96541_.f_91074_ != null && f_96541_.f_91072_ != null
                && f_96541_.f_91074_.f_36096_ == f_97732_ && tab == Tab.SELL && slot == selectedSellSlot
                && slot >= 0 && slot < menuPlayerInventory().f_35974_.size()
                && amount > 0 && amount <= 64) {
            var stack = menuPlayerInventory().f_35974_.get(slot);
            if (ItemStack.m_150942_(selectedSellItem, stack)) {
                amount = f_97732_.completeSaleQuantity(stack, amount);
                if (TraderActionAvailability.sell(
                        true, f_97732_.quoteSale(stack, amount), stack.m_41613_(),
                        amount, 64).allowed()) {
                    f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 5_000 + slot * 64 + amount - 1);
                }
            }
        }
    }

    /**
     * Sends 10_000 + missionIndex once; pendingMissionSelection blocks repeats until m_181908_
     * sees an accepting or refusing status.
     */
    private void acceptMission(int missionIndex) {
        if (!pendingMissionSelection) {
            pendingMissionSelection = true;
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 10_000 + missionIndex);
        }
    }

    /**
     * With one reward to choose, the plain instruction shows. With two, it asks for two picks and,
     * after the first pick, names the first picked item.
     */
    Component rewardInstruction(TraderMenuData.ActiveMissionView active) {
        if (active.rewardChoiceCount() == 1) {
            return MissionBriefingPresentation.text("gui.b7_settlements.trader.reward_instruction");
        }
        int first = rewardSelection.first();
        return first == -1
                ? MissionBriefingPresentation.text("gui.b7_settlements.trader.reward_choose_two")
                : Component.m_237110_("gui.b7_settlements.trader.reward_choose_second",
                        playerFacingName(stack(active.itemChoices().get(first))));
    }

    /**
     * Key for each card's button: accept when one choice is needed. Otherwise it is unselect on
     * the card already picked, select while nothing is picked, and accept_pair on any other card
     * once a first pick exists.
     */
    String rewardButtonKey(int choice, TraderMenuData.ActiveMissionView active) {
        if (active.rewardChoiceCount() == 1) {
            return "gui.b7_settlements.trader.reward_accept";
        }
        if (rewardSelection.first() == choice) {
            return "gui.b7_settlements.trader.reward_unselect";
        }
        if (rewardSelection.first() == -1) {
            return "gui.b7_settlements.trader.reward_select";
        }
        return "gui.b7_settlements.trader.reward_accept_pair";
    }

    /**
     * Refuses while a claim is pending, without a claimable mission, for an index outside the
     * choices, or when the player's open container is not this menu. rewardSelection.choose
     * decides whether this click completes a choice; an empty result sends nothing. A single
     * choice sends 11_000 + first. A pair sends 14_000 + first * 5 + second, so picks 1 and 3 give
     * 14_008.
     */
    void claim(int rewardIndex) {
        var active = f_97732_.opening().activeMission();
        if (pendingRewardClaim || active == null || !active.phase().equals("REWARD_AVAILABLE")
                || rewardIndex < 0 || rewardIndex >= active.itemChoices().size()
                || f_96541_.f_91074_ == null || f_96541_.f_91072_ == null
                || f_96541_.f_91074_.f_36096_ != f_97732_) {
            return;
        }
        var decision = rewardSelection.choose(rewardIndex, active.rewardChoiceCount());
        if (decision.isEmpty()) {
            return;
        }
        var selection = decision.orElseThrow();
        pendingRewardClaim = true;
        int operation = selection.second() == -1
                ? 11_000 + selection.first()
                : 14_000 + selection.first() * 5 + selection.second();
        f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, operation);
    }

    /**
     * Only opens the confirmation for the mission's uuid and rebuilds; nothing is sent until
     * confirmAbandonMission.
     */
    private void abandonMission() {
        var active = f_97732_.opening().activeMission();
        if (active == null || missionAbandoned || f_96541_.f_91074_ == null
                || f_96541_.f_91072_ == null) {
            return;
        }
        abandonConfirmation.open(active.missionUuid());
        m_232761_();
    }

    /**
     * Sends 12_000 only when abandonConfirmation.send accepts the same mission uuid at the current
     * reply revision and the usual screen and container checks pass.
     */
    private void confirmAbandonMission() {
        var active = f_97732_.opening().activeMission();
        if (active == null || f_96541_.f_91080_ != this || f_96541_.f_91074_ == null
                || f_96541_.f_91072_ == null || f_96541_.f_91074_.f_36096_ != f_97732_
                || missionAbandoned
                || !abandonConfirmation.send(active.missionUuid(), f_97732_.replyRevision())) {
            return;
        }
        f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 12_000);
    }

    /**
     * The tier arrows send 13_000 for previous and 13_001 for next; local selections reset in
     * m_181908_ once f_97732_.selectedTier() changes.
     */
    private void previousTier() {
        f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 13_000);
    }

    private void nextTier() {
        f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 13_001);
    }

    /**
     * Route claim sends 13_002 once; m_181908_ clears the pending flag on a claimed or unavailable
     * status.
     */
    private void claimRoute() {
        if (!pendingRouteClaim) {
            pendingRouteClaim = true;
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 13_002);
        }
    }

    /**
     * Returns indices into selectedOffers() that pass the category filter and match the query. The
     * query is trimmed and lower-cased, then tested through ItemSearchApi.matches against the
     * localized name and the raw item id. Indices stay in offer order, and the returned list
     * cannot be modified.
     */
    private List<Integer> filteredOffers() {
        String query = searchText.trim().toLowerCase(Locale.ROOT);
        ArrayList<Integer> indices = new ArrayList<>();
        for (int i = 0; i < f_97732_.selectedOffers().size(); i++) {
            var offer = f_97732_.selectedOffers().get(i);
            if (!category.equals("all") && !category.equals(offer.category())) {
                continue;
            }
            String name = playerFacingName(stack(offer.itemId())).getString().toLowerCase(Locale.ROOT);
            if (ItemSearchApi.matches(query, new String[]{name, offer.itemId()})) {
                indices.add(i);
            }
        }
        return List.copyOf(indices);
    }

    /**
     * Inventory slot indices holding a non-empty stack with a positive sale quote, in slot order.
     */
    private List<Integer> sellableSlots() {
        ArrayList<Integer> result = new ArrayList<>();
        NonNullList<ItemStack> inventoryStacks = menuPlayerInventory().f_35974_;
        for (int i = 0; i < inventoryStacks.size(); i++) {
            var stack = inventoryStacks.get(i);
            if (!stack.m_41619_() && f_97732_.quoteSale(stack) > 0) {
                result.add(i);
            }
        }
        return List.copyOf(result);
    }

    /**
     * A null or blank rarity uses the unknown key; any other value is stripped and lower-cased
     * into the key.
     */
    static String localizedRarity(String rarity) {
        String key = rarity == null || rarity.isBlank()
                ? "unknown"
                : rarity.strip().toLowerCase(Locale.ROOT);
        return MissionBriefingPresentation.text(
                "gui.b7_settlements.trader.rarity." + key).getString();
    }

    /**
     * Turns a "|"-separated list of facts, each a code optionally followed by a space and an
     * amount, into localized labels. For "DMG 7 | XYZ 2 | HEAL", the result is the damage label
     * with " 7", the unchanged "XYZ 2", and the bare healing label, joined by "  |  ". Blank parts
     * are skipped, and null or blank input gives an empty string.
     */
    static String localizedStats(String assessmentFacts) {
        if (assessmentFacts == null || assessmentFacts.isBlank()) {
            return "";
        }
        ArrayList<String> lines = new ArrayList<>();
        for (String fact : assessmentFacts.split("\\s*\\|\\s*")) {
            String value = fact.strip();
            if (value.isEmpty()) {
                continue;
            }
            int separator = value.indexOf(' ');
            String code = separator < 0 ? value : value.substring(0, separator);
            String amount = separator < 0 ? "" : value.substring(separator + 1).strip();
            String statKey = switch (code) {
                case "DMG" -> "damage";
                case "ARM" -> "armor";
                case "DUR" -> "durability";
                case "FOOD" -> "nutrition";
                case "HYD" -> "hydration";
                case "TECH" -> "technology";
                case "HEAL" -> "healing";
                case "PLACE" -> "placeable";
                default -> "";
            };
            if (statKey.isEmpty()) {
                // Unknown codes are shown as written.
                lines.add(value);
            } else {
                String label = MissionBriefingPresentation.text(
                        "gui.b7_settlements.trader.stat." + statKey).getString();
                lines.add(amount.isEmpty() ? label : label + " " + amount);
            }
        }
        return String.join("  |  ", lines);
    }

    /**
     * The local player's inventory; the sell grid, the selections and sell() all index its
     * f_35974_ stack list by slot.
     */
    private Inventory menuPlayerInventory() {
        return f_96541_.f_91074_.m_150109_();
    }

    /**
     * Resolves an item id to a one-item stack, and an unknown id gives the empty stack. An id the
     * ResourceLocation constructor cannot parse throws there, and the catch turns that into the
     * empty stack as well.
     */
    static ItemStack stack(String id) {
        try {
            Item item = BuiltInRegistries.f_257033_.m_6612_(new ResourceLocation(id)).orElse(null);
            return item == null ? ItemStack.f_41583_ : new ItemStack(item);
        }
        catch (RuntimeException exception) {
            return ItemStack.f_41583_;
        }
    }

    /**
     * Empty stacks, such as those from unresolved ids, show the unavailable-item text.
     */
    static Component playerFacingName(ItemStack stack) {
        return stack.m_41619_()
                ? MissionBriefingPresentation.text("gui.b7_settlements.trader.unavailable_item")
                : stack.m_41786_();
    }

    /**
     * Mouse positions arrive in logical coordinates and are converted back to screen pixels to
     * match the reset matrix.
     */
    void renderItemTooltip(GuiGraphics graphics, ItemStack stack, int mouseX, int mouseY) {
        // Tooltips are placed in screen pixels, so the label-pass transform is cleared first.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85850_().m_252922_().identity();
        try {
            graphics.m_280153_(f_96547_, stack, presentationMouseX(mouseX), presentationMouseY(mouseY));
        }
        finally {
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * Scales around the given top-left corner; a scale of 3 turns the 16-pixel item into 48
     * pixels, leaving 6 on each side of the 60-pixel showcase.
     */
    private void drawLargeItem(GuiGraphics graphics, ItemStack stack, int x, int y, float scale) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0f);
        graphics.m_280168_().m_85841_(scale, scale, 1f);
        graphics.m_280203_(stack, 0, 0);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Pixel-icon-only variant with no symbol.
     */
    private void drawAnimatedIcon(
            GuiGraphics graphics,
            String id,
            DtcPixelIcons.Icon icon,
            int centreX,
            int centreY,
            int pixelScale,
            int maxWidth,
            int maxHeight,
            boolean hovered,
            int color) {
        drawAnimatedIcon(graphics, id, icon, null, centreX, centreY, pixelScale, maxWidth, maxHeight, hovered, color);
    }

    /**
     * Moves the stored scale 38 percent of the way to its target each frame, so going from 1.0 to
     * a hover target of 1.08 gives 1.0304 after one frame. The target is capped by how far the
     * icon fits its box, so an 18-pixel icon in an 18-pixel box stays at 1.0 even when hovered.
     * The symbol is drawn at the icon's pixel width, with the pixel icon as the fallback.
     */
    private void drawAnimatedIcon(
            GuiGraphics graphics,
            String id,
            DtcPixelIcons.Icon icon,
            TraderItemSymbols.Symbol symbol,
            int centreX,
            int centreY,
            int pixelScale,
            int maxWidth,
            int maxHeight,
            boolean hovered,
            int color) {
        // Ease the icon scale toward its target each frame; hover enlarges it slightly.
        float current = iconScales.getOrDefault(id, 1.0F);
        float target = Math.min(hovered ? ICON_HOVER_SCALE : 1.0F, Math.min(
                (float) maxWidth / (icon.width() * pixelScale),
                (float) maxHeight / (icon.height() * pixelScale)));
        current += (target - current) * 0.38F;
        iconScales.put(id, current);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centreX, centreY, 0f);
        graphics.m_280168_().m_85841_(current, current, 1f);
        if (symbol == null || !TraderItemSymbols.draw(graphics, symbol, 0, 0,
                icon.width() * pixelScale)) {
            DtcPixelIcons.drawCenteredDetailed(graphics, icon, 0, 0, pixelScale, color);
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * Maps a screen-space click into logical space: with viewportLeft 40 and scale 0.5, x 140
     * becomes (140 - 40) / 0.5 = 200.
     */
    private MouseButtonEvent logicalEvent(MouseButtonEvent event) {
        return new MouseButtonEvent(
                (event.x() - layout.viewportLeft()) / layout.scale(),
                (event.y() - layout.viewportTop()) / layout.scale(),
                event.buttonInfo());
    }

    /**
     * Floored to whole logical pixels for hover tests during drawing.
     */
    private int logicalMouseX(double mouseX) {
        return (int) Math.floor((mouseX - layout.viewportLeft()) / layout.scale());
    }

    private int logicalMouseY(double mouseY) {
        return (int) Math.floor((mouseY - layout.viewportTop()) / layout.scale());
    }

    /**
     * Inverse of logicalMouseX: logical 200 with viewportLeft 40 and scale 0.5 returns 40 + 200 *
     * 0.5 = 140.
     */
    int presentationMouseX(double mouseX) {
        return layout.scaled()
                ? (int) Math.round(layout.viewportLeft() + mouseX * layout.scale())
                : (int) Math.round(mouseX);
    }

    int presentationMouseY(double mouseY) {
        return layout.scaled()
                ? (int) Math.round(layout.viewportTop() + mouseY * layout.scale())
                : (int) Math.round(mouseY);
    }

    /**
     * SELECTION hotspots are for rows and cells. They get no hover tick, no hover tooltip on the
     * Buy tab, and a hover tick rather than the open tick when clicked. Coordinates are stored
     * absolute.
     */
    private void hot(int x, int y, int width, int height, Runnable action, Component tooltip, boolean enabled) {
        hotspots.add(new Hotspot(f_97735_ + x, f_97736_ + y, width, height, action, tooltip,
                enabled, HotspotFeedback.SELECTION));
    }

    /**
     * CONTROL hotspots are for buttons and tabs: hover tick, narration, and the open tick when
     * clicked.
     */
    private void control(int x, int y, int width, int height, Runnable action, Component tooltip, boolean enabled) {
        hotspots.add(new Hotspot(f_97735_ + x, f_97736_ + y, width, height, action, tooltip,
                enabled, HotspotFeedback.CONTROL));
    }

    boolean hover(int x, int y, int width, int height, double mouseX, double mouseY) {
        return insideAbsolute(x, y, width, height, mouseX, mouseY);
    }

    /**
     * Half-open test against a panel-relative rectangle: a 10-pixel control at x 0 covers logical
     * x from f_97735_ up to, but not including, f_97735_ + 10.
     */
    private boolean insideAbsolute(int x, int y, int width, int height, double mouseX, double mouseY) {
        return mouseX >= f_97735_ + x && mouseX < f_97735_ + x + width
                && mouseY >= f_97736_ + y && mouseY < f_97736_ + y + height;
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it drops characters from the end until
     * the remainder plus an ellipsis fits, or returns an empty string when not even one character
     * does. Each step measures the whole candidate, so long strings cost one measurement per
     * removed character.
     */
    private String fitPixels(String text, int width) {
        if (f_96547_.m_92895_(text) <= width) {
            return text;
        }
        String ellipsis = "…";
        int end = text.length();
        while (end > 0 && f_96547_.m_92895_(text.substring(0, end) + ellipsis) > width) {
            end--;
        }
        return end == 0 ? "" : text.substring(0, end) + ellipsis;
    }

    /**
     * Same cutting rule as fitPixels, but measured with heading styling applied, and the width is
     * at least 1.
     */
    Component fittedHeading(String text, int width) {
        int maximumWidth = Math.max(1, width);
        Component heading = TraderFrontendAssets.heading(Component.m_237113_(text));
        if (f_96547_.m_92852_(heading) <= maximumWidth) {
            return heading;
        }
        String ellipsis = "…";
        for (int end = text.length(); end > 0; end--) {
            var candidate = TraderFrontendAssets.heading(
                    Component.m_237113_(text.substring(0, end) + ellipsis));
            if (f_96547_.m_92852_(candidate) <= maximumWidth) {
                return candidate;
            }
        }
        return Component.m_237119_();
    }

    private static String fit(String text, int limit) {
        return text.length() <= limit ? text : text.substring(0, limit - 1) + "…";
    }

    /**
     * Converts day-time ticks to a 24-hour clock where tick 0 reads 06:00. 1000 ticks are 60
     * minutes, so tick 0 gives 360 minutes, 06:00, and tick 18000 gives 1080 + 360 = 1440, which
     * wraps to 00:00.
     */
    private static String clock(int dayTimeTicks) {
        int minute = Math.floorMod(dayTimeTicks * 60 / 1_000 + 360, 1_440);
        return String.format(Locale.ROOT, "%02d:%02d", minute / 60, minute % 60);
    }

    /**
     * Time left until the start of targetDay, shown as days, hours and minutes. With targetDay 22,
     * worldDay 20 and day time 6000, 48000 - 6000 = 42000 ticks remain; that is 2520 minutes,
     * shown as "1T 18:00". A target in the past clamps to "0T 00:00".
     */
    static String countdown(int targetDay, int worldDay, int currentDayTime) {
        long remainingTicks = Math.max(0L,
                (long) (targetDay - worldDay) * 24_000L - Math.floorMod(currentDayTime, 24_000));
        // 24000 ticks make one in-game day of 24 hours.
        long displayedMinutes = remainingTicks * 24L * 60L / 24_000L;
        long days = displayedMinutes / 1_440L;
        long hours = displayedMinutes / 60L % 24L;
        long minutes = displayedMinutes % 60L;
        return String.format(Locale.ROOT, "%dT %02d:%02d", days, hours, minutes);
    }

    /**
     * Pixel icon per category, with ALL for "all" and for any unknown name.
     */
    private static DtcPixelIcons.Icon categoryIcon(String category) {
        return switch (category) {
            case "food" -> DtcPixelIcons.Icon.FOOD;
            case "drink" -> DtcPixelIcons.Icon.DRINK;
            case "medicine" -> DtcPixelIcons.Icon.MEDICINE;
            case "tool" -> DtcPixelIcons.Icon.TOOL;
            case "weapon" -> DtcPixelIcons.Icon.WEAPON;
            case "armor" -> DtcPixelIcons.Icon.ARMOR;
            case "furniture" -> DtcPixelIcons.Icon.FURNITURE;
            default -> DtcPixelIcons.Icon.ALL;
        };
    }

    /**
     * The badge sits on a plate in the lower right of the house icon, from x + 11 to x + 21.
     */
    private void drawTraderHouse(GuiGraphics graphics, String biome, int x, int y, int color) {
        // Regular traders get no biome badge on their house icon.
        DtcPixelIcons.drawDetailed(graphics, DtcPixelIcons.Icon.TRADER, x, y, 2, color);
        var badge = biomeIcon(biome);
        if (badge != DtcPixelIcons.Icon.TRADER) {
            graphics.m_280509_(x + 11, y + 11, x + 21, y + 21, BADGE_PLATE);
            DtcPixelIcons.draw(graphics, badge, x + 12, y + 12, 1, color);
        }
    }

    /**
     * Maps a destination's symbol string to a badge. Any other value maps to TRADER, which
     * drawTraderHouse treats as no badge.
     */
    static DtcPixelIcons.Icon biomeIcon(String biome) {
        return switch (biome) {
            case "PINE_TRADER" -> DtcPixelIcons.Icon.PINE;
            case "SMOKE_TRADER" -> DtcPixelIcons.Icon.SMOKE;
            case "SUN_TRADER" -> DtcPixelIcons.Icon.SUN;
            case "SNOWFLAKE_TRADER" -> DtcPixelIcons.Icon.SNOWFLAKE;
            case "RADIATION_TRADER" -> DtcPixelIcons.Icon.RADIATION;
            default -> DtcPixelIcons.Icon.TRADER;
        };
    }

    /**
     * Tier colours come from TierPaletteApi, so every tier display on this screen uses the same
     * palette.
     */
    static int tierColor(int tier) {
        return TierPaletteApi.argbColor(tier);
    }

    private static void portScissor(GuiGraphics graphics, int left, int top, int right, int bottom) {
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        Vector3f leftTop = pose.transformPosition(left, top, 0.0F, new Vector3f());
        Vector3f rightBottom = pose.transformPosition(right, bottom, 0.0F, new Vector3f());
        int x = Mth.m_14143_(leftTop.x);
        int y = Mth.m_14143_(leftTop.y);
        graphics.m_280588_(x, y, x + Mth.m_14143_(rightBottom.x - leftTop.x),
                y + Mth.m_14143_(rightBottom.y - leftTop.y));
    }

    /**
     * Bicycle variant of the route claim; it shares pendingRouteClaim with claimRoute, so only one
     * of the two requests is in flight at a time.
     */
    private void claimBikeRoute() {
        if (!pendingRouteClaim) {
            pendingRouteClaim = true;
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 13_003);
        }
    }

    /**
     * When TraderRouteBicycle.visible accepts the route offer, two claim buttons are drawn instead
     * of one. In wide layouts the bicycle button takes the same width to the left of the plain
     * one. In compact layouts the width is split: 100 pixels become 47 for the plain button and 47
     * for the bicycle button, which starts at x + 53.
     */
    private void routeClaimButtons(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int width, int height, Component plain, Runnable claim, boolean enabled) {
        if (!TraderRouteBicycle.visible(f_97732_.opening().routeOffer())) {
            primaryActionButton(graphics, mouseX, mouseY, x, y, width, height, plain, claim, enabled);
            return;
        }
        // Wide layouts put the bicycle button left of the plain claim; compact layouts split the width.
        int bicycleX = x - width - 6;
        int bicycleWidth = width;
        if (layout.compact()) {
            bicycleWidth = (width - 6) / 2;
            width = width - bicycleWidth - 6;
            bicycleX = x + width + 6;
        }
        primaryActionButton(
                graphics, mouseX, mouseY, x, y, width, height,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.claim_route_plain"),
                claim, enabled);
        primaryActionButton(
                graphics, mouseX, mouseY, bicycleX, y, bicycleWidth, height,
                MissionBriefingPresentation.text("gui.b7_settlements.trader.claim_route_bicycle"),
                this::claimBikeRoute, enabled);
    }

    /**
     * Order matters: renderTabs puts the first two values in the trade group and the rest in the
     * progression group.
     */
    private enum Tab {
        BUY("gui.b7_settlements.trader.tab.buy", DtcPixelIcons.Icon.BUY, TraderItemSymbols.Symbol.BUY),
        SELL("gui.b7_settlements.trader.tab.sell", DtcPixelIcons.Icon.SELL, TraderItemSymbols.Symbol.SELL),
        MISSIONS("gui.b7_settlements.trader.tab.missions", DtcPixelIcons.Icon.JOBS, TraderItemSymbols.Symbol.MISSIONS),
        ROUTE("gui.b7_settlements.trader.tab.route", DtcPixelIcons.Icon.ROUTE, TraderItemSymbols.Symbol.ROUTE);

        private final String key;
        private final DtcPixelIcons.Icon icon;
        private final TraderItemSymbols.Symbol symbol;

        Tab(String key, DtcPixelIcons.Icon icon, TraderItemSymbols.Symbol symbol) {
            this.key = key;
            this.icon = icon;
            this.symbol = symbol;
        }
    }

    /**
     * Chooses sounds and tooltip behaviour for a hotspot; hot registers SELECTION and control
     * registers CONTROL.
     */
    private enum HotspotFeedback {
        CONTROL,
        SELECTION
    }

    /**
     * Quantity editor that only accepts digits.
     */
    private static final class NumericEditBox extends EditBox {
        private NumericEditBox(Font font, int x, int y, int width, int height, Component hint) {
            super(font, x, y, width, height, hint);
        }

        /**
         * Text set from code is dropped when TraderPurchaseMath.inputAllowed rejects it, and the
         * previous value stays in place.
         */
        @Override
        public void m_94144_(String text) {
            if (TraderPurchaseMath.inputAllowed(text)) {
                super.m_94144_(text);
            }
        }

        /**
         * Typed or pasted text first passes through SharedConstants.m_136190_, then is accepted
         * only if every remaining character is a digit. "12a" is rejected whole rather than
         * trimmed to "12".
         */
        @Override
        public void m_94164_(String text) {
            String cleaned = SharedConstants.m_136190_(text);
            if (cleaned.chars().allMatch(character -> character >= '0' && character <= '9')) {
                super.m_94164_(cleaned);
            }
        }
    }

    /**
     * A clickable rectangle in absolute logical coordinates, registered while drawing and valid
     * until the next label pass.
     */
    private record Hotspot(int x, int y, int width, int height, Runnable action, Component tooltip, boolean enabled, HotspotFeedback feedback) {
        /**
         * Ids depend only on geometry, so focus survives the list being rebuilt each frame.
         */
        String id() {
            return "hot:" + x + ":" + y + ":" + width + ":" + height;
        }

        /**
         * Half-open on both axes, matching insideAbsolute, so neighbouring controls never both
         * claim a pixel on their shared edge.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }
}
