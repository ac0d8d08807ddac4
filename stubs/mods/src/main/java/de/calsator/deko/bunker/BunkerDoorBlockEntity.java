// Stand-in for de.calsator.deko.bunker.BunkerDoorBlockEntity (outside code that cannot be had here); members as the pack calls them.
package de.calsator.deko.bunker;

public class BunkerDoorBlockEntity {
}
