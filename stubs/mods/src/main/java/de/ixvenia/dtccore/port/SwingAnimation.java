// Stand-in for de.ixvenia.dtccore.port.SwingAnimation (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.port;

import java.util.Objects;

/** A held item's swing: animation style and the length of one swing in ticks. */
public record SwingAnimation(SwingAnimationType type, int duration) {
    public SwingAnimation {
        Objects.requireNonNull(type, "type");
        if (duration < 1) throw new IllegalArgumentException("Swing needs at least one tick");
    }
}
