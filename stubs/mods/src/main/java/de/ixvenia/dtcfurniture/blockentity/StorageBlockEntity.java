// Stand-in for de.ixvenia.dtcfurniture.blockentity.StorageBlockEntity (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.blockentity;

public class StorageBlockEntity {
}
