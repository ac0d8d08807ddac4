// Stand-in for net.minecraft.network.chat.MutableComponent (outside code that cannot be had here): a component whose style and siblings can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public static MutableComponent m_237204_(ComponentContents contents) {
        return new MutableComponent(contents, new ArrayList<>(), Style.f_131099_);
    }

    public static MutableComponent create(ComponentContents contents) {
        return m_237204_(contents);
    }

    @Override
    public ComponentContents m_214077_() {
        return contents;
    }

    @Override
    public List<Component> m_7360_() {
        return siblings;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    public MutableComponent m_6270_(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent setStyle(Style style) {
        return m_6270_(style);
    }

    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    public MutableComponent append(String text) {
        return m_130946_(text);
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(Component sibling) {
        return m_7220_(sibling);
    }

    public MutableComponent m_130938_(UnaryOperator<Style> modifier) {
        return m_6270_(modifier.apply(style));
    }

    public MutableComponent withStyle(UnaryOperator<Style> modifier) {
        return m_130938_(modifier);
    }

    /** This component's style laid over the given one. */
    public MutableComponent m_130948_(Style over) {
        return m_6270_(over.m_131146_(style));
    }

    public MutableComponent withStyle(Style over) {
        return m_130948_(over);
    }

    public MutableComponent m_130944_(ChatFormatting... formats) {
        return m_6270_(style.m_131152_(formats));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return m_130944_(formats);
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        return m_6270_(style.m_131157_(format));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return m_130940_(format);
    }


    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent c && contents.equals(c.contents) && style.equals(c.style)
                && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contents, style, siblings);
    }

    @Override
    public String toString() {
        // When a component has both a style and siblings, this gives two bracketed parts.
        // Minecraft writes one bracket with "style=" and "siblings=" separated by a comma.
        StringBuilder builder = new StringBuilder(contents.toString());
        if (!style.m_131179_()) builder.append("[style=").append(style).append(']');
        if (!siblings.isEmpty()) builder.append("[siblings=").append(siblings).append(']');
        return builder.toString();
    }
}
