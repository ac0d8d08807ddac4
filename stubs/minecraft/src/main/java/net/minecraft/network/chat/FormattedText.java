// Stand-in for net.minecraft.network.chat.FormattedText (outside code that cannot be had here): text made of styled pieces that can be walked in order.
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Unit;
import java.util.List;
import java.util.Optional;

public interface FormattedText {
    Optional<Unit> f_130759_ = Optional.of(Unit.INSTANCE);
    FormattedText f_130760_ = new FormattedText() {
        @Override
        public <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
            return Optional.empty();
        }

        @Override
        public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
            return Optional.empty();
        }
    };
    FormattedText EMPTY = f_130760_;

    /** Walks the plain pieces; a non-empty result stops the walk. */
    <T> Optional<T> m_5651_(ContentConsumer<T> consumer);

    /** Walks the pieces with their styles over the given parent style. */
    <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style);

    default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        return m_5651_(consumer);
    }

    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
        return m_7451_(consumer, style);
    }

    /** The plain text. */
    default String getString() {
        StringBuilder builder = new StringBuilder();
        m_5651_(text -> {
            builder.append(text);
            return Optional.empty();
        });
        return builder.toString();
    }

    static FormattedText m_130775_(String text) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
                return consumer.m_130809_(text);
            }

            @Override
            public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
                return consumer.m_7164_(style, text);
            }
        };
    }

    static FormattedText of(String text) {
        return m_130775_(text);
    }

    static FormattedText m_130762_(String text, Style ownStyle) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
                return consumer.m_130809_(text);
            }

            @Override
            public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
                return consumer.m_7164_(ownStyle.m_131146_(style), text);
            }
        };
    }

    static FormattedText of(String text, Style style) {
        return m_130762_(text, style);
    }

    static FormattedText m_130773_(FormattedText... parts) {
        return m_130768_(List.of(parts));
    }

    static FormattedText composite(FormattedText... parts) {
        return m_130773_(parts);
    }

    static FormattedText m_130768_(List<? extends FormattedText> parts) {
        List<FormattedText> copy = List.copyOf(parts);
        return new FormattedText() {
            @Override
            public <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
                for (FormattedText part : copy) {
                    Optional<T> result = part.m_5651_(consumer);
                    if (result.isPresent()) return result;
                }
                return Optional.empty();
            }

            @Override
            public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
                for (FormattedText part : copy) {
                    Optional<T> result = part.m_7451_(consumer, style);
                    if (result.isPresent()) return result;
                }
                return Optional.empty();
            }
        };
    }

    static FormattedText composite(List<? extends FormattedText> parts) {
        return m_130768_(parts);
    }

    @FunctionalInterface
    interface ContentConsumer<T> {
        Optional<T> m_130809_(String text);
    }

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> m_7164_(Style style, String text);
    }
}
