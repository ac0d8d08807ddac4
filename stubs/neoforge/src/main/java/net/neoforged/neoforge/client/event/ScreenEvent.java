// Stand-in for net.neoforged.neoforge.client.event.ScreenEvent (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Events about a screen: drawing, keys and mouse. */
public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        // A null screen is stored here as given, while NeoForge's ScreenEvent rejects it with a
        // NullPointerException.
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** Posted around drawing a screen. */
    public abstract static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;
        private final int mouseX;
        private final int mouseY;
        private final float partialTick;

        protected Render(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            super(screen);
            this.guiGraphics = guiGraphics;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.partialTick = partialTick;
        }

        public GuiGraphics getGuiGraphics() {
            return guiGraphics;
        }

        public int getMouseX() {
            return mouseX;
        }

        public int getMouseY() {
            return mouseY;
        }

        public float getPartialTick() {
            return partialTick;
        }

        /** After drawing. */
        public static class Post extends Render {
            /**
             * This stub defines only the Post phase of drawing, while NeoForge also posts a
             * cancelable Render.Pre before the screen draws.
             */
            public Post(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
                super(screen, guiGraphics, mouseX, mouseY, partialTick);
            }
        }
    }

    /** Mouse input while a screen is open. */
    public abstract static class MouseInput extends ScreenEvent {
        private final double mouseX;
        private final double mouseY;

        protected MouseInput(Screen screen, double mouseX, double mouseY) {
            super(screen);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public double getMouseX() {
            return mouseX;
        }

        public double getMouseY() {
            return mouseY;
        }
    }

    public abstract static class MouseButtonPressed extends MouseInput {
        private final int button;

        protected MouseButtonPressed(Screen screen, double mouseX, double mouseY, int button) {
            super(screen, mouseX, mouseY);
            this.button = button;
        }

        public int getButton() {
            return button;
        }

        /** Before the screen sees the click; canceling keeps it from the screen. */
        public static class Pre extends MouseButtonPressed implements ICancellableEvent {
            /**
             * Only Pre exists here, while NeoForge also posts MouseButtonPressed.Post after the
             * screen handles the click.
             */
            public Pre(Screen screen, double mouseX, double mouseY, int button) {
                super(screen, mouseX, mouseY, button);
            }
        }
    }

    /** Keyboard input while a screen is open. */
    public abstract static class KeyInput extends ScreenEvent {
        private final int keyCode;
        private final int scanCode;
        private final int modifiers;

        protected KeyInput(Screen screen, int keyCode, int scanCode, int modifiers) {
            super(screen);
            this.keyCode = keyCode;
            this.scanCode = scanCode;
            this.modifiers = modifiers;
        }

        public int getKeyCode() {
            return keyCode;
        }

        public int getScanCode() {
            return scanCode;
        }

        public int getModifiers() {
            return modifiers;
        }

        /** The key, scan code and modifiers as one key event. */
        public KeyEvent getKeyEvent() {
            return new KeyEvent(keyCode, scanCode, modifiers);
        }
    }

    public abstract static class KeyPressed extends KeyInput {
        protected KeyPressed(Screen screen, int keyCode, int scanCode, int modifiers) {
            super(screen, keyCode, scanCode, modifiers);
        }

        /** Before the screen sees the key; canceling keeps it from the screen. */
        public static class Pre extends KeyPressed implements ICancellableEvent {
            /**
             * Only Pre exists here, while NeoForge also posts KeyPressed.Post after the screen
             * handles the key.
             */
            public Pre(Screen screen, int keyCode, int scanCode, int modifiers) {
                super(screen, keyCode, scanCode, modifiers);
            }
        }
    }
}
