// Stand-in for mcjty.lostcities.api.ILostCityInformation (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.api;

/** What the city generator knows about one dimension. */
public interface ILostCityInformation {
    ILostCityAssetRegistry<ILostCityBuilding> getBuildings();

    ILostCityAssetRegistry<ILostCityMultiBuilding> getMultiBuildings();

    ILostCityAssetRegistry<ILostCityCityStyle> getCityStyles();
}
