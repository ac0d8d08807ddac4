// Stand-in for mcjty.lostcities.setup.Registration (outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.setup;

public class Registration {
}
