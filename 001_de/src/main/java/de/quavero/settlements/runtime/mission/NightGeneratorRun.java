/*
 * Holds the persisted state of one night-generator run and rejects field combinations that break
 * its stage rules. The compact constructor checks the contract version, recomputes the required
 * attempts from the quest UUID, bounds the counters and times, and then applies per-stage rules,
 * so an invalid value fails with IllegalArgumentException on construction. NightGeneratorPolicy
 * creates and copies these values; the helper methods derive values for callers without changing
 * state.
 */
package de.quavero.settlements.runtime.mission;

import java.util.Objects;
import java.util.UUID;

/** Immutable persisted state for one deterministic night-generator mission attempt series. */
public record NightGeneratorRun(
    int contractVersion,
    UUID questUuid,
    Stage stage,
    int requiredAttempts,
    int completedAttempts,
    int activeAttemptTicks,
    long deadlineGameTick,
    long deadlineWorldClockTick,
    long lastObservedGameTick,
    long lastObservedWorldClockTick,
    EndReason endReason) {

  /**
   * Only this version is accepted; any other stored value is rejected by the constructor.
   */
  public static final int CONTRACT_VERSION = 1;

  public NightGeneratorRun {
    if (contractVersion != CONTRACT_VERSION) {
      throw new IllegalArgumentException("unsupported night-generator contract version: "
          + contractVersion);
    }
    Objects.requireNonNull(questUuid, "questUuid");
    Objects.requireNonNull(stage, "stage");
    Objects.requireNonNull(endReason, "endReason");
    // Required attempts must equal the value derived from the UUID, so a stored run always needs 1
    // or 2 attempts.
    if (requiredAttempts != NightGeneratorPolicy.requiredAttempts(questUuid)) {
      throw new IllegalArgumentException("required attempts do not match the quest UUID");
    }
    if (completedAttempts < 0 || completedAttempts > requiredAttempts) {
      throw new IllegalArgumentException("completed attempts outside required range");
    }
    // The policy resets active ticks to zero on completing an attempt, so 400 never appears in a
    // stored run.
    if (activeAttemptTicks < 0 || activeAttemptTicks >= NightGeneratorPolicy.ATTEMPT_TICKS) {
      throw new IllegalArgumentException("active attempt ticks outside 0..399");
    }
    if (deadlineGameTick < 0L || deadlineWorldClockTick < 0L
        || lastObservedGameTick < 0L || lastObservedWorldClockTick < 0L) {
      throw new IllegalArgumentException("night-generator times must be non-negative");
    }
    switch (stage) {
      case ATTEMPT_RUNNING -> {
        require(completedAttempts < requiredAttempts,
            "a running attempt must have unfinished attempts");
        require(endReason == EndReason.NONE, "a running attempt cannot have an end reason");
        // Both last observations must be strictly before their deadlines, matching the policy,
        // which fails a run on reaching either deadline.
        require(lastObservedGameTick < deadlineGameTick
                && lastObservedWorldClockTick < deadlineWorldClockTick,
            "a running attempt must be before both deadlines");
      }
      case WAITING_FOR_RETRY -> {
        // Only a two-attempt run between its attempts can wait: one completed, none active.
        require(requiredAttempts == 2 && completedAttempts == 1 && activeAttemptTicks == 0,
            "only a completed first attempt may wait for retry");
        require(endReason == EndReason.NONE, "a retry wait cannot have an end reason");
        require(lastObservedGameTick < deadlineGameTick
                && lastObservedWorldClockTick < deadlineWorldClockTick,
            "a retry wait must be before both deadlines");
      }
      case SUCCEEDED -> {
        // Success has no deadline check, so it may carry observations at any time.
        require(completedAttempts == requiredAttempts && activeAttemptTicks == 0,
            "success requires every attempt to be complete");
        require(endReason == EndReason.COMPLETED, "success requires the completed reason");
      }
      case FAILED -> {
        // Failed and abandoned runs must still be short of the required count; their counters stay
        // as they were when the run ended.
        require(completedAttempts < requiredAttempts, "a failed run cannot already be complete");
        require(endReason == EndReason.DEADLINE_REACHED
                || endReason == EndReason.INVALID_TIME,
            "a failed run requires a failure reason");
      }
      case ABANDONED -> {
        require(completedAttempts < requiredAttempts, "an abandoned run cannot already be complete");
        require(endReason == EndReason.ABANDONED, "an abandoned run requires the abandoned reason");
      }
    }
  }

  /** True once the race has either succeeded or reached an immutable terminal outcome. */
  public boolean terminal() {
    return stage == Stage.SUCCEEDED || stage == Stage.FAILED || stage == Stage.ABANDONED;
  }

  /** Returns the one-based attempt currently exhausted, finished, or still running. */
  public int attemptNumber() {
    // Example: with two required attempts, one completed gives 2, and a succeeded run with 2
    // completed also gives 2 through the min cap.
    return Math.min(requiredAttempts, completedAttempts + 1);
  }

  /** Returns the ticks needed to complete the current active attempt. */
  public int remainingAttemptTicks() {
    // For example 150 active ticks leave 250; stages other than a running attempt report 0.
    return stage == Stage.ATTEMPT_RUNNING
        ? NightGeneratorPolicy.ATTEMPT_TICKS - activeAttemptTicks
        : 0;
  }

  private static void require(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }

  /** Persisted state machine positions. */
  public enum Stage {
    ATTEMPT_RUNNING,
    WAITING_FOR_RETRY,
    SUCCEEDED,
    FAILED,
    ABANDONED
  }

  /** Why a terminal outcome, if any, exists. */
  public enum EndReason {
    /**
     * NONE is the only reason allowed while running or waiting; each terminal stage requires its
     * own reasons, as the constructor checks.
     */
    NONE,
    COMPLETED,
    DEADLINE_REACHED,
    INVALID_TIME,
    ABANDONED
  }
}
