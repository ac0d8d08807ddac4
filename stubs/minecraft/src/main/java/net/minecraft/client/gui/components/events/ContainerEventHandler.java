// Stand-in for net.minecraft.client.gui.components.events.ContainerEventHandler (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.components.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenDirection;

/**
 * Holds child listeners: passes input to the child under the mouse or with the focus, and moves the
 * focus between children for tab and arrow navigation.
 */
public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> m_6702_();

    GuiEventListener m_7222_();

    void m_7522_(GuiEventListener focused);

    boolean m_7282_();

    void m_7897_(boolean dragging);

    default Optional<GuiEventListener> m_94729_(double mouseX, double mouseY) {
        for (GuiEventListener child : m_6702_()) {
            if (child.m_5953_(mouseX, mouseY)) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    @Override
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(m_6702_())) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) {
                    m_7897_(true);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean m_6348_(double mouseX, double mouseY, int button) {
        m_7897_(false);
        return m_94729_(mouseX, mouseY).filter(child -> child.m_6348_(mouseX, mouseY, button)).isPresent();
    }

    @Override
    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return m_7222_() != null && m_7282_() && button == 0
                && m_7222_().m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        return m_94729_(mouseX, mouseY).filter(child -> child.m_6050_(mouseX, mouseY, delta)).isPresent();
    }

    @Override
    default boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return m_7222_() != null && m_7222_().m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return m_7222_() != null && m_7222_().m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean m_5534_(char character, int modifiers) {
        return m_7222_() != null && m_7222_().m_5534_(character, modifiers);
    }

    @Override
    default void m_93692_(boolean focused) {
    }

    @Override
    default boolean m_93696_() {
        return m_7222_() != null;
    }

    @Override
    default ComponentPath m_264435_() {
        GuiEventListener focused = m_7222_();
        if (focused == null) {
            return null;
        }
        ComponentPath inner = focused.m_264435_();
        return inner == null ? null : ComponentPath.path(this, inner);
    }

    /**
     * Tab moves to the next (or previous) focusable child after the focused one; an arrow moves to
     * the nearest focusable child whose centre lies in that direction. Null when there is none.
     */
    @Override
    default ComponentPath m_264064_(FocusNavigationEvent event) {
        GuiEventListener focused = m_7222_();
        if (focused != null) {
            ComponentPath inner = focused.m_264064_(event);
            if (inner != null && inner.component() != focused) {
                return ComponentPath.path(this, inner);
            }
        }
        List<GuiEventListener> candidates = new ArrayList<>();
        for (GuiEventListener child : m_6702_()) {
            if (child.m_264064_(event) != null || child == focused) {
                candidates.add(child);
            }
        }
        GuiEventListener next = null;
        // Tab follows the list order of m_6702_ here, where Minecraft first sorts the children by
        // tab order group.
        if (event instanceof FocusNavigationEvent.TabNavigation tab) {
            int at = focused == null ? -1 : candidates.indexOf(focused);
            int index = tab.forward() ? at + 1 : (at < 0 ? candidates.size() - 1 : at - 1);
            if (index >= 0 && index < candidates.size()) {
                next = candidates.get(index);
            }
        } else if (event instanceof FocusNavigationEvent.ArrowNavigation arrow) {
            next = nearest(candidates, focused, arrow.direction());
        } else if (!candidates.isEmpty()) {
            next = candidates.get(0);
        }
        if (next == null || next == focused) {
            return null;
        }
        ComponentPath inner = next.m_264064_(event);
        return inner == null ? null : ComponentPath.path(this, inner);
    }

    /**
     * Chooses by distance between centres on the forward side, which is simpler than Minecraft's
     * arrow navigation, which compares the children's screen rectangles.
     */
    private static GuiEventListener nearest(List<GuiEventListener> candidates, GuiEventListener from,
            ScreenDirection direction) {
        if (from == null) {
            return candidates.isEmpty() ? null : candidates.get(0);
        }
        double[] origin = ComponentPath.centre(from);
        GuiEventListener best = null;
        double bestDistance = Double.MAX_VALUE;
        for (GuiEventListener candidate : candidates) {
            if (candidate == from) {
                continue;
            }
            double[] c = ComponentPath.centre(candidate);
            double along = switch (direction) {
                case RIGHT -> c[0] - origin[0];
                case LEFT -> origin[0] - c[0];
                case DOWN -> c[1] - origin[1];
                case UP -> origin[1] - c[1];
            };
            if (along <= 0) {
                continue;
            }
            double distance = Math.hypot(c[0] - origin[0], c[1] - origin[1]);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }
}
