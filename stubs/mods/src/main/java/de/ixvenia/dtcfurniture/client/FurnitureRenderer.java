// Stand-in for de.ixvenia.dtcfurniture.client.FurnitureRenderer (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.client;

public class FurnitureRenderer {
}
