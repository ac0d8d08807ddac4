// Stand-in for de.ixvenia.dtccore.port201.DataComponentType (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.port201;

public class DataComponentType<T0> {
}
