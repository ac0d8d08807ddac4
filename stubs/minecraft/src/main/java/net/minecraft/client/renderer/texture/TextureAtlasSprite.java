// Stand-in for net.minecraft.client.renderer.texture.TextureAtlasSprite (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A sprite placed on an atlas: its contents and its uv rectangle on the atlas. */
public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    private final int x;
    private final int y;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight,
            int x, int y) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.x = x;
        this.y = y;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.width()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.height()) / atlasHeight;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public SpriteContents contents() {
        return contents;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    /** The atlas u at a position 0..16 across the sprite. */
    public float getU(double u) {
        return u0 + (u1 - u0) * (float) u / 16.0F;
    }

    public float getV(double v) {
        return v0 + (v1 - v0) * (float) v / 16.0F;
    }

    public ResourceLocation m_247685_() {
        return atlasLocation();
    }

    public SpriteContents m_245424_() {
        return contents();
    }

    public float m_118409_() {
        return getU0();
    }

    public float m_118410_() {
        return getU1();
    }

    public float m_118411_() {
        return getV0();
    }

    public float m_118412_() {
        return getV1();
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{contents='" + contents.name() + "', u0=" + u0 + ", u1=" + u1 + ", v0=" + v0 + ", v1=" + v1 + "}";
    }
}
