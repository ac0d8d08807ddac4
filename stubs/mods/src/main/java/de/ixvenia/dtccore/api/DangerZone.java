// Stand-in for de.ixvenia.dtccore.api.DangerZone (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

public class DangerZone {
}
