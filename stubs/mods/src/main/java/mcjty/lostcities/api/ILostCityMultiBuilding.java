// Stand-in for mcjty.lostcities.api.ILostCityMultiBuilding (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.api;

/** A building spanning dimX by dimZ chunks, one building id per chunk tile. */
public interface ILostCityMultiBuilding extends ILostCityAsset {
    int getDimX();

    int getDimZ();

    String getBuilding(int x, int z);
}
