// Stand-in for net.minecraft.network.chat.contents.LiteralContents (outside code that cannot be had here): plain text as it is.
package net.minecraft.network.chat.contents;

import java.util.Optional;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public record LiteralContents(String text) implements ComponentContents {
    public String f_237368_() {
        return text;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return consumer.m_130809_(text);
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.m_7164_(style, text);
    }

    @Override
    public String toString() {
        return "literal{" + text + "}";
    }
}
