// Stand-in for mcjty.lostcities.api.LostChunkCharacteristics (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.api;

import mcjty.lostcities.worldgen.street.PlannedRoadType;

import net.minecraft.resources.ResourceLocation;

/**
 * The decisions made for a chunk before it is generated: whether it is city, its level, building,
 * style, multibuilding tile and planned road. Listeners of the characteristics event may change
 * them.
 */
public class LostChunkCharacteristics {
    public boolean isCity;
    public boolean couldHaveBuilding;
    public int cityLevel;
    public ResourceLocation buildingTypeId;
    public ILostCityBuilding buildingType;
    public ResourceLocation cityStyleId;
    public ILostCityCityStyle cityStyle;
    public MultiPos multiPos = MultiPos.SINGLE;
    public ResourceLocation multiBuildingId;
    public ILostCityMultiBuilding multiBuilding;
    public PlannedRoadType rawPlannedRoadType = PlannedRoadType.NONE;
    public PlannedRoadType plannedRoadType = PlannedRoadType.NONE;
}
