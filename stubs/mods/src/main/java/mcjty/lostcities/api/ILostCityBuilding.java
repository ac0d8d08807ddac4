// Stand-in for mcjty.lostcities.api.ILostCityBuilding (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.api;

/** A building: how strongly it prefers to stand without neighbours of its kind (0 to 1). */
public interface ILostCityBuilding extends ILostCityAsset {
    float getPrefersLonely();
}
