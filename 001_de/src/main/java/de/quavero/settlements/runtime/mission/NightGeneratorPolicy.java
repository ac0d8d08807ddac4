/*
 * Decides every transition of a night-generator run as pure functions over immutable
 * NightGeneratorRun values. begin opens a run only inside day ticks 16,000 to 22,000 and fixes a
 * game-tick and a clock-tick deadline at the window end. observe advances the running attempt one
 * tick at a time and ends the run on success, abandonment, invalid time or deadline, while
 * startNextAttempt reopens a run waiting for its second attempt. terminalAt holds the shared
 * failure checks, and copy rebuilds a run while carrying over the fields no transition changes.
 */
package de.quavero.settlements.runtime.mission;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Pure domain state machine for the deterministic night-generator race. */
public final class NightGeneratorPolicy {
  public static final long DAY_TICKS = 24_000L;
  /**
   * The window is measured on the world clock modulo DAY_TICKS and is half-open: 16,000 is inside,
   * 22,000 is not.
   */
  public static final long WINDOW_START_TICK = 16_000L;
  public static final long WINDOW_DEADLINE_TICK = 22_000L;
  /**
   * Consecutive active game ticks one attempt needs; the run record keeps activeAttemptTicks below
   * this value.
   */
  public static final int ATTEMPT_TICKS = 400;
  public static final int DTC_GAME_TICKS_PER_CLOCK_TICK = 3;

  private NightGeneratorPolicy() {}

  /** Whether a rally may accept this mission at the current day time. */
  public static boolean rallyAcceptanceOpen(long worldClockTick) {
    // floorMod keeps negative or multi-day clock values inside 0..23,999; for example 40,000 maps
    // to 16,000, which is open.
    long day = Math.floorMod(worldClockTick, DAY_TICKS);
    return day >= WINDOW_START_TICK && day < WINDOW_DEADLINE_TICK;
  }

  /** Starts the first attempt only inside the 16,000-22,000 Minecraft-day window. */
  public static BeginDecision begin(UUID mission, long gameTick, long worldClockTick) {
    return begin(mission, gameTick, worldClockTick, DTC_GAME_TICKS_PER_CLOCK_TICK);
  }

  /** Overload with an explicit game-ticks-per-clock-tick multiplier (1..64). */
  public static BeginDecision begin(
      UUID mission,
      long gameTick,
      long worldClockTick,
      int gameTicksPerClockTick) {
    Objects.requireNonNull(mission, "questUuid");
    // Multipliers outside 1..64 are reported as INVALID_TIME rather than as a separate status.
    if (gameTicksPerClockTick < 1 || gameTicksPerClockTick > 64) {
      return BeginDecision.rejected(BeginStatus.INVALID_TIME);
    }
    if (!validTime(gameTick, worldClockTick)) {
      return BeginDecision.rejected(BeginStatus.INVALID_TIME);
    }
    long day = Math.floorMod(worldClockTick, DAY_TICKS);
    if (day < WINDOW_START_TICK || day >= WINDOW_DEADLINE_TICK) {
      return BeginDecision.rejected(BeginStatus.OUTSIDE_NIGHT_WINDOW);
    }
    // Example: clock tick 18,000 at game tick 100 leaves 4,000 clock ticks, so with multiplier 3
    // the deadlines are game tick 12,100 and clock tick 22,000. At least one tick always remains,
    // keeping both deadlines after the start as the run record requires.
    long remainingClockTicks = WINDOW_DEADLINE_TICK - day;
    long deadlineGameTick;
    long deadlineWorldClockTick;
    // Exact arithmetic turns a long overflow into UNREPRESENTABLE_DEADLINE instead of a wrapped,
    // possibly negative deadline.
    try {
      deadlineGameTick = Math.addExact(
          gameTick,
          Math.multiplyExact(remainingClockTicks, (long) gameTicksPerClockTick));
      deadlineWorldClockTick = Math.addExact(worldClockTick, remainingClockTicks);
    } catch (ArithmeticException exception) {
      return BeginDecision.rejected(BeginStatus.UNREPRESENTABLE_DEADLINE);
    }
    // The first attempt starts with no completed attempts and no active ticks, and records the
    // start ticks as last observed so the following game tick can count as consecutive.
    return BeginDecision.started(new NightGeneratorRun(
        NightGeneratorRun.CONTRACT_VERSION,
        mission,
        NightGeneratorRun.Stage.ATTEMPT_RUNNING,
        requiredAttempts(mission),
        0,
        0,
        deadlineGameTick,
        deadlineWorldClockTick,
        gameTick,
        worldClockTick,
        NightGeneratorRun.EndReason.NONE));
  }

