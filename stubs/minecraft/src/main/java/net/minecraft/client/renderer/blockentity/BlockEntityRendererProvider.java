// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Makes the renderer for one kind of block entity. */
@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> m_173570_(Context context);

    /** What a renderer is made with. */
    class Context {
        private final BlockEntityRenderDispatcher dispatcher;
        private final Font font;
        private final ItemModelResolver itemModelResolver;

        public Context(BlockEntityRenderDispatcher dispatcher, Font font, ItemModelResolver itemModelResolver) {
            this.dispatcher = dispatcher;
            this.font = font;
            this.itemModelResolver = itemModelResolver;
        }

        public Font font() {
            return font;
        }

        public ItemModelResolver itemModelResolver() {
            return itemModelResolver;
        }
    }
}
