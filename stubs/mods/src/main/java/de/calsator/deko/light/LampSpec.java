// Stand-in for de.calsator.deko.light.LampSpec (outside code that cannot be had here); members as the pack calls them.
package de.calsator.deko.light;

public class LampSpec {
}
