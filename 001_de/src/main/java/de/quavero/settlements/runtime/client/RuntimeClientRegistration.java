/*
 * Client-side wiring for the settlements runtime: it registers a loot-search key, three menu
 * screens, three payload handlers and three HUD overlays, and reacts to input, tick, screen and
 * overlay events. A press of the search key in the world is only queued, and the next client
 * tick's START phase rechecks it and sends LootSearchRequestPayload. The same key closes an open
 * loot container screen. The static fields lootSearchQueued, queuedSearchInput,
 * suppressConflictingInventoryClick and lootCloseHeld are shared by the key, tick, screen-key,
 * release and logout handlers. Push/pop counters pair the day-clock and Jade overlay shifts, and
 * other handlers draw new-world creation progress and run an optional boot smoke exit.
 */
package de.quavero.settlements.runtime.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import de.calsator.world.port201.PacketDistributor;
import de.calsator.world.port201.PayloadRegistrar;
import de.ixvenia.dtccore.client.GroundPackageControls;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.economy.TraderMenu;
import de.quavero.settlements.runtime.loot.WithdrawalChestMenu;
import de.quavero.settlements.runtime.network.LootSearchRequestPayload;
import de.quavero.settlements.runtime.network.PoiTierHudPayload;
import de.quavero.settlements.runtime.network.RadarSnapshotPayload;
import de.quavero.settlements.runtime.network.TraderHatchReplyPayload;
import de.quavero.settlements.runtime.registry.RuntimeMenus;
import de.quavero.settlements.runtime.vending.VendingMenu;
import de.quavero.settlements.runtime.worldgen.terrain.NewWorldLoadingStatus;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/**
 * The outer class listens on the default event bus; the nested ModBusEvents class listens on the
 * mod bus and forwards to the static registration methods below.
 */
@Mod.EventBusSubscriber(modid = "b7_settlements", value = Dist.CLIENT)
public final class RuntimeClientRegistration {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * System property read through Boolean.getBoolean; only when it is "true" does
     * reportRenderedBootMenu count menu frames and end the client.
     */
    private static final String BOOT_SMOKE_EXIT_PROPERTY = "dtc.bootSmoke.exitAfterMenu";
    /**
     * The counter is compared with !=, so the exit call happens on exactly the 120th consecutive
     * qualifying frame and not again after it.
     */
    private static final int BOOT_SMOKE_STABLE_MENU_FRAMES = 120;
    /**
     * Namespace and path together identify the day clock overlay in isDayClock.
     */
    private static final String DAY_CLOCK_NAMESPACE = "b7_zombies";
    private static final String DAY_CLOCK_PATH = "day_clock";
    /**
     * Target x position of the clock's centre; with a 480-wide GUI the shift is 48 - 240 = -192.
     */
    private static final int DAY_CLOCK_LEFT_CENTER = 48;
    private static final String CONTROL_CATEGORY = "key.category.b7_settlements.controls";
    /**
     * Defaults to E; the handlers separately check whether a press also matches the f_92092_
     * binding, because the two can share a key.
     */
    private static final KeyMapping SEARCH_LOOT = new KeyMapping(
            "key.b7_settlements.search_loot",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_E,
            CONTROL_CATEGORY
    );
    /**
     * Number of pushes made in a Pre overlay event and not yet popped in the matching Post event;
     * Post pops only while its counter is above zero.
     */
    private static int translatedDayClockLayers;
    private static int translatedJadeLayers;
    private static boolean bootMenuRendered;
    private static int bootMenuStableFrames;
    /**
     * Set by a qualifying key press and consumed on the next client tick START, so the network
     * send happens from the tick and not from the input callback.
     */
    private static boolean lootSearchQueued;
    /**
     * The press itself, kept so the tick can re-test its key, scan code and modifiers.
     */
    private static InputEvent.Key queuedSearchInput;
    /**
     * True when the queued press also matches f_92092_, telling the tick to drain that binding as
     * well.
     */
    private static boolean suppressConflictingInventoryClick;
    /**
     * Latch set when the key is used for a search or a close and cleared on release, so holding
     * the key cannot chain a close into a new search or the reverse.
     */
    private static boolean lootCloseHeld;

