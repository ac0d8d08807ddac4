// Stand-in for net.minecraft.network.chat.contents.KeybindContents (outside code that cannot be had here): the key bound to an action, shown by its name.
package net.minecraft.network.chat.contents;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class KeybindContents implements ComponentContents {
    /** How a key name is turned into the text shown; without a client the name is shown as translatable text. */
    public static Function<String, Supplier<Component>> keyResolver = name -> () -> Component.m_237115_(name);

    private final String name;

    public KeybindContents(String name) {
        this.name = name;
    }

    public String m_237354_() {
        return name;
    }

    /**
     * In this stub, the default resolver turns a key name into translatable text, and it is
     * applied on every visit. Minecraft's default gives literal text.
     */
    private Component text() {
        return keyResolver.apply(name).get();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return text().m_5651_(consumer);
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return text().m_7451_(consumer, style);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeybindContents k && k.name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "keybind{" + name + "}";
    }
}
