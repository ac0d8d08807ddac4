// Stand-in for de.calsator.deko.roller.client.RollerGrilleModel (outside code that cannot be had here); members as the pack calls them.
package de.calsator.deko.roller.client;

public class RollerGrilleModel {
}
