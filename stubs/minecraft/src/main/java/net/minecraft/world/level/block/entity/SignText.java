// Stand-in for net.minecraft.world.level.block.entity.SignText (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

/** The four lines of one side of a sign, their colour and glow. */
public class SignText {
    private final Component[] messages;
    private final Component[] filteredMessages;
    private final DyeColor color;
    private final boolean hasGlowingText;

    public SignText() {
        this(new Component[] { Component.m_237119_(), Component.m_237119_(), Component.m_237119_(), Component.m_237119_() },
                new Component[] { Component.m_237119_(), Component.m_237119_(), Component.m_237119_(), Component.m_237119_() },
                DyeColor.BLACK, false);
    }

    public SignText(Component[] messages, Component[] filteredMessages, DyeColor color, boolean glowing) {
        this.messages = messages;
        this.filteredMessages = filteredMessages;
        this.color = color;
        this.hasGlowingText = glowing;
    }

    public boolean hasGlowingText() { return hasGlowingText; }
    public boolean m_276773_() { return hasGlowingText; }
    public SignText setHasGlowingText(boolean glowing) {
        return glowing == hasGlowingText ? this : new SignText(messages, filteredMessages, color, glowing);
    }
    public SignText m_276840_(boolean glowing) { return setHasGlowingText(glowing); }
    public DyeColor getColor() { return color; }
    public SignText setColor(DyeColor c) { return c == color ? this : new SignText(messages, filteredMessages, c, hasGlowingText); }
    public SignText m_276901_(DyeColor c) { return setColor(c); }
    public Component getMessage(int line, boolean filtered) { return (filtered ? filteredMessages : messages)[line]; }
    public Component m_276945_(int line, boolean filtered) { return getMessage(line, filtered); }
    public SignText setMessage(int line, Component text) { return setMessage(line, text, text); }
    public SignText setMessage(int line, Component text, Component filtered) {
        Component[] m = Arrays.copyOf(messages, messages.length);
        Component[] f = Arrays.copyOf(filteredMessages, filteredMessages.length);
        m[line] = text;
        f[line] = filtered;
        return new SignText(m, f, color, hasGlowingText);
    }
    public SignText m_276913_(int line, Component text) { return setMessage(line, text); }
    public SignText m_276956_(int line, Component text, Component filtered) { return setMessage(line, text, filtered); }
    public Component[] getMessages(boolean filtered) { return filtered ? filteredMessages : messages; }
    public Component[] m_276871_(boolean filtered) { return getMessages(filtered); }
}
