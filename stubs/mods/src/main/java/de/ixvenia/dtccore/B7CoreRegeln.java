// Stand-in for de.ixvenia.dtccore.B7CoreRegeln (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore;

public class B7CoreRegeln {
}
