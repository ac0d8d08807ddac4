// Stand-in for de.ixvenia.dtcdecor.client.ContentsClient (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcdecor.client;

public class ContentsClient {
}
