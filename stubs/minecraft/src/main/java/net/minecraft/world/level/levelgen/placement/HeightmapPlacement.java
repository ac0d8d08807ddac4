// Stand-in for net.minecraft.world.level.levelgen.placement.HeightmapPlacement (outside code that cannot be had here); the type the pack's data names as minecraft:heightmap.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

/** Moves the position onto the named heightmap of its column; dropped where the column is empty. */
public class HeightmapPlacement extends PlacementModifier {
    static final Codec<HeightmapPlacement> CODEC = Codec.STRING.comapFlatMap(HeightmapPlacement::parse,
            placement -> placement.heightmap.name()).fieldOf("heightmap").codec();
    static final PlacementModifierType<HeightmapPlacement> TYPE = () -> CODEC;

    private final Heightmap.Types heightmap;

    private HeightmapPlacement(Heightmap.Types heightmap) {
        this.heightmap = heightmap;
    }

    private static DataResult<HeightmapPlacement> parse(String name) {
        try {
            return DataResult.success(new HeightmapPlacement(Heightmap.Types.valueOf(name)));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Unknown heightmap type: " + name);
        }
    }

    @Override
    public Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos) {
        int y = context.m_191831_().m_6924_(heightmap, pos.m_123341_(), pos.m_123343_());
        return y > context.m_191831_().m_141937_() ? Stream.of(new BlockPos(pos.m_123341_(), y, pos.m_123343_()))
                : Stream.empty();
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return TYPE;
    }
}
