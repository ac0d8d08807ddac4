// Stand-in for net.minecraft.gametest.framework.GameTestAssertException (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.gametest.framework;

/** A failed game test assertion. */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
