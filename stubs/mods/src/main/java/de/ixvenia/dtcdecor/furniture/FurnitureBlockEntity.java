// Stand-in for de.ixvenia.dtcdecor.furniture.FurnitureBlockEntity (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcdecor.furniture;

public class FurnitureBlockEntity {
}
