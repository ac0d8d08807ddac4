/*
 * A plain enum with no fields that names three placement options for sleeper anchors.
 */
package de.quavero.settlements.common.model;

/** Where a sleeper anchor may wake: inside rooms, outdoors, or either. */
public enum SleeperType {
    INDOOR_SLEEPER,
    OUTDOOR_SLEEPER,
    BOTH_SLEEPER
}
