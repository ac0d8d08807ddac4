// Stand-in for de.ixvenia.dtccore.api.CharacterProgressionApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.B7CoreRegeln;
import de.ixvenia.dtccore.api.mission.LegacyRewardCutover;
import de.ixvenia.dtccore.api.mission.MissionPhysicalProgress;
import de.ixvenia.dtccore.api.mission.MissionPreEnrollment;
import de.ixvenia.dtccore.api.mission.MissionRewardLimits;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.logging.LogUtils;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * The character ledger of the core: per player the character's XP, level, skill ranks, activity
 * and the mission reward book, each change bumping one ledger revision. Experience is awarded
 * against the revision the caller last read; a source id lands at most once. Mission reward
 * commands move the player's {@link PlayerMissionRewardBook} under the same revision check. XP that lands is logged.
 */
public final class CharacterProgressionApi {
    /** Highest character level. */
    public static final int MAX_LEVEL = 100;

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<UUID, Ledger> LEDGERS = new ConcurrentHashMap<>();
    /** Bumped whenever all ledgers are dropped, so an older witness is no longer current. */
    private static volatile long generation;

    private CharacterProgressionApi() {}

    // ---------------------------------------------------------------- character and XP

    public enum AwardSource { KILL_CONFIRMED, CHALLENGE_CLAIMED, MISSION_COMPLETED }

    /** One character at one ledger revision. */
    public record Snapshot(UUID player, long xp, int level, long revision) {}

    public record AwardRequest(AwardSource source, UUID sourceId, long xp, long expectedRevision) {
        public AwardRequest {
            Objects.requireNonNull(source, "source");
            Objects.requireNonNull(sourceId, "sourceId");
        }
    }

    /**
     * Codes: {@code awarded} (XP landed), {@code at_cap} (character at the level cap, nothing
     * landed), {@code already_applied} (this source id landed before), {@code stale_revision}
     * (the ledger moved since the caller read it), {@code invalid} (non-positive XP).
     */
    public record AwardResult(String code, long acceptedXp, long revision) {}

    /** Total XP needed to reach {@code level}: 50 * level * (level - 1), level 1 at 0 XP. */
    public static long xpForLevel(int level) {
        int clamped = Math.max(1, Math.min(MAX_LEVEL, level));
        return 50L * clamped * (clamped - 1);
    }

    static int levelFor(long xp) {
        int level = 1;
        while (level < MAX_LEVEL && xp >= xpForLevel(level + 1)) level++;
        return level;
    }

    /** The player's character; every player has one, starting at level 1. */
    public static Optional<Snapshot> snapshot(UUID player) {
        if (player == null) return Optional.empty();
        Ledger ledger = ledger(player);
        synchronized (ledger) {
            return Optional.of(ledger.snapshot());
        }
    }

