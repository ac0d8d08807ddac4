// Stand-in for mcjty.lostcities.api.ILostCityBuilding (outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.api;

public class ILostCityBuilding {
}
