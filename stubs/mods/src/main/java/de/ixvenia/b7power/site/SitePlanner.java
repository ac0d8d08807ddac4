// Stand-in for de.ixvenia.b7power.site.SitePlanner (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.b7power.site;

public class SitePlanner {
    public static class Planned {
    }
}
