// Stand-in for net.minecraft.client.gui.ComponentPath (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

/** A chain of listeners from a container down to the element that gets (or loses) the focus. */
public interface ComponentPath {
    GuiEventListener component();

    /** Sets the focus along the whole path (true) or clears it (false). */
    void applyFocus(boolean focused);

    default void m_264432_(boolean focused) {
        applyFocus(focused);
    }

    static ComponentPath leaf(GuiEventListener component) {
        return new Leaf(component);
    }

    static ComponentPath path(ContainerEventHandler container, ComponentPath child) {
        return new Path(container, child);
    }

    /** The centre of a listener that has a position (a widget), else the origin. */
    static double[] centre(GuiEventListener listener) {
        if (listener instanceof AbstractWidget widget) {
            return new double[] {widget.m_252754_() + widget.m_5711_() / 2.0,
                    widget.m_252907_() + widget.m_93694_() / 2.0};
        }
        return new double[] {0.0, 0.0};
    }

    record Leaf(GuiEventListener component) implements ComponentPath {
        @Override
        public void applyFocus(boolean focused) {
            component.m_93692_(focused);
        }
    }

    record Path(ContainerEventHandler component, ComponentPath childPath) implements ComponentPath {
        @Override
        public void applyFocus(boolean focused) {
            if (!focused) {
                component.m_7522_(null);
            } else {
                component.m_7522_(childPath.component());
            }
            childPath.applyFocus(focused);
        }
    }
}
