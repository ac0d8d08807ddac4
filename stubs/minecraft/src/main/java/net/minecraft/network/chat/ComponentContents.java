// Stand-in for net.minecraft.network.chat.ComponentContents (outside code that cannot be had here): the own text of a component (literal, translated, key name ...).
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    ComponentContents f_237124_ = new ComponentContents() {
        @Override
        public String toString() {
            return "empty";
        }
    };
    ComponentContents EMPTY = f_237124_;

    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return Optional.empty();
    }

    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return Optional.empty();
    }
}
