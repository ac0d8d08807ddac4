/*
 * Lifecycle states of a trader safezone; SECURED is the only state that unlocks hatches or
 * rewards.
 */
package de.quavero.settlements.runtime.safezone;

public enum TraderSafezonePhase {
	UNSECURED,
	SECURING,
	SECURED
}
