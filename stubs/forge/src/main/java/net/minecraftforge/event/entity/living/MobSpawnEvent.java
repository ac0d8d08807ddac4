// Stand-in for net.minecraftforge.event.entity.living.MobSpawnEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event.entity.living;

public class MobSpawnEvent {
    public static class FinalizeSpawn {
    }
    public static class SpawnPlacementCheck {
    }
}