  /** Converts a rally retry into a fresh active attempt unless the run has reached its end. */
  public static NightGeneratorRun startNextAttempt(
      NightGeneratorRun current,
      long gameTick,
      long worldClockTick) {
    Objects.requireNonNull(current, "run");
    if (current.stage() != NightGeneratorRun.Stage.WAITING_FOR_RETRY) {
      return current;
    }
    NightGeneratorRun terminal = terminalAt(current, gameTick, worldClockTick);
    if (terminal != null) {
      return terminal;
    }
    // The completed count is kept and active ticks restart at zero; the observed ticks move to the
    // interaction time, so the first tick that can count is the next game tick.
    return copy(
        current,
        NightGeneratorRun.Stage.ATTEMPT_RUNNING,
        current.completedAttempts(),
        0,
        gameTick,
        worldClockTick,
        NightGeneratorRun.EndReason.NONE);
  }

  /** Observes one scheduler tick and returns the next immutable run state. */
  public static NightGeneratorRun observe(
      NightGeneratorRun current,
      long gameTick,
      long worldClockTick,
      Activity activity) {
    Objects.requireNonNull(current, "run");
    Objects.requireNonNull(activity, "activity");
    // Terminal runs come back as the same instance, which the mission runtime uses to detect an
    // unchanged tick.
    if (current.terminal()) {
      return current;
    }
    // Time and deadline failures are checked before abandonment, so an abandonment arriving after
    // a deadline is recorded as DEADLINE_REACHED.
    NightGeneratorRun terminal = terminalAt(current, gameTick, worldClockTick);
    if (terminal != null) {
      return terminal;
    }
    if (activity == Activity.ABANDONED) {
      return copy(
          current,
          NightGeneratorRun.Stage.ABANDONED,
          current.completedAttempts(),
          current.activeAttemptTicks(),
          gameTick,
          worldClockTick,
          NightGeneratorRun.EndReason.ABANDONED);
    }
    // Only an ACTIVE tick exactly one game tick after the last observation advances; a gap such as
    // 100 to 102, a repeated tick, PAUSED, UNLOADED or a retry wait only records the new
    // observation, and counting resumes from there.
    boolean advanceAttempt = current.stage() == NightGeneratorRun.Stage.ATTEMPT_RUNNING
        && activity == Activity.ACTIVE
        && immediatelyFollows(current.lastObservedGameTick(), gameTick);
    if (!advanceAttempt) {
      return copy(
          current,
          current.stage(),
          current.completedAttempts(),
          current.activeAttemptTicks(),
          gameTick,
          worldClockTick,
          NightGeneratorRun.EndReason.NONE);
    }
    int active = current.activeAttemptTicks() + 1;
    if (active < ATTEMPT_TICKS) {
      return copy(
          current,
          NightGeneratorRun.Stage.ATTEMPT_RUNNING,
          current.completedAttempts(),
          active,
          gameTick,
          worldClockTick,
          NightGeneratorRun.EndReason.NONE);
    }
    // The 400th consecutive tick completes an attempt: with one required attempt the run succeeds,
    // with two the first completion waits for a retry interaction and the second succeeds.
    int completed = current.completedAttempts() + 1;
    if (completed == current.requiredAttempts()) {
      return copy(
          current,
          NightGeneratorRun.Stage.SUCCEEDED,
          completed,
          0,
          gameTick,
          worldClockTick,
          NightGeneratorRun.EndReason.COMPLETED);
    }
    return copy(
        current,
        NightGeneratorRun.Stage.WAITING_FOR_RETRY,
        completed,
        0,
        gameTick,
        worldClockTick,
        NightGeneratorRun.EndReason.NONE);
  }

