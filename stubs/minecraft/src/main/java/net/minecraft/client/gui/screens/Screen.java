// Stand-in for net.minecraft.client.gui.screens.Screen (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenDirection;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A screen: laid out by init with its widgets, ticked, fed mouse and key events (which reach the
 * widgets, with tab and arrow keys moving the focus) and drawn widget by widget. The Mojang-named
 * and SRG-named size fields always hold the same values.
 */
public abstract class Screen implements ContainerEventHandler, Renderable {
    protected final Component f_96539_;
    public Minecraft f_96541_;
    public Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    public int width;
    public int height;
    public final List<Renderable> f_169369_ = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private boolean initialized;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component m_96636_() {
        return f_96539_;
    }

    public Component m_142562_() {
        return m_96636_();
    }

    // Layout

    /** Opens the screen at a size: clears the widgets and lays them out again. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.font;
        setSize(width, height);
        for (ScreenHooks hooks : List.copyOf(ScreenHooks.ALL)) {
            hooks.initPre(this);
        }
        if (!initialized) {
            m_7856_();
            initialized = true;
        } else {
            m_267719_();
        }
        for (ScreenHooks hooks : List.copyOf(ScreenHooks.ALL)) {
            hooks.initPost(this);
        }
    }

    public void m_6574_(Minecraft minecraft, int width, int height) {
        setSize(width, height);
        m_267719_();
    }

    private void setSize(int width, int height) {
        this.f_96543_ = width;
        this.f_96544_ = height;
        this.width = width;
        this.height = height;
    }

    protected void m_7856_() {
    }

    protected void m_267719_() {
        m_232761_();
    }

    protected void m_232761_() {
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    public void m_86600_() {
    }

    public void m_7861_() {
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    public boolean m_6913_() {
        return true;
    }

    public boolean m_7043_() {
        return true;
    }

    // Widgets

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        f_169369_.add(widget);
        return m_7787_(widget);
    }

    protected <T extends GuiEventListener> T m_7787_(T listener) {
        children.add(listener);
        return listener;
    }

    protected void m_169411_(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) {
            f_169369_.remove(renderable);
        }
        children.remove(listener);
        if (focused == listener) {
            focused = null;
        }
    }

    /** The children, for the loader's screen events. */
    public List<GuiEventListener> children() {
        return children;
    }

    /** Adds a listener from outside the screen (as the loader's init event does); drawn too when it can be. */
    public void addEventWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) {
            f_169369_.add(renderable);
        }
        children.add(listener);
    }

    protected void m_169413_() {
        f_169369_.clear();
        children.clear();
    }

    @Override
    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    @Override
    public GuiEventListener m_7222_() {
        return focused;
    }

    @Override
    public void m_7522_(GuiEventListener listener) {
        if (focused != null && focused != listener) {
            focused.m_93692_(false);
        }
        if (listener != null) {
            listener.m_93692_(true);
        }
        focused = listener;
    }

    @Override
    public boolean m_7282_() {
        return dragging;
    }

    @Override
    public void m_7897_(boolean dragging) {
        this.dragging = dragging;
    }

    /** Moves the focus along the path, clearing the focus held before. */
    protected void m_264158_(ComponentPath path) {
        ComponentPath current = m_264435_();
        if (current != null) {
            current.m_264432_(false);
        }
        path.m_264432_(true);
    }

    protected void m_264313_(GuiEventListener listener) {
        ComponentPath path = listener.m_264064_(new FocusNavigationEvent.InitialFocus());
        if (path != null) {
            m_264158_(ComponentPath.path(this, path));
        }
    }

    // Input

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && m_6913_()) {
            m_7379_();
            return true;
        }
        if (ContainerEventHandler.super.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        FocusNavigationEvent navigation = switch (keyCode) {
            case GLFW.GLFW_KEY_TAB -> new FocusNavigationEvent.TabNavigation((modifiers & GLFW.GLFW_MOD_SHIFT) == 0);
            case GLFW.GLFW_KEY_LEFT -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.LEFT);
            case GLFW.GLFW_KEY_RIGHT -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.RIGHT);
            case GLFW.GLFW_KEY_UP -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.UP);
            case GLFW.GLFW_KEY_DOWN -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.DOWN);
            default -> null;
        };
        if (navigation != null) {
            ComponentPath path = m_264064_(navigation);
            if (path == null && navigation instanceof FocusNavigationEvent.TabNavigation) {
                ComponentPath current = m_264435_();
                if (current != null) {
                    current.m_264432_(false);
                }
                path = m_264064_(navigation);
            }
            if (path != null) {
                m_264158_(path);
                return true;
            }
        }
        return false;
    }

    // Drawing

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(f_169369_)) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** A dimmed backdrop over the world, or a dark plain one when there is no world. */
    public void m_280273_(GuiGraphics graphics) {
        if (f_96541_ != null && f_96541_.level != null) {
            graphics.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
        } else {
            graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xFF202020);
        }
    }

    /** Narrates the title, then whatever the focused widget adds. */
    protected void m_142228_(NarrationElementOutput output) {
        // Only the title is narrated, unlike the game's screen, which goes on to narrate the
        // focused or hovered widget.
        output.m_169146_(NarratedElementType.TITLE, m_142562_());
    }
}
