// Stand-in for mcjty.lostcities.config.HighwayGenerationMode (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.config;

/** How highways are laid out. */
public enum HighwayGenerationMode { LEGACY, PLANNED, DISABLED }
