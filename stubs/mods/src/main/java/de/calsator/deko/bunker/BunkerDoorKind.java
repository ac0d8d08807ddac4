// Stand-in for de.calsator.deko.bunker.BunkerDoorKind (outside code that cannot be had here); members as the pack calls them.
package de.calsator.deko.bunker;

public class BunkerDoorKind {
}
