// Stand-in for net.minecraft.commands.CommandSource (outside code that cannot be had here): who receives the replies of a command (console, player, block).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    /** A source that drops every message. */
    CommandSource f_80164_ = new CommandSource() {
        @Override
        public void m_213846_(Component message) {
        }

        @Override
        public boolean m_6999_() {
            return false;
        }

        @Override
        public boolean m_7028_() {
            return false;
        }

        @Override
        public boolean m_6102_() {
            return false;
        }
    };
    CommandSource NULL = f_80164_;

    void m_213846_(Component message);

    boolean m_6999_();

    boolean m_7028_();

    boolean m_6102_();

    default boolean m_288209_() {
        return false;
    }
}
