// Stand-in for de.calsator.deko.blink.OpenHandover (outside code that cannot be had here); members as the pack calls them.
package de.calsator.deko.blink;

public class OpenHandover {
}
