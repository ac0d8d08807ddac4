// Stand-in for net.minecraft.world.level.chunk.status.ChunkStatus (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ordered generation steps of a chunk, newer API. Every instance is a
 * {@link net.minecraft.world.level.chunk.ChunkStatus}, the older API's class, so both names refer
 * to the same objects; the constants are declared with that class, so they fit either API.
 */
public class ChunkStatus {
    private static final List<ChunkStatus> STATUS_LIST = new ArrayList<>();

    public static final net.minecraft.world.level.chunk.ChunkStatus EMPTY = create("empty", 0);
    public static final net.minecraft.world.level.chunk.ChunkStatus STRUCTURE_STARTS = create("structure_starts", 0);
    public static final net.minecraft.world.level.chunk.ChunkStatus STRUCTURE_REFERENCES = create("structure_references", 8);
    public static final net.minecraft.world.level.chunk.ChunkStatus BIOMES = create("biomes", 0);
    public static final net.minecraft.world.level.chunk.ChunkStatus NOISE = create("noise", 0);
    public static final net.minecraft.world.level.chunk.ChunkStatus SURFACE = create("surface", 0);
    public static final net.minecraft.world.level.chunk.ChunkStatus CARVERS = create("carvers", 0);
    /**
     * Features takes range 1 here, while the game gives it 8; the largest range is still 8, so
     * maxDistance gives the game's answer.
     */
    public static final net.minecraft.world.level.chunk.ChunkStatus FEATURES = create("features", 1);
    public static final net.minecraft.world.level.chunk.ChunkStatus INITIALIZE_LIGHT = create("initialize_light", 0);
    public static final net.minecraft.world.level.chunk.ChunkStatus LIGHT = create("light", 0);
    public static final net.minecraft.world.level.chunk.ChunkStatus SPAWN = create("spawn", 0);
    public static final net.minecraft.world.level.chunk.ChunkStatus FULL = create("full", 0);

    static {
        net.minecraft.world.level.chunk.ChunkStatus.f_62314_ = EMPTY;
        net.minecraft.world.level.chunk.ChunkStatus.f_62315_ = STRUCTURE_STARTS;
        net.minecraft.world.level.chunk.ChunkStatus.f_62316_ = STRUCTURE_REFERENCES;
        net.minecraft.world.level.chunk.ChunkStatus.f_62317_ = BIOMES;
        net.minecraft.world.level.chunk.ChunkStatus.f_62318_ = NOISE;
        net.minecraft.world.level.chunk.ChunkStatus.f_62319_ = SURFACE;
        net.minecraft.world.level.chunk.ChunkStatus.f_62320_ = CARVERS;
        net.minecraft.world.level.chunk.ChunkStatus.f_62322_ = FEATURES;
        net.minecraft.world.level.chunk.ChunkStatus.f_283908_ = INITIALIZE_LIGHT;
        net.minecraft.world.level.chunk.ChunkStatus.f_62323_ = LIGHT;
        net.minecraft.world.level.chunk.ChunkStatus.f_62324_ = SPAWN;
        net.minecraft.world.level.chunk.ChunkStatus.f_62326_ = FULL;
    }

    private final String name;
    private final int index;
    private final ChunkStatus parent;
    private final int range;

    protected ChunkStatus(String name, ChunkStatus parent, int range) {
        this.name = name;
        this.parent = parent == null ? this : parent;
        this.index = parent == null ? 0 : parent.index + 1;
        this.range = range;
    }

    private static net.minecraft.world.level.chunk.ChunkStatus create(String name, int range) {
        ChunkStatus parent = STATUS_LIST.isEmpty() ? null : STATUS_LIST.get(STATUS_LIST.size() - 1);
        net.minecraft.world.level.chunk.ChunkStatus status = new net.minecraft.world.level.chunk.ChunkStatus(name, parent, range);
        STATUS_LIST.add(status);
        return status;
    }

    public static List<ChunkStatus> getStatusList() {
        return Collections.unmodifiableList(STATUS_LIST);
    }

    /** The status with that name (with or without the minecraft: prefix), or EMPTY. */
    public static ChunkStatus byName(String name) {
        // Any namespace before the colon is dropped, so other:noise matches noise here, while the
        // game looks the full id up in its registry.
        String plain = name.substring(name.indexOf(':') + 1);
        for (ChunkStatus status : STATUS_LIST) {
            if (status.name.equals(plain)) {
                return status;
            }
        }
        return EMPTY;
    }

    /** The same object seen through the newer class. */
    public static ChunkStatus of(net.minecraft.world.level.chunk.ChunkStatus status) {
        return status;
    }

    /** The largest neighbourhood radius any step needs. */
    public static int maxDistance() {
        int max = 0;
        for (ChunkStatus status : STATUS_LIST) {
            max = Math.max(max, status.range);
        }
        return max;
    }

    public String getName() {
        return "minecraft:" + name;
    }

    /** The plain name without namespace. */
    public String name() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public ChunkStatus getParent() {
        return parent;
    }

    public int range() {
        return range;
    }

    public boolean isOrAfter(ChunkStatus status) {
        return index >= status.index;
    }

    public boolean isBefore(ChunkStatus status) {
        return index < status.index;
    }

    @Override
    public String toString() {
        return getName();
    }
}
