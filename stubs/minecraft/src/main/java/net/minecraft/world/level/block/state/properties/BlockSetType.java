// Stand-in for net.minecraft.world.level.block.state.properties.BlockSetType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.state.properties;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.sounds.SoundEvent;

/** A family of doors, trapdoors, buttons and plates made of one material. */
public final class BlockSetType {
    private static final Map<String, BlockSetType> VALUES = new LinkedHashMap<>();

    /**
     * The sets here carry no sound events, so every sound getter returns null for them; in
     * Minecraft each set holds its own door, trapdoor, pressure plate and button sounds.
     */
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
    private final SoundEvent[] sounds;

    /** Sounds in order: door close, door open, trapdoor close, trapdoor open, plate off, plate on, button off, button on. */
    public BlockSetType(String name, boolean canOpenByHand, net.minecraft.world.level.block.SoundType soundType,
            SoundEvent doorClose, SoundEvent doorOpen, SoundEvent trapdoorClose, SoundEvent trapdoorOpen,
            SoundEvent pressurePlateClickOff, SoundEvent pressurePlateClickOn, SoundEvent buttonClickOff, SoundEvent buttonClickOn) {
        this.name = name;
        this.canOpenByHand = canOpenByHand;
        this.soundType = soundType;
        this.sounds = new SoundEvent[] { doorClose, doorOpen, trapdoorClose, trapdoorOpen, pressurePlateClickOff,
            pressurePlateClickOn, buttonClickOff, buttonClickOn };
    }

    public BlockSetType(String name, boolean canOpenByHand, net.minecraft.world.level.block.SoundType soundType) {
        this(name, canOpenByHand, soundType, null, null, null, null, null, null, null, null);
    }

    public BlockSetType(String name, boolean canOpenByHand) {
        this(name, canOpenByHand, net.minecraft.world.level.block.SoundType.WOOD);
    }

    public BlockSetType(String name) {
        this(name, true);
    }

    public net.minecraft.world.level.block.SoundType soundType() { return soundType; }
    public SoundEvent doorClose() { return sounds[0]; }
    public SoundEvent doorOpen() { return sounds[1]; }
    public SoundEvent trapdoorClose() { return sounds[2]; }
    public SoundEvent trapdoorOpen() { return sounds[3]; }
    public SoundEvent pressurePlateClickOff() { return sounds[4]; }
    public SoundEvent pressurePlateClickOn() { return sounds[5]; }
    public SoundEvent buttonClickOff() { return sounds[6]; }
    public SoundEvent buttonClickOn() { return sounds[7]; }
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
