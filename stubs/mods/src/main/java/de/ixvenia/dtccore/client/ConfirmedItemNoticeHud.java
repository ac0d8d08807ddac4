// Stand-in for de.ixvenia.dtccore.client.ConfirmedItemNoticeHud (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.client;

import de.ixvenia.dtccore.api.ConfirmedItemReceipt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Client notices of confirmed item receipts, shown for {@link #SHOW_TICKS} ticks each. Notices
 * belong to the level they arrived in ({@code observedLevel}); a change of level drops them.
 */
public final class ConfirmedItemNoticeHud {
    public static final int SHOW_TICKS = 60;

    /** A notice on screen and the ticks it has left. */
    public record Notice(ConfirmedItemReceipt.Receipt receipt, int ticksLeft) {}

    private static ClientLevel observedLevel;
    private static final Deque<Notice> NOTICES = new ArrayDeque<>();

    private ConfirmedItemNoticeHud() {}

    public static synchronized void show(ClientLevel level, ConfirmedItemReceipt.Receipt receipt) {
        if (level != observedLevel) {
            NOTICES.clear();
            observedLevel = level;
        }
        NOTICES.addLast(new Notice(receipt, SHOW_TICKS));
    }

    /** One client tick: ages the notices and drops expired ones, or all of them on a level change. */
    public static synchronized void tick(ClientLevel level) {
        if (level != observedLevel) {
            NOTICES.clear();
            observedLevel = level;
            return;
        }
        Deque<Notice> aged = new ArrayDeque<>();
        for (Notice notice : NOTICES) {
            if (notice.ticksLeft() > 1) aged.addLast(new Notice(notice.receipt(), notice.ticksLeft() - 1));
        }
        NOTICES.clear();
        NOTICES.addAll(aged);
    }

    public static synchronized List<Notice> notices() {
        return new ArrayList<>(NOTICES);
    }
}
