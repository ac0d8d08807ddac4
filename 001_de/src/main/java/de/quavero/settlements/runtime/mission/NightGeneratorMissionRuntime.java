/*
 * Turns night-generator policy results into interaction and tick decisions for the mission layer.
 * interact handles a rally interaction: with no run it asks NightGeneratorPolicy.begin for a first
 * attempt, otherwise it maps the run's stage and starts the next attempt from a retry wait.
 * observe passes each scheduler tick to NightGeneratorPolicy.observe, classifies the returned run
 * against the previous one, and adds smoke and motor flags from the active-attempt tick count.
 * Neither method keeps state: each works only on the run passed in and returns the next run inside
 * its decision.
 */
package de.quavero.settlements.runtime.mission;

import java.util.Objects;
import java.util.UUID;

/** Authoritative night-generator interaction and tick lifecycle orchestration. */
final class NightGeneratorMissionRuntime {
  /**
   * Ten active ticks between smoke emissions, so one attempt emits smoke at 10, 20, ... 390 ticks,
   * 39 times.
   */
  private static final int SMOKE_INTERVAL_TICKS = 10;
  /**
   * Forty active ticks between motor emissions: 40, 80, ... 360 within one 400-tick attempt, nine
   * times.
   */
  private static final int MOTOR_INTERVAL_TICKS = 40;
  private NightGeneratorMissionRuntime() {}

  enum InteractionStatus {
    ATTEMPT_STARTED,
    ALREADY_RUNNING,
    ALREADY_SUCCEEDED,
    OUTSIDE_NIGHT_WINDOW,
    INVALID_TIME,
    FAILED
  }

  /**
   * Rejected begin outcomes carry a null run; every other status carries the passed-in or newly
   * derived run.
   */
  record InteractionDecision(InteractionStatus status, NightGeneratorRun run) {
    InteractionDecision {
      Objects.requireNonNull(status, "status");
      if (status == InteractionStatus.ATTEMPT_STARTED && run == null) {
        throw new IllegalArgumentException("a started attempt requires persisted run state");
      }
    }
  }

  /** Applies a rally interaction; without a run the first attempt is begun. */
  static InteractionDecision interact(
      UUID mission,
      NightGeneratorRun current,
      long gameTick,
      long worldClockTick) {
    Objects.requireNonNull(mission, "missionUuid");
    // With no run, begin uses its default multiplier, and both time-rejection reasons become
    // INVALID_TIME.
    if (current == null) {
      NightGeneratorPolicy.BeginDecision begin = NightGeneratorPolicy.begin(
          mission,
          gameTick,
          worldClockTick);
      return switch (begin.status()) {
        case STARTED -> new InteractionDecision(
            InteractionStatus.ATTEMPT_STARTED,
            begin.run().orElseThrow());
        case OUTSIDE_NIGHT_WINDOW -> new InteractionDecision(
            InteractionStatus.OUTSIDE_NIGHT_WINDOW,
            null);
        case INVALID_TIME, UNREPRESENTABLE_DEADLINE -> new InteractionDecision(
            InteractionStatus.INVALID_TIME,
            null);
      };
    }
    // A run belonging to another quest is refused as INVALID_TIME and returned unchanged rather
    // than started or modified.
    if (!current.questUuid().equals(mission)) {
      return new InteractionDecision(InteractionStatus.INVALID_TIME, current);
    }
    return switch (current.stage()) {
      case ATTEMPT_RUNNING -> new InteractionDecision(
          InteractionStatus.ALREADY_RUNNING,
          current);
      // startNextAttempt fails the run instead of restarting when the time is invalid or past a
      // deadline or the window, so the resulting stage decides between a new attempt and FAILED.
      case WAITING_FOR_RETRY -> {
        NightGeneratorRun next = NightGeneratorPolicy.startNextAttempt(
            current,
            gameTick,
            worldClockTick);
        yield next.stage() == NightGeneratorRun.Stage.ATTEMPT_RUNNING
            ? new InteractionDecision(InteractionStatus.ATTEMPT_STARTED, next)
            : new InteractionDecision(InteractionStatus.FAILED, next);
      }
      case SUCCEEDED -> new InteractionDecision(
          InteractionStatus.ALREADY_SUCCEEDED,
          current);
      case FAILED, ABANDONED -> new InteractionDecision(InteractionStatus.FAILED, current);
    };
  }

  enum TickStatus {
    UNCHANGED,
    UPDATED,
    RETRY_REQUIRED,
    SUCCEEDED,
    FAILED
  }

  /**
   * The constructor allows effect flags only on a running attempt; observe derives the flags with
   * the same stage check, so it never trips this.
   */
  record TickDecision(
      TickStatus status,
      NightGeneratorRun run,
      boolean emitSmoke,
      boolean emitMotor) {
    TickDecision {
      Objects.requireNonNull(status, "status");
      Objects.requireNonNull(run, "run");
      if ((emitSmoke || emitMotor)
          && run.stage() != NightGeneratorRun.Stage.ATTEMPT_RUNNING) {
        throw new IllegalArgumentException("terminal or waiting runs cannot emit active effects");
      }
    }
  }

  /** Observes one game tick and derives its status and presentation cadence. */
  static TickDecision observe(
      NightGeneratorRun current,
      long gameTick,
      long worldClockTick,
      NightGeneratorPolicy.Activity activity) {
    Objects.requireNonNull(current, "current");
    NightGeneratorRun updated = NightGeneratorPolicy.observe(
        current,
        gameTick,
        worldClockTick,
        activity);
    TickStatus status;
    // The policy returns the same object only for an already terminal run and builds a copy on
    // every other path, so UNCHANGED means the run had already ended.
    if (updated == current) {
      status = TickStatus.UNCHANGED;
    } else if (updated.stage() == NightGeneratorRun.Stage.SUCCEEDED) {
      status = TickStatus.SUCCEEDED;
    } else if (updated.stage() == NightGeneratorRun.Stage.FAILED
        || updated.stage() == NightGeneratorRun.Stage.ABANDONED) {
      status = TickStatus.FAILED;
    } else if (current.stage() != NightGeneratorRun.Stage.WAITING_FOR_RETRY
        && updated.stage() == NightGeneratorRun.Stage.WAITING_FOR_RETRY) {
      status = TickStatus.RETRY_REQUIRED;
    } else {
      status = TickStatus.UPDATED;
    }
    return new TickDecision(
        status,
        updated,
        shouldEmitSmoke(updated),
        shouldEmitMotor(updated));
  }

  /** A small periodic smoke trail every 0.5 seconds while active. */
  static boolean shouldEmitSmoke(NightGeneratorRun run) {
    // Zero is excluded so a fresh attempt, or the reset after a completed attempt, does not emit;
    // at 40 active ticks both smoke and motor fire.
    return run.stage() == NightGeneratorRun.Stage.ATTEMPT_RUNNING
        && run.activeAttemptTicks() > 0
        && run.activeAttemptTicks() % SMOKE_INTERVAL_TICKS == 0;
  }

  /** A motor cadence every two seconds while active. */
  static boolean shouldEmitMotor(NightGeneratorRun run) {
    return run.stage() == NightGeneratorRun.Stage.ATTEMPT_RUNNING
        && run.activeAttemptTicks() > 0
        && run.activeAttemptTicks() % MOTOR_INTERVAL_TICKS == 0;
  }
}
