// Stand-in for de.ixvenia.dtccore.port201.Attachments (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.port201;

public class Attachments {
}
