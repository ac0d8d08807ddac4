/*
 * Maps a radar snapshot to a single Target. With no mission, the target is the trader. With a
 * mission, the phase string picks either the mission's primary location or the trader, and the
 * result is tagged with a State. RadarSnapshotStore calls select so each accepted snapshot is
 * stored together with its target.
 */
package de.quavero.settlements.runtime.client;

import de.quavero.settlements.runtime.network.RadarSnapshotPayload;

import java.util.Locale;

/** Chooses the radar target shown for a snapshot based on the mission phase. */
final class RadarPresentationModel {

  private RadarPresentationModel() {
  }

  static Target select(RadarSnapshotPayload snapshot) {
    // Without a mission, a blank trader dimension means there is nothing to point at, so callers
    // must handle a null result.
    if (!snapshot.missionPresent()) {
      return snapshot.traderDimension().isBlank() ? null : trader(snapshot, State.TRADER);
    }
    // The phase is upper-cased with Locale.ROOT before matching, so "objective_active" also
    // selects MISSION_OBJECTIVE; any unlisted phase, including an empty one, falls back to the
    // trader even when its dimension is blank.
    return switch (snapshot.missionPhase().toUpperCase(Locale.ROOT)) {
      case "TRAVEL_TO_RALLY", "TRADE_ROUTE" -> mission(snapshot, State.MISSION_RALLY);
      case "OBJECTIVE_ACTIVE" -> mission(snapshot, State.MISSION_OBJECTIVE);
      case "OBJECTIVE_COMPLETE", "RETURN_TO_TRADER", "REWARD_AVAILABLE" ->
          trader(snapshot, State.RETURN_TO_TRADER);
      default -> trader(snapshot, State.TRADER);
    };
  }

  /**
   * Same rule as the no-mission branch of select, applied whatever the mission state is.
   */
  static Target traderOnly(RadarSnapshotPayload snapshot) {
    return snapshot.traderDimension().isBlank() ? null : trader(snapshot, State.TRADER);
  }

  /**
   * Trader targets always report objectiveTargetKind 0 but still copy the mission type, tier and
   * phase, so a returning-to-trader view keeps its mission context.
   */
  private static Target trader(RadarSnapshotPayload snapshot, State state) {
    return new Target(state, snapshot.traderDimension(), snapshot.traderX(), snapshot.traderY(),
        snapshot.traderZ(), snapshot.traderTargetKey(), snapshot.traderName(), snapshot.traderSymbol(),
        snapshot.traderTier(), snapshot.missionType(), snapshot.missionTier(), snapshot.missionPhase(),
        0, identity(snapshot.traderTargetKey()));
  }

  private static Target mission(RadarSnapshotPayload snapshot, State state) {
    return new Target(state, snapshot.primaryDimension(), snapshot.primaryX(), snapshot.primaryY(),
        snapshot.primaryZ(), snapshot.primaryTargetKey(), snapshot.primaryName(), snapshot.primarySymbol(),
        snapshot.primaryTier(), snapshot.missionType(), snapshot.missionTier(), snapshot.missionPhase(),
        snapshot.objectiveTargetKind(), identity(snapshot.primaryTargetKey()));
  }

  private static Identity identity(String targetKey) {
    return new Identity(targetKey);
  }

  enum State { TRADER, MISSION_RALLY, MISSION_OBJECTIVE, RETURN_TO_TRADER }

  record Target(
      State state, String dimension, int x, int y, int z, String targetKey, String name, String symbol,
      int tier, String missionType, int missionTier, String missionPhase, int objectiveTargetKind,
      Identity identity) {
  }

  /** Identifies a target by its target key. */
  record Identity(String targetKey) {
  }
}