  /** Derives one or two required attempts from the stable quest UUID. */
  public static int requiredAttempts(UUID mission) {
    Objects.requireNonNull(mission, "questUuid");
    // The low bit of the XOR of the UUID halves is 0 or 1, so the result is 1 or 2; because it
    // depends only on the UUID, the run record can recheck it.
    return 1 + (int) ((mission.getMostSignificantBits() ^ mission.getLeastSignificantBits()) & 1L);
  }

  private static NightGeneratorRun terminalAt(
      NightGeneratorRun current,
      long gameTick,
      long worldClockTick) {
    // Negative times and a game tick moving backwards fail with INVALID_TIME but keep the previous
    // observed ticks, since the record rejects negative times.
    if (!validTime(gameTick, worldClockTick) || gameTick < current.lastObservedGameTick()) {
      return copy(
          current,
          NightGeneratorRun.Stage.FAILED,
          current.completedAttempts(),
          current.activeAttemptTicks(),
          current.lastObservedGameTick(),
          current.lastObservedWorldClockTick(),
          NightGeneratorRun.EndReason.INVALID_TIME);
    }
    long day = Math.floorMod(worldClockTick, DAY_TICKS);
    // Reaching either deadline or leaving the night window ends the run, whichever the clocks
    // report first.
    if (gameTick >= current.deadlineGameTick()
        || worldClockTick >= current.deadlineWorldClockTick()
        || day < WINDOW_START_TICK
        || day >= WINDOW_DEADLINE_TICK) {
      return copy(
          current,
          NightGeneratorRun.Stage.FAILED,
          current.completedAttempts(),
          current.activeAttemptTicks(),
          gameTick,
          worldClockTick,
          NightGeneratorRun.EndReason.DEADLINE_REACHED);
    }
    return null;
  }

  private static boolean validTime(long gameTick, long worldClockTick) {
    return gameTick >= 0L && worldClockTick >= 0L;
  }

  private static boolean immediatelyFollows(long previousTick, long currentTick) {
    // Requires a step of exactly one game tick; equal or earlier ticks never count.
    return currentTick > previousTick && currentTick - previousTick == 1L;
  }

  private static NightGeneratorRun copy(
      NightGeneratorRun source,
      NightGeneratorRun.Stage stage,
      int completedAttempts,
      int activeAttemptTicks,
      long observedGameTick,
      long observedWorldClockTick,
      NightGeneratorRun.EndReason endReason) {
    // Version, quest UUID, required attempts and both deadlines come from the source, so no
    // transition made here alters them.
    return new NightGeneratorRun(
        source.contractVersion(),
        source.questUuid(),
        stage,
        source.requiredAttempts(),
        completedAttempts,
        activeAttemptTicks,
        source.deadlineGameTick(),
        source.deadlineWorldClockTick(),
        observedGameTick,
        observedWorldClockTick,
        endReason);
  }

  /** Result status of a first attempt interaction. */
  public enum BeginStatus {
    STARTED,
    OUTSIDE_NIGHT_WINDOW,
    INVALID_TIME,
    UNREPRESENTABLE_DEADLINE
  }

  /** Outcome of attempting to start an authoritative run. */
  public record BeginDecision(BeginStatus status, Optional<NightGeneratorRun> run) {
    public BeginDecision {
      Objects.requireNonNull(status, "status");
      Objects.requireNonNull(run, "run");
      // A run is present exactly when the status is STARTED, so callers may unwrap it for STARTED
      // only.
      if ((status == BeginStatus.STARTED) != run.isPresent()) {
        throw new IllegalArgumentException("only a started decision may contain a run");
      }
    }

    private static BeginDecision started(NightGeneratorRun run) {
      return new BeginDecision(BeginStatus.STARTED, Optional.of(run));
    }

    private static BeginDecision rejected(BeginStatus status) {
      return new BeginDecision(status, Optional.empty());
    }
  }

  /** Activity signal supplied by the scheduler. */
  public enum Activity {
    ACTIVE,
    /**
     * observe treats PAUSED and UNLOADED alike: the tick is recorded without counting toward the
     * attempt.
     */
    PAUSED,
    UNLOADED,
    ABANDONED
  }
}
