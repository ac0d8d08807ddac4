// Stand-in for de.calsator.aufzug.logik.SchrankBlockEntity (outside code that cannot be had here); members as the pack calls them.
package de.calsator.aufzug.logik;

public class SchrankBlockEntity {
}
