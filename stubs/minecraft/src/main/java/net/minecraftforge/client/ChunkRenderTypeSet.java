// Stand-in for net.minecraftforge.client.ChunkRenderTypeSet (outside code that cannot be had here); members as the pack calls them.
// Kept in the Minecraft stand-in because the loader patches this type into the game (its BakedModel names it).
package net.minecraftforge.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.renderer.RenderType;

/** An ordered set of the chunk render layers a model draws into. */
public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(Set.of());

    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Set<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet none() {
        return NONE;
    }

    public static ChunkRenderTypeSet of(RenderType... renderTypes) {
        return of(List.of(renderTypes));
    }

    public static ChunkRenderTypeSet of(Collection<RenderType> renderTypes) {
        // Keeps the given insertion order. Forge's set is a bit set over the chunk buffer layers,
        // so it iterates in layer order.
        return renderTypes.isEmpty() ? NONE : new ChunkRenderTypeSet(new LinkedHashSet<>(renderTypes));
    }

    /** Every layer of any of the sets, in order of first appearance. */
    public static ChunkRenderTypeSet union(ChunkRenderTypeSet... sets) {
        Set<RenderType> all = new LinkedHashSet<>();
        for (ChunkRenderTypeSet set : sets) {
            all.addAll(set.types);
        }
        return all.isEmpty() ? NONE : new ChunkRenderTypeSet(all);
    }

    public boolean isEmpty() {
        return types.isEmpty();
    }

    public boolean contains(RenderType renderType) {
        return types.contains(renderType);
    }

    public List<RenderType> asList() {
        return List.copyOf(new ArrayList<>(types));
    }

    @Override
    public Iterator<RenderType> iterator() {
        return List.copyOf(types).iterator();
    }
}
