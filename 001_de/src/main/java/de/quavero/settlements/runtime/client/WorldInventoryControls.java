/*
 * Turns a rebindable key, Tab by default, into an in-world inventory toggle, active only while the
 * b7_survival mod is absent. A press in the world is recorded by queueInventory and acted on at
 * the start of the next client tick by openInventory. A press on an open InventoryScreen or
 * CreativeModeInventoryScreen closes it in closeInventory. The static flags queued, queuedInput
 * and held are shared by these handlers, and held blocks a second toggle until the key is
 * released. The state is cleared on logout, when the mod is disabled, and whenever m_91302_ is
 * false at tick start.
 */
package de.quavero.settlements.runtime.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.calsator.world.port211.client.KeyEvent;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(
        modid = "b7_settlements", value = Dist.CLIENT)
public final class WorldInventoryControls {
        /**
         * Matching goes through m_90832_ with both key code and scan code.
         */
        private static final KeyMapping OPEN_INVENTORY =
                        new KeyMapping(
                                        "key.b7_settlements.open_inventory",
                                        InputConstants.Type.KEYSYM,
                                        GLFW.GLFW_KEY_TAB,
                                        "key.category.b7_settlements.controls");
        /**
         * Set only by queueInventory, and cleared at tick start or when a close happens.
         */
        private static boolean queued;
        /**
         * The exact key, scan code and modifiers of the queued press, checked again at tick time
         * in case the binding changed.
         */
        private static KeyEvent queuedInput;
        /**
         * Becomes true when the key opens or closes the inventory, and false on its release,
         * whether or not a screen is open.
         */
        private static boolean held;

        private WorldInventoryControls() {}

        private static boolean enabled() {
                return !ModList.get().isLoaded(
                                "b7_survival");
        }

