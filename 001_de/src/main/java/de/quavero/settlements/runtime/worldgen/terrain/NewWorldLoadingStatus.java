/*
 * Keeps one process-wide snapshot of new-world generation progress that a generation task writes
 * and any thread can read. begin starts a numbered session, advance and report move it through
 * phases, and complete or cancel end it. Every change swaps a whole snapshot through one atomic
 * reference. Calls that pass a session only take effect while that session is current, and the
 * session-less overloads act on whichever session is current when called.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Progress of new-world generation, reported as named phases with a percentage.
 *
 * <p>A session number keeps an older generation task from overwriting the status of a newer one.</p>
 */
public final class NewWorldLoadingStatus {
   private static final AtomicReference<Snapshot> CURRENT = new AtomicReference<>(Snapshot.idle());
   /**
    * Starts at 0, so the first begin returns 1 and session 0 can only mean idle.
    */
   private static final AtomicLong NEXT_SESSION = new AtomicLong();

   private NewWorldLoadingStatus() {
   }

   /**
    * Replaces any earlier snapshot unconditionally, so later reports from an older session no
    * longer match and are dropped; both start times get the same instant.
    */
   public static long begin() {
      long session = NEXT_SESSION.incrementAndGet();
      long now = System.nanoTime();
      CURRENT.set(
         new NewWorldLoadingStatus.Snapshot(
            session, NewWorldLoadingStatus.Phase.SITE_SEARCH, NewWorldLoadingStatus.Phase.SITE_SEARCH.percent(),
            "Server und Daten vorbereiten", true, now, now
         )
      );
      return session;
   }

   /** Progress must not decrease; inactive or other sessions are ignored. */
   public static void advance(NewWorldLoadingStatus.Phase phase) {
      // Uses the phase's own percent, so advancing to a phase with a lower value is dropped: after
      // PLACE_REGIONAL_FLEET at 35, advancing to COMPACT_LAYOUT at 25 leaves the snapshot
      // unchanged.
      report(CURRENT.get().session(), phase, phase.percent(), phase.label());
   }

   public static void report(NewWorldLoadingStatus.Phase phase, int percent, String detail) {
      report(CURRENT.get().session(), phase, percent, detail);
   }

   public static void report(long session, NewWorldLoadingStatus.Phase phase, int percent, String detail) {
      Objects.requireNonNull(phase, "new-world phase");
      // The range is checked before the update, so a bad percent throws even when the session
      // would have been ignored.
      if (percent >= 0 && percent <= 100) {
         // A missing or blank detail falls back to the phase label.
         String resolvedDetail = detail == null || detail.isBlank() ? phase.label() : detail;
         // The update function may run more than once under contention, so it only builds a
         // snapshot from current; an equal percent is accepted and only a lower one is rejected.
         CURRENT.updateAndGet(current -> {
            if (session <= 0L
               || current.session() != session
               || !current.active()
               || percent < current.percent()) {
               return current;
            }
            // The phase timer restarts only when the phase changes, so repeated reports within one
            // phase keep its first start time.
            long phaseStarted = current.phase() == phase ? current.phaseStartedNanos() : System.nanoTime();
            return new NewWorldLoadingStatus.Snapshot(
               current.session(), phase, percent, resolvedDetail, true, current.sessionStartedNanos(), phaseStarted
            );
         });
         return;
      }
      throw new IllegalArgumentException("new-world progress must be within 0..100");
   }

   public static void complete() {
      complete(CURRENT.get().session());
   }

   /**
    * Matches the session whether or not it is still active, and keeps its number while marking it
    * inactive at 100, so activeSession then returns 0 but snapshot still names the finished
    * session.
    */
   public static void complete(long session) {
      CURRENT.updateAndGet(current -> session > 0L && current.session() == session
         ? new NewWorldLoadingStatus.Snapshot(
            current.session(), NewWorldLoadingStatus.Phase.WORLD_ENTER, 100, NewWorldLoadingStatus.Phase.WORLD_ENTER.label(), false,
            current.sessionStartedNanos(), System.nanoTime()
         )
         : current);
   }

   public static void cancel() {
      CURRENT.set(NewWorldLoadingStatus.Snapshot.idle());
   }

   public static void cancel(long session) {
      CURRENT.updateAndGet(current -> session > 0L && current.session() == session ? NewWorldLoadingStatus.Snapshot.idle() : current);
   }

   public static long activeSession() {
      NewWorldLoadingStatus.Snapshot current = CURRENT.get();
      return current.active() ? current.session() : 0L;
   }

   public static NewWorldLoadingStatus.Snapshot snapshot() {
      return CURRENT.get();
   }

   /**
    * Each phase supplies the label and percent that advance reports; the percents do not rise in
    * declaration order.
    */
   public static enum Phase {
      IDLE("", 0),
      SITE_SEARCH("Weltstart vorbereiten", 5),
      SCAN_TERRAIN("Gelände und Standorte prüfen", 12),
      PLACE_REGIONAL_FLEET("Städte und Dörfer platzieren", 35),
      COMPACT_LAYOUT("Kompaktes Stadtlayout planen", 25),
      CONNECT_ROADS("Straßen verbinden", 40),
      MATERIALIZE_CITIES("Städte materialisieren", 55),
      PREPARE_TERRAIN("Terrain vorbereiten", 60),
      AUDIT_STRUCTURES("Strukturen absichern", 68),
      CHECK_SPAWN_CORRIDOR("Spawnkorridor prüfen", 70),
      CONNECT_EXTERNAL("Externe Wege verbinden", 78),
      SELECT_SPAWN("Spawnposition auswählen", 80),
      PERSIST_BLUEPRINT("Weltplan sicher speichern", 86),
      GENERATE_SPAWN_CHUNKS("Spawnchunks erzeugen", 90),
      WORLD_ENTER("Welt betreten", 100);

      private final String label;
      private final int percent;

      private Phase(String label, int percent) {
         this.label = label;
         this.percent = percent;
      }

      public String label() {
         return this.label;
      }

      public int percent() {
         return this.percent;
      }
   }

   public record Snapshot(
      long session,
      NewWorldLoadingStatus.Phase phase,
      int percent,
      String detail,
      boolean active,
      long sessionStartedNanos,
      long phaseStartedNanos
   ) {
      /**
       * Session 0 and inactive, so report rejects every update until begin runs.
       */
      private static NewWorldLoadingStatus.Snapshot idle() {
         return new NewWorldLoadingStatus.Snapshot(0L, NewWorldLoadingStatus.Phase.IDLE, 0, "", false, 0L, 0L);
      }
   }
}