    public static AwardResult award(UUID player, AwardRequest request) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(request, "request");
        Ledger ledger = ledger(player);
        synchronized (ledger) {
            if (request.xp() <= 0) return new AwardResult("invalid", 0L, ledger.revision);
            if (ledger.appliedSources.contains(request.sourceId())) {
                return new AwardResult("already_applied", 0L, ledger.revision);
            }
            if (request.expectedRevision() != ledger.revision) {
                return new AwardResult("stale_revision", 0L, ledger.revision);
            }
            long accepted = ledger.grant(request.xp());
            if (accepted == 0L) return new AwardResult("at_cap", 0L, ledger.revision);
            ledger.appliedSources.add(request.sourceId());
            ledger.revision++;
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerPlayer online = server == null ? null : server.m_6846_().m_11259_(player);
            LOGGER.info("b7_core: {} gets {} XP ({}): {} XP, level {}", online == null ? player
                    : online.m_36316_().getName(), accepted, request.source(), ledger.xp, ledger.level);
            return new AwardResult("awarded", accepted, ledger.revision);
        }
    }

    // ---------------------------------------------------------------- skill ranks

    public static Optional<CharacterSkillRanks.Snapshot> skillRanksSnapshot(MinecraftServer server, UUID player) {
        if (player == null) return Optional.empty();
        Ledger ledger = ledger(player);
        synchronized (ledger) {
            return Optional.of(new CharacterSkillRanks.Snapshot(ledger.revision, ledger.ranks));
        }
    }

    public static Optional<Map<UUID, Optional<CharacterSkillRanks.Snapshot>>> skillRanksBatchSnapshot(
            MinecraftServer server, Collection<UUID> players) {
        if (players == null) return Optional.empty();
        Map<UUID, Optional<CharacterSkillRanks.Snapshot>> result = new LinkedHashMap<>();
        for (UUID player : players) result.put(player, skillRanksSnapshot(server, player));
        return Optional.of(Map.copyOf(result));
    }

    /**
     * Spends one skill point on {@code role}. A character has one point per level above 1; a role
     * goes up to {@link CharacterSkillRanks#MAX_RANK}. Returns false when no point is free.
     */
    public static boolean raiseSkill(UUID player, CharacterSkillRanks.Role role) {
        Ledger ledger = ledger(player);
        synchronized (ledger) {
            int spent = ledger.ranks.values().stream().mapToInt(Integer::intValue).sum();
            int current = ledger.ranks.getOrDefault(role, 0);
            if (spent >= ledger.level - 1 || current >= CharacterSkillRanks.MAX_RANK) return false;
            ledger.ranks.put(role, current + 1);
            ledger.revision++;
            return true;
        }
    }

    // ---------------------------------------------------------------- activity

    public record ActivitySnapshot(UUID epoch, long ownerRevision, long activityRevision, long lifeSequence,
                                   long observedTicks, long adjustedTicks, int characterLevel,
                                   int survivedDays, int threatStage) {}

    /** Counts active ticks of the character's current life. */
    public static void recordActivity(UUID player, long ticks) {
        if (ticks <= 0) return;
        Ledger ledger = ledger(player);
        synchronized (ledger) {
            ledger.observedTicks = Math.addExact(ledger.observedTicks, ticks);
            ledger.activityRevision++;
        }
    }

    /** Starts a new life: the activity of the previous one is dropped. */
    public static void recordDeath(UUID player) {
        Ledger ledger = ledger(player);
        synchronized (ledger) {
            ledger.lifeSequence++;
            ledger.observedTicks = 0L;
            ledger.activityRevision++;
        }
    }

    /**
     * The character's activity, or empty when none was observed yet. Days survived are the active
     * ticks in days of the world's day length (dayMinutes, 10 to 120, else 60), at most the
     * character level; the threat stage is 6 * (level + days) / 5.
     */
    public static Optional<ActivitySnapshot> activitySnapshot(MinecraftServer server, UUID player) {
        if (player == null) return Optional.empty();
        Ledger ledger = ledger(player);
        synchronized (ledger) {
            if (ledger.activityRevision == 0L) return Optional.empty();
            int minutes = B7CoreRegeln.wert(server, "dayMinutes", 60);
            long dayTicks = minutes >= 10 && minutes <= 120 ? minutes * 1200L : 72000L;
            long adjusted = ledger.observedTicks;
            int days = (int) Math.min(ledger.level, adjusted / dayTicks);
            int threat = (6 * (ledger.level + days)) / 5;
            return Optional.of(new ActivitySnapshot(ledger.epoch, ledger.revision, ledger.activityRevision,
                    ledger.lifeSequence, ledger.observedTicks, adjusted, ledger.level, days, threat));
        }
    }

    // ---------------------------------------------------------------- provider witness

    /** Whether a ledger provider is bound, and whether it is still the one bound at capture. */
    public static final class ProviderWitness {
        private final long capturedGeneration;

        private ProviderWitness(long capturedGeneration) {
            this.capturedGeneration = capturedGeneration;
        }

        public boolean bound() {
            return true;
        }

        public boolean current() {
            return capturedGeneration == generation;
        }
    }

    public static ProviderWitness providerWitness() {
        return new ProviderWitness(generation);
    }

    /** Drops every ledger (the world closed); witnesses taken before are no longer current. */
    public static void reset() {
        LEDGERS.clear();
        generation++;
    }

    // ---------------------------------------------------------------- mission rewards

    public enum MissionReadStatus { UNENROLLED, RECOVERY_REQUIRED, READY }

    public enum MissionResultCode { COMMITTED, UNCHANGED, STALE, REJECTED }

    public record MissionRevisions(long ownerRevision, long bookRevision, long receiptRevision) {}

    public record MissionEnrollmentProof(LegacyRewardCutover.Origin origin, MissionRewardLimits.Bytes snapshot,
                                         boolean noUnresolvedMission, LegacyRewardCutover.View legacy,
                                         Optional<MissionPreEnrollment> preEnrollment) {
        public MissionEnrollmentProof {
            Objects.requireNonNull(origin, "origin");
            Objects.requireNonNull(snapshot, "snapshot");
            Objects.requireNonNull(legacy, "legacy");
            Objects.requireNonNull(preEnrollment, "preEnrollment");
            if (noUnresolvedMission == preEnrollment.isPresent()) {
                throw new IllegalArgumentException("Pre-enrollment values must exactly match an unresolved mission");
            }
        }
    }

    public record MissionSnapshot(MissionReadStatus status, long ownerRevision,
                                  Optional<PlayerMissionRewardBook.Stored> book,
                                  Optional<MissionEnrollmentProof> enrollment) {}

    public record MissionResult(MissionResultCode code, MissionSnapshot snapshot) {}

    /** A command on the player's mission reward book. */
    public sealed interface MissionCommand permits EnrollMission, ConfirmPreEnrollment, AcceptMission, ReadyMission,
            SelectMission, CompleteMissionXp, BeginMissionPhysical, RecordMissionPhysical, AbortMission,
            ProjectMission, LockMissionUncertain {
        MissionRevisions revisions();
    }

    public record EnrollMission(MissionRevisions revisions, MissionEnrollmentProof proof) implements MissionCommand {}

    public record ConfirmPreEnrollment(MissionRevisions revisions, MissionRewardReceipt.Key key,
                                       MissionRewardLimits.Bytes observationDigest) implements MissionCommand {}

    public record AcceptMission(MissionRevisions revisions, UUID mission, MissionRewardReceipt.Binding binding)
            implements MissionCommand {}

    public record ReadyMission(MissionRevisions revisions, MissionRewardReceipt.Key key, MissionRewardReceipt.Offer offer)
            implements MissionCommand {}

    public record SelectMission(MissionRevisions revisions, MissionRewardReceipt.Key key, int choice,
                                MissionRewardReceipt.FrozenStack item, MissionRewardReceipt.FrozenStack currency,
                                int extraChoice, MissionRewardReceipt.FrozenStack extraItem) implements MissionCommand {}

    public record CompleteMissionXp(MissionRevisions revisions, MissionRewardReceipt.Key key,
                                    MissionRewardLimits.Bytes payloadDigest) implements MissionCommand {}

    public record BeginMissionPhysical(MissionRevisions revisions, MissionRewardReceipt.Key key,
                                       MissionRewardLimits.Bytes payloadDigest, MissionPhysicalProgress.Channel channel)
            implements MissionCommand {}

    public record RecordMissionPhysical(MissionRevisions revisions, MissionRewardReceipt.Key key,
                                        MissionPhysicalProgress.Completion completion) implements MissionCommand {}

    public record AbortMission(MissionRevisions revisions, MissionRewardReceipt.Key key) implements MissionCommand {}

    public record ProjectMission(MissionRevisions revisions, MissionRewardReceipt.Key key,
                                 MissionRewardReceipt.ProjectionCompletion completion) implements MissionCommand {}

    public record LockMissionUncertain(MissionRevisions revisions, MissionRewardReceipt.Key key)
            implements MissionCommand {}

    public static MissionSnapshot missionSnapshot(UUID player) {
        Objects.requireNonNull(player, "player");
        Ledger ledger = ledger(player);
        synchronized (ledger) {
            return ledger.missionSnapshot();
        }
    }

    /**
     * Applies one command. Every command names the ledger, book and receipt revisions it was
     * built from; a mismatch is STALE. A command the book refuses is REJECTED. A command that
     * leaves the book as it was is UNCHANGED; otherwise it is COMMITTED and the ledger revision
     * moves by one.
     */
    public static MissionResult mission(UUID player, MissionCommand command) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(command, "command");
        Ledger ledger = ledger(player);
        synchronized (ledger) {
            MissionRevisions revisions = Objects.requireNonNull(command.revisions(), "revisions");
            if (revisions.ownerRevision() != ledger.revision) {
                return new MissionResult(MissionResultCode.STALE, ledger.missionSnapshot());
            }
            try {
                if (command instanceof EnrollMission enroll) return enroll(ledger, player, enroll);
                if (command instanceof ConfirmPreEnrollment confirm) return confirm(ledger, confirm);
                return onBook(ledger, command);
            } catch (RuntimeException refused) {
                return new MissionResult(MissionResultCode.REJECTED, ledger.missionSnapshot());
            }
        }
    }

    private static MissionResult enroll(Ledger ledger, UUID player, EnrollMission command) {
        if (ledger.missionStatus != MissionReadStatus.UNENROLLED) {
            return new MissionResult(MissionResultCode.REJECTED, ledger.missionSnapshot());
        }
        MissionEnrollmentProof proof = Objects.requireNonNull(command.proof(), "proof");
        LegacyRewardCutover.View legacy = proof.legacy();
        if (!legacy.money().player().equals(player) || proof.origin() == LegacyRewardCutover.Origin.QUARANTINED
                || proof.origin() == LegacyRewardCutover.Origin.UNREADABLE
                || proof.origin() == LegacyRewardCutover.Origin.UNVERIFIED
                || legacy.money().state() == LegacyRewardCutover.State.RECOVERY_REQUIRED
                || legacy.items().state() == LegacyRewardCutover.State.RECOVERY_REQUIRED) {
            return new MissionResult(MissionResultCode.REJECTED, ledger.missionSnapshot());
        }
        UUID epoch = UUID.randomUUID();
        PlayerMissionRewardBook book = PlayerMissionRewardBook.verifiedEmpty(player, epoch);
        MissionReadStatus status = MissionReadStatus.READY;
        if (proof.preEnrollment().isPresent()) {
            MissionPreEnrollment values = proof.preEnrollment().orElseThrow();
            if (values.complete()) throw new IllegalStateException("Pre-enrollment cannot arrive confirmed");
            // The running mission is reserved in the first slot and must be confirmed before use.
            book = book.accept(book.revision(), values.mission(), values.binding());
            MissionRewardReceipt reservation = book.slots().get(0);
            if (values.offer().isPresent()) {
                book = book.ready(book.revision(), reservation.key(), reservation.revision(), values.offer().orElseThrow());
            }
            status = MissionReadStatus.RECOVERY_REQUIRED;
        }
        ledger.book = book;
        ledger.enrollment = proof;
        ledger.missionStatus = status;
        ledger.revision++;
        return new MissionResult(MissionResultCode.COMMITTED, ledger.missionSnapshot());
    }

    private static MissionResult confirm(Ledger ledger, ConfirmPreEnrollment command) {
        if (ledger.missionStatus != MissionReadStatus.RECOVERY_REQUIRED || ledger.book == null || ledger.enrollment == null) {
            return new MissionResult(MissionResultCode.REJECTED, ledger.missionSnapshot());
        }
        MissionRevisions revisions = command.revisions();
        MissionRewardReceipt reservation = ledger.book.slots().get(0);
        if (revisions.bookRevision() != ledger.book.revision() || revisions.receiptRevision() != reservation.revision()) {
            return new MissionResult(MissionResultCode.STALE, ledger.missionSnapshot());
        }
        MissionPreEnrollment values = ledger.enrollment.preEnrollment().orElseThrow();
        if (!reservation.key().equals(command.key()) || !values.observationDigest().equals(command.observationDigest())) {
            return new MissionResult(MissionResultCode.REJECTED, ledger.missionSnapshot());
        }
        values.validate(ledger.book);
        MissionEnrollmentProof old = ledger.enrollment;
        ledger.enrollment = new MissionEnrollmentProof(old.origin(), old.snapshot(), old.noUnresolvedMission(),
                old.legacy(), Optional.of(values.confirmed()));
        ledger.missionStatus = MissionReadStatus.READY;
        ledger.revision++;
        return new MissionResult(MissionResultCode.COMMITTED, ledger.missionSnapshot());
    }

    private static MissionResult onBook(Ledger ledger, MissionCommand command) {
        if (ledger.missionStatus != MissionReadStatus.READY || ledger.book == null) {
            return new MissionResult(MissionResultCode.REJECTED, ledger.missionSnapshot());
        }
        PlayerMissionRewardBook book = ledger.book;
        MissionRevisions revisions = command.revisions();
        if (revisions.bookRevision() != book.revision()) {
            return new MissionResult(MissionResultCode.STALE, ledger.missionSnapshot());
        }
        long bookRevision = book.revision();
        long receiptRevision = revisions.receiptRevision();
        long xpGranted = 0L;
        PlayerMissionRewardBook next;
        if (command instanceof AcceptMission accept) {
            next = book.accept(bookRevision, accept.mission(), accept.binding());
        } else if (command instanceof ReadyMission ready) {
            next = book.ready(bookRevision, ready.key(), receiptRevision, ready.offer());
        } else if (command instanceof SelectMission select) {
            next = book.select(bookRevision, select.key(), receiptRevision,
                    select.choice(), select.item(), select.currency(), select.extraChoice(), select.extraItem());
        } else if (command instanceof CompleteMissionXp complete) {
            MissionRewardReceipt receipt = book.receipt(complete.key());
            MissionRewardReceipt.Payload payload = receipt.payload().orElseThrow();
            if (!payload.digest().equals(complete.payloadDigest())) throw new IllegalStateException("Wrong payload proof");
            if (receipt.xpCompletion().isPresent()) {
                next = book;
            } else {
                long before = ledger.revision;
                PlayerMissionRewardBook reserved = book.reserveXp(bookRevision, complete.key(), receiptRevision, before);
                MissionRewardReceipt reservedReceipt = reserved.receipt(complete.key());
                long accepted = ledger.capped(payload.offer().xp().totalXp());
                MissionRewardReceipt.XpCompletion completion = new MissionRewardReceipt.XpCompletion(complete.key(),
                        payload.digest(), before, before + 1,
                        accepted > 0 ? MissionRewardReceipt.XpState.APPLIED : MissionRewardReceipt.XpState.AT_CAP, accepted);
                next = reserved.recordXp(reserved.revision(), complete.key(), reservedReceipt.revision(), completion);
                xpGranted = accepted;
            }
        } else if (command instanceof BeginMissionPhysical begin) {
            MissionRewardReceipt receipt = book.receipt(begin.key());
            if (!receipt.payload().orElseThrow().digest().equals(begin.payloadDigest())) {
                throw new IllegalStateException("Wrong payload proof");
            }
            next = book.beginPhysical(bookRevision, begin.key(), receiptRevision, begin.channel());
        } else if (command instanceof RecordMissionPhysical record) {
            next = book.recordPhysical(bookRevision, record.key(), receiptRevision, record.completion());
        } else if (command instanceof AbortMission abort) {
            next = book.abort(bookRevision, abort.key(), receiptRevision);
        } else if (command instanceof ProjectMission project) {
            next = book.project(bookRevision, project.key(), receiptRevision, project.completion());
        } else if (command instanceof LockMissionUncertain lock) {
            next = book.lockUncertain(bookRevision, lock.key(), receiptRevision);
        } else {
            throw new IllegalStateException("Not a book command");
        }
        if (next == book) return new MissionResult(MissionResultCode.UNCHANGED, ledger.missionSnapshot());
        if (xpGranted > 0) ledger.grant(xpGranted);
        ledger.book = next;
        ledger.revision++;
        return new MissionResult(MissionResultCode.COMMITTED, ledger.missionSnapshot());
    }

    // ---------------------------------------------------------------- ledger

    private static Ledger ledger(UUID player) {
        return LEDGERS.computeIfAbsent(player, Ledger::new);
    }

    private static final class Ledger {
        final UUID player;
        final UUID epoch = UUID.randomUUID();
        long xp;
        int level = 1;
        long revision;
        final Set<UUID> appliedSources = new HashSet<>();
        final EnumMap<CharacterSkillRanks.Role, Integer> ranks = new EnumMap<>(CharacterSkillRanks.Role.class);
        long lifeSequence = 1L;
        long observedTicks;
        long activityRevision;
        MissionReadStatus missionStatus = MissionReadStatus.UNENROLLED;
        PlayerMissionRewardBook book;
        MissionEnrollmentProof enrollment;

        Ledger(UUID player) {
            this.player = player;
        }

        Snapshot snapshot() {
            return new Snapshot(player, xp, level, revision);
        }

        /** XP that would land now: all of it below the cap, the rest up to the cap, 0 at the cap. */
        long capped(long amount) {
            long room = xpForLevel(MAX_LEVEL) - xp;
            return level >= MAX_LEVEL || room <= 0 ? 0L : Math.min(amount, room);
        }

        long grant(long amount) {
            long accepted = capped(amount);
            xp += accepted;
            level = levelFor(xp);
            return accepted;
        }

        MissionSnapshot missionSnapshot() {
            return new MissionSnapshot(missionStatus, revision,
                    Optional.ofNullable(book).map(PlayerMissionRewardBook::stored), Optional.ofNullable(enrollment));
        }
    }
}
