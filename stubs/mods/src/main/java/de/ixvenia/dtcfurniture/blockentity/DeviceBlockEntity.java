// Stand-in for de.ixvenia.dtcfurniture.blockentity.DeviceBlockEntity (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.blockentity;

public class DeviceBlockEntity {
}
