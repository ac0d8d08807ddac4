// Stand-in for de.ixvenia.dtccore.api.BlockHpApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

public class BlockHpApi {
    public static class DamageKind {
    }
    public static class DamageResult {
    }
    public static class Snapshot {
    }
}
