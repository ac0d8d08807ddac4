// Stand-in for net.minecraft.client.renderer.RenderType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * A named way of drawing (solid, cutout, translucent, or an entity texture). Types are shared:
 * asking twice for the same name and texture gives the same object.
 */
public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private static final RenderType SOLID = of("solid", null);
    private static final RenderType CUTOUT = of("cutout", null);
    private static final RenderType TRANSLUCENT = of("translucent", null);

    private final String name;
    private final Object texture;

    protected RenderType(String name, Object texture) {
        this.name = name;
        this.texture = texture;
    }

    /** The shared type of this name and texture id (null for none). */
    public static RenderType of(String name, Object texture) {
        return TYPES.computeIfAbsent(name + "|" + texture, key -> new RenderType(name, texture));
    }

    public String name() {
        return name;
    }

    /** The texture id the type draws with, or null. */
    public Object texture() {
        return texture;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return of("entity_cutout_no_cull", texture);
    }

    public static RenderType m_110451_() {
        return solid();
    }

    public static RenderType m_110457_() {
        return cutout();
    }

    public static RenderType m_110466_() {
        return translucent();
    }

    public static RenderType m_110452_(ResourceLocation texture) {
        return entityCutoutNoCull(texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RenderType type && name.equals(type.name) && Objects.equals(texture, type.texture);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + Objects.hashCode(texture);
    }
}
