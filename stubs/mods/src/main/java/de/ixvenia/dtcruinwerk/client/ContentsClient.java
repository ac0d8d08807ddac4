// Stand-in for de.ixvenia.dtcruinwerk.client.ContentsClient (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcruinwerk.client;

public class ContentsClient {
}
