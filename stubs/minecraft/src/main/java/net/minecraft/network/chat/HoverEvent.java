// Stand-in for net.minecraft.network.chat.HoverEvent (outside code that cannot be had here): what hovering over a piece of chat text shows.
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> m_130820_() {
        return action;
    }

    /** The value if the event is of that action, else null. */
    @SuppressWarnings("unchecked")
    public <T> T m_130823_(Action<T> wanted) {
        return action == wanted ? (T) value : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent e && e.action == action && Objects.equals(e.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "HoverEvent{action=" + action + ", value='" + value + "'}";
    }

    public static final class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>("show_text", true);
        /**
         * The value type of the show_item and show_entity actions is Object in this stub, while
         * Minecraft types them as item-stack info and entity tooltip info.
         */
        public static final Action<Object> f_130832_ = new Action<>("show_item", true);
        public static final Action<Object> f_130833_ = new Action<>("show_entity", true);
        public static final Action<Component> SHOW_TEXT = f_130831_;

        private final String name;
        private final boolean allowFromServer;

        private Action(String name, boolean allowFromServer) {
            this.name = name;
            this.allowFromServer = allowFromServer;
        }

        public boolean m_130852_() {
            return allowFromServer;
        }

        public String m_130861_() {
            return name;
        }

        @Override
        public String toString() {
            return "<action " + name + ">";
        }
    }
}
