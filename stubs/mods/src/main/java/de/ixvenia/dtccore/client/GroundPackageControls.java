// Stand-in for de.ixvenia.dtccore.client.GroundPackageControls (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.client;

public class GroundPackageControls {
    public static class KeyInput {
    }
}
