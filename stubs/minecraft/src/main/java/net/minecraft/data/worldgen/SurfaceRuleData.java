// Stand-in for net.minecraft.data.worldgen.SurfaceRuleData (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.data.worldgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.SurfaceRules;

/** The built-in surface rules of the stand-in. */
public class SurfaceRuleData {
    /**
     * overworld: grass on dry floors, sand on floors at or under water, dirt below the floor down to
     * the surface depth, stone left as it is.
     */
    public static SurfaceRules.RuleSource m_194807_() {
        // Minecraft's overworld rules also place bedrock, deepslate and surfaces per biome; this
        // stub keeps only grass, sand and dirt.
        SurfaceRules.RuleSource grass = SurfaceRules.m_189390_(Blocks.f_50440_.m_49966_());
        SurfaceRules.RuleSource dirt = SurfaceRules.m_189390_(Blocks.f_50493_.m_49966_());
        SurfaceRules.RuleSource sand = SurfaceRules.m_189390_(Blocks.f_49992_.m_49966_());
        SurfaceRules.RuleSource floor = SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(SurfaceRules.m_189382_(-1, 0), grass), sand);
        return SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(SurfaceRules.f_189375_, floor),
                SurfaceRules.m_189394_(SurfaceRules.f_189376_, dirt));
    }

    public static SurfaceRules.RuleSource overworld() {
        return m_194807_();
    }
}
