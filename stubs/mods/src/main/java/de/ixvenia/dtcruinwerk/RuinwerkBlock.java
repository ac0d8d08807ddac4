// Stand-in for de.ixvenia.dtcruinwerk.RuinwerkBlock (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcruinwerk;

public class RuinwerkBlock {
}
