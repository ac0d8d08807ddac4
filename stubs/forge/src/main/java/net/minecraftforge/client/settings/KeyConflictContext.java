// Stand-in for net.minecraftforge.client.settings.KeyConflictContext (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client.settings;

import java.util.function.BooleanSupplier;

/** The usual contexts of key bindings: everywhere, while a screen is open, or in the game with no screen open. */
public enum KeyConflictContext implements IKeyConflictContext {
    /** Always active; clashes with every context. */
    UNIVERSAL {
        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return true;
        }
    },
    /** Active while a screen is open. */
    GUI {
        @Override
        public boolean isActive() {
            return screenOpen.getAsBoolean();
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return this == other;
        }
    },
    /** Active in the game while no screen is open. */
    IN_GAME {
        @Override
        public boolean isActive() {
            return !GUI.isActive();
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return this == other;
        }
    };

    /**
     * Until setScreenOpen is called this gives false, so GUI is never active and IN_GAME always
     * is, whereas Forge checks whether the game has a screen open.
     */
    private static volatile BooleanSupplier screenOpen = () -> false;

    /** Tells the contexts how to know whether a screen is open (the client stand-in sets this). */
    public static void setScreenOpen(BooleanSupplier supplier) {
        screenOpen = supplier;
    }
}
