// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

/** An ordered list of structure processors. */
public class StructureProcessorList {
    private final List<StructureProcessor> list;

    public StructureProcessorList(List<StructureProcessor> list) {
        this.list = List.copyOf(list);
    }

    /** list. */
    public List<StructureProcessor> m_74425_() {
        return list;
    }
}
