// Stand-in for mcjty.lostcities.api.LostCityEvent (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.api;

import java.util.Objects;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraftforge.eventbus.api.Event;

/** Events the city generator posts on the Forge bus. */
public class LostCityEvent extends Event {
    private final WorldGenLevel world;
    private final ILostCities lostCities;
    private final int chunkX;
    private final int chunkZ;

    public LostCityEvent(WorldGenLevel world, ILostCities lostCities, int chunkX, int chunkZ) {
        this.world = world;
        this.lostCities = lostCities;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public WorldGenLevel getWorld() {
        return world;
    }

    public ILostCities getLostCities() {
        return lostCities;
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    /** Posted once the characteristics of a chunk are decided; listeners may change them. */
    public static class CharacteristicsEvent extends LostCityEvent {
        private final LostChunkCharacteristics characteristics;

        public CharacteristicsEvent(WorldGenLevel world, ILostCities lostCities, int chunkX, int chunkZ,
                                    LostChunkCharacteristics characteristics) {
            super(world, lostCities, chunkX, chunkZ);
            this.characteristics = Objects.requireNonNull(characteristics, "characteristics");
        }

        public LostChunkCharacteristics getCharacteristics() {
            return characteristics;
        }
    }
}
