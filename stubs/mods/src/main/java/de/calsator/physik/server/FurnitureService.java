// Stand-in for de.calsator.physik.server.FurnitureService (outside code that cannot be had here); members as the pack calls them.
package de.calsator.physik.server;

public class FurnitureService {
}
