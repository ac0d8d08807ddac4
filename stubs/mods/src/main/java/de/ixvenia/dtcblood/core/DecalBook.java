// Stand-in for de.ixvenia.dtcblood.core.DecalBook (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcblood.core;

public class DecalBook {
    public static class Ticket {
    }
}