    private RuntimeClientRegistration() {
    }

    /**
     * registerScreens and registerPayloadHandlers both listen to FMLClientSetupEvent, as separate
     * subscribers.
     */
    @Mod.EventBusSubscriber(modid = "b7_settlements", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBusEvents {
        private ModBusEvents() {
        }

        @SubscribeEvent
        public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
            RuntimeClientRegistration.registerKeyMappings(event);
        }

        @SubscribeEvent
        public static void registerScreens(FMLClientSetupEvent event) {
            RuntimeClientRegistration.registerScreens(event);
        }

        @SubscribeEvent
        public static void registerPayloadHandlers(FMLClientSetupEvent event) {
            RuntimeClientRegistration.registerPayloadHandlers(event);
        }

        @SubscribeEvent
        public static void registerGuiLayers(RegisterGuiOverlaysEvent event) {
            RuntimeClientRegistration.registerGuiLayers(event);
        }
    }

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(SEARCH_LOOT);
    }

    @SubscribeEvent
    public static void queueLootSearch(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The release check comes before the guard below, so the latch clears even on events the
        // guard rejects.
        if (event.getAction() == GLFW.GLFW_RELEASE && SEARCH_LOOT.m_90832_(event.getKey(), event.getScanCode())) {
            lootCloseHeld = false;
        }
        // Only an initial press counts, never a repeat. It is ignored while a screen is open,
        // while the latch is held, without a player or connection, or when m_91302_ returns false.
        if (event.getAction() != GLFW.GLFW_PRESS
                || minecraft.f_91080_ != null
                || !minecraft.m_91302_()
                || lootCloseHeld
                || minecraft.f_91074_ == null
                || minecraft.m_91403_() == null
                || !SEARCH_LOOT.m_90832_(event.getKey(), event.getScanCode())) {
            return;
        }
        // When GroundPackageControls claims the key, any queued search is dropped, but the latch
        // is still set so that holding the key does nothing further.
        if (GroundPackageControls.blocksKeyboardDispatch(
                new GroundPackageControls.KeyInput(event.getKey(), event.getScanCode(), event.getModifiers()))) {
            lootSearchQueued = false;
            queuedSearchInput = null;
            lootCloseHeld = true;
            suppressConflictingInventoryClick = false;
            return;
        }
        lootSearchQueued = true;
        queuedSearchInput = event;
        lootCloseHeld = true;
        // Remembered so the tick can also empty the f_92092_ binding when the two share a key.
        suppressConflictingInventoryClick = minecraft.f_91066_.f_92092_.m_90832_(event.getKey(), event.getScanCode());
    }

    /**
     * Runs at START with highest priority, so the queued press is handled before other listeners
     * in that phase.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void dispatchLootSearch(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        // A second way to clear the latch, based on the binding's current state (m_90857_) rather
        // than on a release event.
        if (lootCloseHeld && !SEARCH_LOOT.m_90857_()) {
            lootCloseHeld = false;
        }
        if (!lootSearchQueued) {
            return;
        }
        // The queue is cleared before any check, so a request that fails the checks below is
        // dropped and never retried on a later tick.
        lootSearchQueued = false;
        InputEvent.Key input = queuedSearchInput;
        queuedSearchInput = null;
        Minecraft minecraft = Minecraft.m_91087_();
        // Each empty loop calls until false is returned, so the press is used up here and not
        // acted on again by other code reading these bindings.
        while (SEARCH_LOOT.m_90859_()) {
        }
        if (suppressConflictingInventoryClick) {
            while (minecraft.f_91066_.f_92092_.m_90859_()) {
            }
        }
        suppressConflictingInventoryClick = false;
        // Everything is checked again because the state may have changed since the key event; the
        // world field f_91073_ is checked only here.
        if (input == null
                || !SEARCH_LOOT.m_90832_(input.getKey(), input.getScanCode())
                || GroundPackageControls.blocksKeyboardDispatch(new GroundPackageControls.KeyInput(
                        input.getKey(), input.getScanCode(), input.getModifiers()))
                || !minecraft.m_91302_()
                || minecraft.f_91080_ != null
                || minecraft.f_91074_ == null
                || minecraft.f_91073_ == null
                || minecraft.m_91403_() == null) {
            return;
        }
        // The client-side target is anticipated before the request goes out.
        ImmersiveLootClientBridge.anticipateCurrentTarget();
        PacketDistributor.sendToServer(LootSearchRequestPayload.INSTANCE);
    }

    public static void registerScreens(FMLClientSetupEvent event) {
        // enqueueWork defers the registration onto the main thread; each factory casts the menu to
        // the type that belongs to its menu type.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(RuntimeMenus.WITHDRAWAL_LOOT.get(), (menu, inventory, title) ->
                    new WithdrawalLootScreen((WithdrawalChestMenu) menu, inventory, title));
            MenuScreens.m_96206_(RuntimeMenus.TRADER.get(), (menu, inventory, title) ->
                    new TraderScreen((TraderMenu) menu, inventory, title));
            MenuScreens.m_96206_(RuntimeMenus.VENDING.get(), (menu, inventory, title) ->
                    new VendingScreen((VendingMenu) menu, inventory, title));
        });
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void closeLootScreen(ScreenEvent.KeyPressed.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        Screen screen = event.getScreen();
        LocalPlayer player = minecraft.f_91074_;
        if (minecraft.f_91080_ == screen && player != null) {
            // Tab is canceled on all three screens; trader and vending screens get it passed to
            // m_7933_ first, and the withdrawal screen simply ignores it.
            if (event.getKeyCode() == GLFW.GLFW_KEY_TAB
                    && (screen instanceof WithdrawalLootScreen || screen instanceof TraderScreen
                    || screen instanceof VendingScreen)) {
                if (screen instanceof TraderScreen || screen instanceof VendingScreen) {
                    screen.m_7933_(event.getKeyCode(), event.getScanCode(), event.getModifiers());
                }
                event.setCanceled(true);
                return;
            }
            if (!SEARCH_LOOT.m_90832_(event.getKeyCode(), event.getScanCode())) {
                return;
            }
            // This screen is matched by class name; the search key is swallowed there, and the
            // shared f_92092_ binding is drained when it matches the same key.
            if (screen.getClass().getName().equals("com.ixnovik.survival.client.DtcCharacterScreen")) {
                if (minecraft.f_91066_.f_92092_.m_90832_(event.getKeyCode(), event.getScanCode())) {
                    while (minecraft.f_91066_.f_92092_.m_90859_()) {
                    }
                }
                event.setCanceled(true);
                return;
            }
            // Closing applies only to a container screen whose menu is the player's current
            // f_36096_ menu and differs from f_36095_. Inventory and creative screens and a menu
            // of class DTCCharacterMenu are excluded.
            if (!(screen instanceof AbstractContainerScreen<?> container)
                    || container.m_6262_() != player.f_36096_
                    || player.f_36096_ == player.f_36095_
                    || screen instanceof InventoryScreen
                    || screen instanceof CreativeModeInventoryScreen
                    || player.f_36096_.getClass().getName().equals("com.ixnovik.survival.menu.DTCCharacterMenu")) {
                return;
            }
            // Leave the key to a focused text field, following nested focus at most 32 levels deep.
            var focused = screen.m_7222_();
            for (int depth = 0; focused != null && depth < 32; depth++) {
                if (focused instanceof EditBox || focused instanceof MultiLineEditBox) {
                    return;
                }
                if (!(focused instanceof ContainerEventHandler handler)) {
                    break;
                }
                var next = handler.m_7222_();
                // A handler that reports itself as its own focus would loop forever, so the walk
                // stops there; the depth limit covers longer cycles.
                if (next == focused) {
                    break;
                }
                focused = next;
            }
            // While the latch is held, repeat presses are swallowed without closing anything.
            if (lootCloseHeld) {
                event.setCanceled(true);
                return;
            }
            // The latch is set before closing, so the still-held key cannot queue a search in the
            // world once the screen is gone; clearing the queue drops any earlier press.
            lootCloseHeld = true;
            lootSearchQueued = false;
            queuedSearchInput = null;
            suppressConflictingInventoryClick = false;
            while (SEARCH_LOOT.m_90859_()) {
            }
            while (minecraft.f_91066_.f_92092_.m_90859_()) {
            }
            // m_7379_ closes the screen; the event is then canceled so the key has no other
            // effect.
            screen.m_7379_();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void releaseLootInteraction(ScreenEvent.KeyReleased.Pre event) {
        // Release seen while a screen has input focus; it clears the latch just as queueLootSearch
        // does for releases in the world.
        if (SEARCH_LOOT.m_90832_(event.getKeyCode(), event.getScanCode())) {
            lootCloseHeld = false;
        }
    }

    public static void registerPayloadHandlers(FMLClientSetupEvent event) {
        // The mission bridge is registered before the radar payload handler is attached.
        ClientRadarState.registerMissionBridge();
        PayloadRegistrar.setClientHandler(RadarSnapshotPayload.TYPE, ClientRadarState::handle);
        PayloadRegistrar.setClientHandler(PoiTierHudPayload.TYPE, ClientPoiTierHudState::handle);
        PayloadRegistrar.setClientHandler(TraderHatchReplyPayload.TYPE, ClientTraderHatchReplyState::handle);
    }

    public static void registerGuiLayers(RegisterGuiOverlaysEvent event) {
        // Each overlay's name is the path of DtcSettlements.id, and all three draw above every
        // other overlay.
        event.registerAboveAll(
                DtcSettlements.id("trader_radar").m_135815_(),
                (gui, graphics, partialTick, screenWidth, screenHeight) -> ClientRadarState.render(graphics));
        event.registerAboveAll(
                DtcSettlements.id("poi_tier_skulls").m_135815_(),
                (gui, graphics, partialTick, screenWidth, screenHeight) -> ClientPoiTierHudState.render(graphics));
        event.registerAboveAll(
                DtcSettlements.id("trader_hatch_reply").m_135815_(),
                (gui, graphics, partialTick, screenWidth, screenHeight) -> TraderHatchReplyRenderer.render(graphics));
    }

    /**
     * Moves the day clock and the Jade overlay before they render; the matching pop happens in
     * {@link #restoreCompatibleHudAfter}.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void offsetCompatibleHudBefore(RenderGuiOverlayEvent.Pre event) {
        // The clock is moved only horizontally; the push is counted so restoreCompatibleHudAfter
        // pops it once.
        if (isDayClock(event)) {
            event.getGuiGraphics().m_280168_().m_85836_();
            event.getGuiGraphics().m_280168_().m_252880_(
                    dayClockTranslation(event.getGuiGraphics().m_280182_()), 0.0F, 0.0F);
            translatedDayClockLayers++;
            return;
        }
        // Jade is shifted only while a player exists, downward by 30 plus
        // ClientPoiTierHudState.jadeExtraOffset(). Because scaling comes after the translation,
        // the offsets are in unscaled GUI pixels.
        if (Minecraft.m_91087_().f_91074_ != null && event.getOverlay().id().m_135827_().equals("jade")) {
            event.getGuiGraphics().m_280168_().m_85836_();
            event.getGuiGraphics().m_280168_().m_252880_(
                    jadeHorizontalTranslation(event.getGuiGraphics().m_280182_()),
                    30 + ClientPoiTierHudState.jadeExtraOffset(), 0.0F);
            // Shrink the whole Jade overlay to 70%.
            event.getGuiGraphics().m_280168_().m_85841_(0.70F, 0.70F, 1.0F);
            translatedJadeLayers++;
        }
    }

    /**
     * Highest priority on Post pops the matrix before other Post listeners draw, pairing with the
     * lowest-priority push in Pre.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void restoreCompatibleHudAfter(RenderGuiOverlayEvent.Post event) {
        // The counter test keeps a Post event whose Pre made no push from popping someone else's
        // matrix.
        if (translatedDayClockLayers > 0 && isDayClock(event)) {
            event.getGuiGraphics().m_280168_().m_85849_();
            translatedDayClockLayers--;
            return;
        }
        if (translatedJadeLayers > 0 && event.getOverlay().id().m_135827_().equals("jade")) {
            event.getGuiGraphics().m_280168_().m_85849_();
            translatedJadeLayers--;
        }
    }

    /**
     * Integer division: a width of 320 gives 48 - 160 = -112.
     */
    static int dayClockTranslation(int width) {
        // Moves the screen-centred clock so its centre lands at DAY_CLOCK_LEFT_CENTER.
        return DAY_CLOCK_LEFT_CENTER - width / 2;
    }

    static float jadeHorizontalTranslation(int width) {
        // Shifts Jade right by 30% of half the width; a width of 400 gives 0.3 * 400 / 2 = 60.
        return 0.3F * width / 2.0F;
    }

    private static boolean isDayClock(RenderGuiOverlayEvent event) {
        return event.getOverlay().id().m_135827_().equals(DAY_CLOCK_NAMESPACE)
                && event.getOverlay().id().m_135815_().equals(DAY_CLOCK_PATH);
    }

    @SubscribeEvent
    public static void clearRadarOnLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientRadarState.reset();
        ClientPoiTierHudState.reset();
        ClientTraderHatchReplyState.reset();
        lootSearchQueued = false;
        queuedSearchInput = null;
        suppressConflictingInventoryClick = false;
        lootCloseHeld = false;
    }

    @SubscribeEvent
    public static void beginNewWorldTimeline(ScreenEvent.MouseButtonPressed.Pre event) {
        // Only the left button (0) on the world creation screen can start the trace.
        if (event.getButton() != 0) {
            return;
        }
        if (!(event.getScreen() instanceof CreateWorldScreen)) {
            return;
        }
        // The widget is found by comparing its message with the translated "selectWorld.create"
        // text. It must also have both f_93623_ and f_93624_ set and lie under the cursor.
        String createWorld = Component.m_237115_("selectWorld.create").getString();
        boolean confirmedCreation = event.getScreen().m_6702_().stream()
                .filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast)
                .anyMatch(widget -> widget.f_93623_ && widget.f_93624_
                        && widget.m_5953_(event.getMouseX(), event.getMouseY())
                        && widget.m_6035_().getString().equals(createWorld));
        if (confirmedCreation) {
            NewWorldCreationClientTrace.begin();
        }
    }

    @SubscribeEvent
    public static void renderNewWorldProgress(ScreenEvent.Render.Post event) {
        if (!NewWorldCreationClientTrace.active()) {
            return;
        }
        NewWorldLoadingStatus.Snapshot snapshot = NewWorldLoadingStatus.snapshot();
        if (!snapshot.active() || snapshot.phase() == NewWorldLoadingStatus.Phase.IDLE) {
            return;
        }
        long startedNanos = snapshot.sessionStartedNanos();
        // Elapsed milliseconds, 0 when no start time was recorded, clamped so it never goes
        // negative.
        long elapsed = startedNanos == 0L ? 0L : Math.max(0L, (System.nanoTime() - startedNanos) / 1_000_000L);
        int percent = snapshot.percent();
        String[] spinner = {"|", "/", "-", "\\"};
        // The spinner frame advances every 160 ms; at 500 ms, 500 / 160 = 3 selects "\".
        String line = spinner[(int) ((elapsed / 160L) % spinner.length)] + "  "
                + snapshot.detail() + "  " + percent + "%  " + (elapsed / 1000L) + "s";
        Component message = Component.m_237113_(line);
        int x = (event.getGuiGraphics().m_280182_() - Minecraft.m_91087_().f_91062_.m_92852_(message)) / 2;
        // The text sits 28 pixels above the bottom but never higher than 8 pixels from the top.
        int y = Math.max(8, event.getGuiGraphics().m_280206_() - 28);
        event.getGuiGraphics().m_280509_(x - 8, y - 5, x + Minecraft.m_91087_().f_91062_.m_92852_(message) + 8, y + 14,
                0xB010151B);
        int progressWidth = Minecraft.m_91087_().f_91062_.m_92852_(message) + 16;
        // A 2-pixel bar along the top of the box; with text 184 wide, progressWidth is 200 and 50%
        // fills 100 pixels. Math.max(1, …) keeps a 1-pixel stub at 0%.
        event.getGuiGraphics().m_280509_(x - 8, y - 5, x - 8 + Math.max(1, progressWidth * percent / 100), y - 3,
                0xFFF07824);
        // A segment sweeping back and forth keeps the bar moving while the percentage stands still.
        int sweepWidth = Math.max(8, Math.min(28, progressWidth / 5));
        int sweepTravel = Math.max(1, progressWidth - sweepWidth);
        // The offset runs 1 pixel per 12 ms over twice the travel and is folded back past the end;
        // at 2400 ms, 200 becomes 344 - 200 = 144.
        int sweepOffset = (int) ((elapsed / 12L) % (sweepTravel * 2L));
        if (sweepOffset > sweepTravel) {
            sweepOffset = sweepTravel * 2 - sweepOffset;
        }
        event.getGuiGraphics().m_280509_(x - 8 + sweepOffset, y + 12, x - 8 + sweepOffset + sweepWidth,
                y + 14, 0xFFF6A24E);
        event.getGuiGraphics().m_280614_(Minecraft.m_91087_().f_91062_, message, x, y, 0xFFF4F1EA, true);
    }

    @SubscribeEvent
    public static void reportRenderedBootMenu(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // With the property off, the counters reset so nothing is left over if it is later turned
        // on.
        if (!Boolean.getBoolean(BOOT_SMOKE_EXIT_PROPERTY)) {
            bootMenuRendered = false;
            bootMenuStableFrames = 0;
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // While m_91265_ returns non-null, the stable frame count restarts from zero.
        if (minecraft.m_91265_() != null) {
            bootMenuStableFrames = 0;
            return;
        }
        String screenName = minecraft.f_91080_ instanceof TitleScreen ? "title"
                : minecraft.f_91080_ instanceof AccessibilityOnboardingScreen ? "accessibility_onboarding" : null;
        if (screenName == null) {
            bootMenuStableFrames = 0;
            return;
        }
        // The first qualifying frame is logged once per run.
        if (!bootMenuRendered) {
            bootMenuRendered = true;
            LOGGER.info("DTC client boot menu rendered: screen={}", screenName);
        }
        bootMenuStableFrames++;
        if (bootMenuStableFrames != BOOT_SMOKE_STABLE_MENU_FRAMES) {
            return;
        }
        LOGGER.info("DTC client boot menu stable: frames={}", bootMenuStableFrames);
        // Reached only on the 120th consecutive frame on the title or accessibility onboarding
        // screen; it calls m_91395_.
        minecraft.m_91395_();
    }

    @SubscribeEvent
    public static void completeNewWorldTimeline(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        NewWorldCreationClientTrace.completeIfControllable();
        ClientTraderHatchReplyState.tick();
    }

    @SubscribeEvent
    public static void cancelFailedNewWorldTimeline(ScreenEvent.Opening event) {
        if (!NewWorldCreationClientTrace.active()) {
            return;
        }
        // Opening the title, world selection or world creation screen while a trace is active
        // cancels it.
        if (event.getNewScreen() instanceof TitleScreen
                || event.getNewScreen() instanceof SelectWorldScreen
                || event.getNewScreen() instanceof CreateWorldScreen) {
            NewWorldCreationClientTrace.cancel();
        }
    }
}
