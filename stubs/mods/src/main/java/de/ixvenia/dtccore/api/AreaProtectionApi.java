// Stand-in for de.ixvenia.dtccore.api.AreaProtectionApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

public class AreaProtectionApi {
    public static class Decision {
    }
    public static class Operation {
    }
    public static class Provider {
    }
}
