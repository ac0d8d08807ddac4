// Stand-in for de.ixvenia.dtccore.api.ProtectionType (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

/** Environmental protections a character can hold. */
public enum ProtectionType { SMOKE_FILTER, HEAT_PROTECTION, COLD_PROTECTION, RADIATION_PROTECTION }
