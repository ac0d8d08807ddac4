// Stand-in for de.ixvenia.dtccore.registry.ModAttachments (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.registry;

public class ModAttachments {
}
