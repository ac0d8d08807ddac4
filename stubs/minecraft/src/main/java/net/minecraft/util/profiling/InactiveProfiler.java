// Stand-in for net.minecraft.util.profiling.InactiveProfiler (outside code that cannot be had here): a profiler that records nothing.
package net.minecraft.util.profiling;

import java.util.function.Supplier;

public class InactiveProfiler implements ProfilerFiller {
    public static final InactiveProfiler f_18554_ = new InactiveProfiler();
    public static final InactiveProfiler INSTANCE = f_18554_;

    private InactiveProfiler() {
    }

    @Override
    public void m_7242_() {
    }

    @Override
    public void m_7241_() {
    }

    @Override
    public void m_6180_(String name) {
    }

    @Override
    public void m_6521_(Supplier<String> name) {
    }

    @Override
    public void m_7238_() {
    }

    @Override
    public void m_6174_(String counter) {
    }
}
