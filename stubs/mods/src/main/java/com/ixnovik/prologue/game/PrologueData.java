// Stand-in for com.ixnovik.prologue.game.PrologueData (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.prologue.game;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

/** Where each player of a world stands in the prologue. */
public final class PrologueData {
    /** NONE: no prologue for the player; NONE, SKIPPED and DONE are finished phases. */
    public enum Phase { NONE, CHOICE_PENDING, IN_PROLOGUE, SKIPPED, DONE }

    /** One player's prologue state. */
    public static final class Entry {
        public volatile Phase phase = Phase.CHOICE_PENDING;
    }

    private static final Map<MinecraftServer, PrologueData> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());

    private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();

    public static PrologueData get(MinecraftServer server) {
        return WORLDS.computeIfAbsent(server, s -> new PrologueData());
    }

    /** The player's entry; a new player starts with the choice pending. */
    public Entry entry(UUID player) {
        return entries.computeIfAbsent(player, id -> new Entry());
    }

    /** The player chose: play the prologue or skip it. */
    public void choose(UUID player, boolean playPrologue) {
        Entry entry = entry(player);
        if (entry.phase == Phase.CHOICE_PENDING) entry.phase = playPrologue ? Phase.IN_PROLOGUE : Phase.SKIPPED;
    }

    public void complete(UUID player) {
        entry(player).phase = Phase.DONE;
    }
}
