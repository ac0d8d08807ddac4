// Stand-in for de.ixvenia.dtccore.client.compat.GraphicsOptionsPage (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.client.compat;

public class GraphicsOptionsPage {
}
