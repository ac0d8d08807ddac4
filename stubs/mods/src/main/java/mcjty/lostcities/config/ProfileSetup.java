// Stand-in for mcjty.lostcities.config.ProfileSetup (outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.config;

public class ProfileSetup {
}
