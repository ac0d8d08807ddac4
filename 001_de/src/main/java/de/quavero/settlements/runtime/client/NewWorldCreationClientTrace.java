/*
 * Times the client side of new-world creation, from the confirmed create click to the first moment
 * the game is controllable, and logs the result. begin records the start and opens a
 * NewWorldLoadingStatus session. completeIfControllable is polled, and it closes the session once
 * the client is ready. cancel abandons the session instead. Zero in createClickedNanos means no
 * trace is running, so after either ending the other one does nothing.
 */
package de.quavero.settlements.runtime.client;

import de.quavero.settlements.runtime.worldgen.terrain.NewWorldLoadingStatus;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Confirmed client create-click, progress-display, and first-controllability timeline.
 */
final class NewWorldCreationClientTrace {
    private static final Logger LOGGER = LoggerFactory.getLogger(NewWorldCreationClientTrace.class);
    /**
     * A value of zero means no trace is running. Both fields are volatile because different
     * callbacks read and reset them.
     */
    private static volatile long createClickedNanos;
    private static volatile long progressSession;

    private NewWorldCreationClientTrace() {}

    static void begin() {
        createClickedNanos = System.nanoTime();
        progressSession = NewWorldLoadingStatus.begin();
        LOGGER.info("DTC new-world client timeline started at confirmed Create World click");
    }

    static void cancel() {
        // The session id is read before the fields are zeroed, so the status can still be told
        // which session was cancelled.
        long session = progressSession;
        createClickedNanos = 0L;
        progressSession = 0L;
        NewWorldLoadingStatus.cancel(session);
    }

    static void completeIfControllable() {
        long started = createClickedNanos;
        // When no trace is active this returns immediately, so polling it every frame costs
        // nothing.
        if (started == 0L) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Completion waits until f_91074_ and f_91073_ are both set and the f_91067_ check passes.
        // Until then the trace stays active and the next poll tries again.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || !minecraft.f_91067_.m_91600_()) {
            return;
        }
        long session = progressSession;
        // The fields are cleared before reporting, so the completion and its log line happen only
        // once per begin.
        createClickedNanos = 0L;
        progressSession = 0L;
        NewWorldLoadingStatus.complete(session);
        LOGGER.info("DTC new-world client timeline complete: clickToControllableMs={}, player={}, levelReady=true, screenClosed=true",
                (System.nanoTime() - started) / 1_000_000.0D, minecraft.f_91074_.m_36316_().getName());
    }

    static boolean active() {
        return createClickedNanos != 0L;
    }
}
