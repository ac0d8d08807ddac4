// Stand-in for net.minecraft.world.level.block.state.properties.BlockSetType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.state.properties;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/** A family of doors, trapdoors, buttons and plates made of one material. */
public final class BlockSetType {
    private static final Map<String, BlockSetType> VALUES = new LinkedHashMap<>();

    public static final BlockSetType IRON = register(new BlockSetType("iron", false, net.minecraft.world.level.block.SoundType.METAL));
    public static final BlockSetType GOLD = register(new BlockSetType("gold", false, net.minecraft.world.level.block.SoundType.METAL));
    public static final BlockSetType STONE = register(new BlockSetType("stone", true, net.minecraft.world.level.block.SoundType.STONE));
    public static final BlockSetType OAK = register(new BlockSetType("oak", true));
    public static final BlockSetType SPRUCE = register(new BlockSetType("spruce", true));
    public static final BlockSetType BIRCH = register(new BlockSetType("birch", true));
    public static final BlockSetType DARK_OAK = register(new BlockSetType("dark_oak", true));
    public static final BlockSetType f_271198_ = OAK;

    private final String name;
    private final boolean canOpenByHand;
    private final net.minecraft.world.level.block.SoundType soundType;

    public BlockSetType(String name, boolean canOpenByHand, net.minecraft.world.level.block.SoundType soundType) {
        this.name = name;
        this.canOpenByHand = canOpenByHand;
        this.soundType = soundType;
    }

    public BlockSetType(String name, boolean canOpenByHand) {
        this(name, canOpenByHand, net.minecraft.world.level.block.SoundType.WOOD);
    }

    public BlockSetType(String name) {
        this(name, true);
    }

    public net.minecraft.world.level.block.SoundType soundType() { return soundType; }
    public net.minecraft.world.level.block.SoundType f_271136_() { return soundType; }

    public static BlockSetType register(BlockSetType type) {
        VALUES.put(type.name, type);
        return type;
    }
    public static BlockSetType m_272115_(BlockSetType type) { return register(type); }
    public static Stream<BlockSetType> values() { return VALUES.values().stream(); }

    public String name() { return name; }
    public String f_271253_() { return name; }
    public boolean canOpenByHand() { return canOpenByHand; }
    public boolean f_278463_() { return canOpenByHand; }
}
