// Stand-in for com.ixnovik.survival.challenge.ChallengeService (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.challenge;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Tutorial challenge progress per player: the tracked challenge, progress per challenge (capped
 * at its target) and the claimed ones.
 */
public final class ChallengeService {
    public enum TrackResult { TRACKED, ALREADY_TRACKED, ALREADY_CLAIMED, UNKNOWN }

    /** A player's challenge state. */
    public static final class ChallengeData {
        private String trackedId = "";
        private final Map<String, Integer> progress = new HashMap<>();
        private final Set<String> claimed = new LinkedHashSet<>();

        public synchronized String trackedId() {
            return trackedId;
        }

        public synchronized Set<String> claimed() {
            return Set.copyOf(claimed);
        }

        public synchronized int progress(String id) {
            return progress.getOrDefault(id, 0);
        }

        public synchronized boolean complete(String id) {
            TutorialChallenge challenge = TutorialChallengeCatalog.byId(id);
            return challenge != null && progress(id) >= challenge.target();
        }
    }

    private static final Map<UUID, ChallengeData> DATA = new ConcurrentHashMap<>();

    private ChallengeService() {}

    public static ChallengeData data(Player player) {
        return DATA.computeIfAbsent(player.m_20148_(), id -> new ChallengeData());
    }

    public static TrackResult track(ServerPlayer player, TutorialChallenge challenge) {
        if (challenge == null || TutorialChallengeCatalog.byId(challenge.id()) == null) return TrackResult.UNKNOWN;
        ChallengeData data = data(player);
        synchronized (data) {
            if (data.claimed.contains(challenge.id())) return TrackResult.ALREADY_CLAIMED;
            if (challenge.id().equals(data.trackedId)) return TrackResult.ALREADY_TRACKED;
            data.trackedId = challenge.id();
            return TrackResult.TRACKED;
        }
    }

    /** Adds {@code amount} to every challenge of the trigger on this id; returns how many moved. */
    public static int record(ServerPlayer player, ChallengeTrigger trigger, Identifier id, int amount) {
        if (amount <= 0 || trigger == null || id == null) return 0;
        ChallengeData data = data(player);
        int moved = 0;
        synchronized (data) {
            for (TutorialChallenge challenge : TutorialChallengeCatalog.catalog()) {
                if (challenge.trigger() != trigger || !challenge.triggerItemId().equals(id)
                        || data.claimed.contains(challenge.id())) continue;
                int before = data.progress.getOrDefault(challenge.id(), 0);
                int after = (int) Math.min(challenge.target(), (long) before + amount);
                if (after != before) {
                    data.progress.put(challenge.id(), after);
                    moved++;
                }
            }
        }
        return moved;
    }

    /** Claims a completed challenge; false when it is not complete or was claimed before. */
    public static boolean claim(ServerPlayer player, String id) {
        ChallengeData data = data(player);
        synchronized (data) {
            if (!data.complete(id) || !data.claimed.add(id)) return false;
            if (id.equals(data.trackedId)) data.trackedId = "";
            return true;
        }
    }
}
