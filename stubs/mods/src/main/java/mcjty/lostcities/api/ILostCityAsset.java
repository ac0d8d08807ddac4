// Stand-in for mcjty.lostcities.api.ILostCityAsset (outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.api;

public class ILostCityAsset {
}
