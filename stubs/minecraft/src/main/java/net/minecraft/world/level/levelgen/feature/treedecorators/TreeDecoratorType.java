// Stand-in for net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.feature.treedecorators;

import com.mojang.serialization.Codec;

/** The codec of one kind of tree decorator. */
public class TreeDecoratorType<P extends TreeDecorator> {
    private final Codec<P> codec;

    public TreeDecoratorType(Codec<P> codec) {
        this.codec = codec;
    }

    /** codec. */
    public Codec<P> m_70412_() {
        return codec;
    }
}
