// Stand-in for net.minecraft.util.profiling.ProfilerFiller (outside code that cannot be had here): receives named sections of work for timing.
package net.minecraft.util.profiling;

import java.util.function.Supplier;

public interface ProfilerFiller {
    void m_7242_();

    void m_7241_();

    void m_6180_(String name);

    void m_6521_(Supplier<String> name);

    void m_7238_();

    default void m_6182_(String name) {
        m_7238_();
        m_6180_(name);
    }

    void m_6174_(String counter);

    default void push(String name) {
        m_6180_(name);
    }

    default void pop() {
        m_7238_();
    }

    default void popPush(String name) {
        m_6182_(name);
    }
}
