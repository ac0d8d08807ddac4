// Stand-in for de.ixvenia.dtcruinwerk.Catalog (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcruinwerk;

public class Catalog {
    public static class Entry {
    }
}
