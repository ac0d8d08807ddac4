// Stand-in for de.ixvenia.dtccore.api.DangerZone (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

/** Danger zones of the world, from the safest to the most dangerous. */
public enum DangerZone { START_FOREST, BURNT_FOREST, DESERT, SNOW, RADIOACTIVE }