        public static void registerKeyMappings(
                        RegisterKeyMappingsEvent event) {
                // When b7_survival is loaded the mapping is never registered, and every handler
                // below returns early.
                if (enabled()) {
                        event.register(OPEN_INVENTORY);
                }
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void queueInventory(InputEvent.Key event) {
                if (!enabled()) {
                        return;
                }
                // Release is handled before press, so a release followed by a new press in the
                // same key stream can queue again.
                if (event.getAction() == GLFW.GLFW_RELEASE
                                && OPEN_INVENTORY.m_90832_(
                                                event.getKey(),
                                                event.getScanCode())) {
                        held = false;
                }
                var minecraft = Minecraft.m_91087_();
                // Only a fresh press queues, when held is false, the game is ready and no screen
                // is set in f_91080_. Because queueing sets held, a held-down key cannot open the
                // inventory again until it is released.
                if (event.getAction()
                                                == GLFW.GLFW_PRESS
                                && !held
                                && OPEN_INVENTORY.m_90832_(
                                                event.getKey(),
                                                event.getScanCode())
                                && ready(minecraft)
                                && minecraft.f_91080_ == null) {
                        queued = true;
                        queuedInput =
                                        new KeyEvent(
                                                        event.getKey(),
                                                        event.getScanCode(),
                                                        event.getModifiers());
                        held = true;
                }
        }

        private static boolean ready(Minecraft minecraft) {
                // All of these must hold, so with no player, level, f_91072_ or m_91403_ the game
                // counts as not ready and nothing opens.
                return minecraft.m_91302_()
                                && minecraft.m_91265_() == null
                                && minecraft.f_91074_ != null
                                && minecraft.f_91073_ != null
                                && minecraft.f_91072_ != null
                                && minecraft.m_91403_() != null;
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void openInventory(TickEvent.ClientTickEvent event) {
                // Running only in the START phase means the queued press is acted on once per
                // tick, before the rest of the tick.
                if (
                        event.phase != TickEvent.Phase.START
                ) {
                        return;
                }
                if (!enabled()) {
                        queued = false;
                        queuedInput = null;
                        held = false;
                        return;
                }
                var minecraft = Minecraft.m_91087_();
                if (!minecraft.m_91302_()) {
                        queued = false;
                        queuedInput = null;
                        held = false;
                        return;
                }
                if (!queued) {
                        return;
                }
                queued = false;
                var input = queuedInput;
                queuedInput = null;
                // Drain pending clicks so the key press is not handled a second time.
                while (OPEN_INVENTORY.m_90859_()) {
                }
                // The press is checked again here, since a screen may have opened or the world
                // unloaded between the input event and this tick.
                if (input == null
                                || !input.matches(OPEN_INVENTORY)
                                || !ready(minecraft)
                                || minecraft.f_91080_ != null) {
                        return;
                }
                // Consumed before opening, so a vanilla mapping that shares this key does not also
                // act during the same tick.
                consumeConflictingKeys(minecraft, input);
                // When f_91072_.m_105292_() is true, the player's m_108628_ is called instead of
                // building an InventoryScreen directly.
                if (minecraft.f_91072_
                        .m_105292_()) {
                        minecraft.f_91074_
                                .m_108628_();
                } else {
                        minecraft.m_91301_()
                                .m_120564_();
                        minecraft.m_91152_(
                                        new InventoryScreen(
                                                        minecraft.f_91074_));
                }
        }

        private static void consumeConflictingKeys(
                        Minecraft minecraft,
                        KeyEvent input) {
                // For each of f_92099_ and f_92092_ that the same key matches, pending clicks are
                // drained and m_7249_(false) is called, so neither fires on this press.
                if (input.matches(
                                minecraft.f_91066_
                                                .f_92099_)) {
                        while (minecraft
                                        .f_91066_
                                        .f_92099_
                                        .m_90859_()) {
                        }
                        minecraft.f_91066_
                                        .f_92099_
                                        .m_7249_(
                                                        false);
                }
                if (input.matches(
                                minecraft.f_91066_
                                                .f_92092_)) {
                        while (minecraft
                                        .f_91066_
                                        .f_92092_
                                        .m_90859_()) {
                        }
                        minecraft.f_91066_
                                        .f_92092_
                                        .m_7249_(
                                                        false);
                }
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void closeInventory(ScreenEvent.KeyPressed.Pre event) {
                // The key must match the custom mapping, so a rebound mapping no longer reacts to
                // Tab itself.
                if (!enabled() || !OPEN_INVENTORY.m_90832_(event.getKeyCode(), event.getScanCode())) {
                        return;
                }
                var minecraft = Minecraft.m_91087_();
                var screen = event.getScreen();
                // Only the current screen is handled, and only the two inventory types. Other
                // container screens keep their normal key handling.
                if (minecraft.f_91080_ != screen
                                || minecraft.f_91074_ == null
                                || (!(screen instanceof InventoryScreen)
                                        && !(screen instanceof CreativeModeInventoryScreen))) {
                        return;
                }
                // Let a rebound key reach a focused text field; Tab always closes.
                if (event.getKeyCode() != GLFW.GLFW_KEY_TAB && editingText(screen)) {
                        return;
                }
                consumeConflictingKeys(
                                minecraft,
                                new KeyEvent(
                                                event.getKeyCode(),
                                                event.getScanCode(),
                                                event.getModifiers()));
                // The event is cancelled even while held, so the screen never handles this key.
                // Holding the key that opened the inventory therefore neither closes it nor leaks
                // into the screen.
                event.setCanceled(true);
                if (held) {
                        return;
                }
                // Setting held keeps the release or repeat of this press from queueing a reopen
                // once the screen is gone. The release clears held again, either here or in
                // queueInventory.
                held = true;
                queued = false;
                queuedInput = null;
                while (OPEN_INVENTORY.m_90859_()) {
                }
                screen.m_7379_();
        }

        private static boolean editingText(Screen screen) {
                var listener = screen.m_7222_();
                // Walks the focus chain to at most 32 levels and stops when a container reports
                // itself as focused, so a cycle cannot loop forever.
                for (int depth = 0; listener != null && depth < 32; depth++) {
                        if (listener instanceof EditBox || listener instanceof MultiLineEditBox) {
                                return true;
                        }
                        if (!(listener instanceof ContainerEventHandler container)) {
                                return false;
                        }
                        var next = container.m_7222_();
                        if (next == listener) {
                                return false;
                        }
                        listener = next;
                }
                return false;
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void releaseInventory(ScreenEvent.KeyReleased.Pre event) {
                if (!enabled()) {
                        return;
                }
                // Releases that happen while a screen is open arrive here instead of at
                // queueInventory, so held is cleared on this path as well.
                if (OPEN_INVENTORY.m_90832_(
                                event.getKeyCode(),
                                event.getScanCode())) {
                        held = false;
                }
        }

        @SubscribeEvent
        public static void reset(
                        ClientPlayerNetworkEvent.LoggingOut event) {
                // Without this reset, a stale queued press or a stuck held flag would carry over
                // into the next world.
                queued = false;
                queuedInput = null;
                held = false;
        }

        @Mod.EventBusSubscriber(
                        modid = "b7_settlements",
                        value = Dist.CLIENT,
                        bus = Mod.EventBusSubscriber.Bus.MOD)
        public static final class ModBusEvents {
                private ModBusEvents() {}

                @SubscribeEvent
                public static
                void registerKeyMappings_WorldInventoryControls(
                                RegisterKeyMappingsEvent event) {
                        // The outer registerKeyMappings has no @SubscribeEvent, so this mod-bus
                        // forwarder is the only path that registers the mapping.
                        WorldInventoryControls
                                        .registerKeyMappings(
                                                        event);
                }
        }
}
