// Stand-in for mcjty.lostcities.setup.Config (outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.setup;

public class Config {
}
