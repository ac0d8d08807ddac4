// Stand-in for mcjty.lostcities.config.LostCityProfile (outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.config;

public class LostCityProfile {
}
