// Stand-in for de.ixvenia.dtccore.port.VanillaComponents (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.port;

public class VanillaComponents {
}
