// Stand-in for net.minecraft.client.renderer.rendertype.RenderTypes (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.Identifier;

/** The newer home of the render type factories. */
public class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType entityCutout(Identifier texture) {
        return RenderType.of("entity_cutout", texture);
    }
}
