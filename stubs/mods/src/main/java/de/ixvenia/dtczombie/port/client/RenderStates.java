// Stand-in for de.ixvenia.dtczombie.port.client.RenderStates (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtczombie.port.client;

public class RenderStates {
}
