// Stand-in for net.minecraft.world.level.block.state.properties.NoteBlockInstrument (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

/** The sound a note block makes (from the block below). */
public enum NoteBlockInstrument implements StringRepresentable {
    /**
     * Each constant carries only its serialized name here; in Minecraft each instrument also
     * carries the sound it plays.
     */
    HARP("harp"), BASEDRUM("basedrum"), SNARE("snare"), HAT("hat"), BASS("bass"), FLUTE("flute"), BELL("bell"), GUITAR("guitar"), CHIME("chime"), XYLOPHONE("xylophone"), IRON_XYLOPHONE("iron_xylophone"), COW_BELL("cow_bell"), DIDGERIDOO("didgeridoo"), BIT("bit"), BANJO("banjo"), PLING("pling"), ZOMBIE("zombie"), SKELETON("skeleton"), CREEPER("creeper"), DRAGON("dragon"), WITHER_SKELETON("wither_skeleton"), PIGLIN("piglin"), CUSTOM_HEAD("custom_head");

    private final String name;

    NoteBlockInstrument(String name) {
        this.name = name;
    }

    public String getSerializedName() { return name; }

    public String m_7912_() { return name; }

    @Override
    public String toString() { return name; }
}
