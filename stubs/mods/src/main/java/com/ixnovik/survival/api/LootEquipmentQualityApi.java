// Stand-in for com.ixnovik.survival.api.LootEquipmentQualityApi (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.api;

public class LootEquipmentQualityApi {
}
