// Stand-in for de.ixvenia.dtccore.harvest.NaturalHarvestData (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.harvest;

public class NaturalHarvestData {
    public static class Cell {
    }
}
