// Stand-in for mcjty.lostcities.api.ILostCityCityStyle (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.api;

/** A city style: the look of a city's streets and buildings. */
public interface ILostCityCityStyle extends ILostCityAsset {
}
