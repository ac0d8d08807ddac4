// Stand-in for de.ixvenia.dtcfurniture.blockentity.CookerBlockEntity (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.blockentity;

public class CookerBlockEntity {
}
