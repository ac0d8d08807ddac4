// Stand-in for de.calsator.neofab.Neuladen (outside code that cannot be had here); members as the pack calls them.
package de.calsator.neofab;

public class Neuladen {
}
