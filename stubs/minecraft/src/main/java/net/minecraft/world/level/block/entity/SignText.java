// Stand-in for net.minecraft.world.level.block.entity.SignText (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

/** The four lines of one side of a sign, their colour and glow. */
public class SignText {
    /** {messages: [4 JSON texts], filtered_messages: [...] (when they differ), color: "black", has_glowing_text: false}. */
    public static final com.mojang.serialization.Codec<SignText> DIRECT_CODEC =
            com.mojang.serialization.Codec.of(SignText::encode, SignText::decode, "SignText");
    public static final com.mojang.serialization.Codec<SignText> f_276558_ = DIRECT_CODEC;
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

    private static <T> com.mojang.serialization.DataResult<T> encode(SignText text, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
        java.util.Map<T, T> map = new java.util.LinkedHashMap<>();
        map.put(ops.createString("messages"), lines(ops, text.messages));
        if (!Arrays.equals(text.messages, text.filteredMessages)) map.put(ops.createString("filtered_messages"), lines(ops, text.filteredMessages));
        map.put(ops.createString("color"), ops.createString(text.color.name().toLowerCase(java.util.Locale.ROOT)));
        map.put(ops.createString("has_glowing_text"), ops.createBoolean(text.hasGlowingText));
        // Merging a map as a primitive fails unless prefix is empty, so this codec cannot add its
        // fields to an existing map as the game's record codec does.
        return ops.mergeToPrimitive(prefix, ops.createMap(map));
    }

    private static <T> T lines(com.mojang.serialization.DynamicOps<T> ops, Component[] lines) {
        return ops.createList(Arrays.stream(lines).map(c -> ops.createString(Component.Serializer.m_130703_(c))));
    }

    private static <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<SignText, T>> decode(
            com.mojang.serialization.DynamicOps<T> ops, T input) {
        return ops.getMap(input).flatMap(map -> {
            Component[] messages = readLines(ops, map.get("messages"));
            if (messages == null) return com.mojang.serialization.DataResult.error(() -> "Sign text needs 4 messages: " + input);
            Component[] filtered = readLines(ops, map.get("filtered_messages"));
            DyeColor color = DyeColor.BLACK;
            T c = map.get("color");
            if (c != null) {
                String name = ops.getStringValue(c).result().orElse("black");
                for (DyeColor d : DyeColor.values()) {
                    if (d.name().equalsIgnoreCase(name)) color = d;
                }
            }
            T g = map.get("has_glowing_text");
            boolean glowing = g != null && ops.getBooleanValue(g).result().orElse(false);
            SignText text = new SignText(messages, filtered != null ? filtered : Arrays.copyOf(messages, messages.length), color, glowing);
            return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(text, input));
        });
    }

    private static <T> Component[] readLines(com.mojang.serialization.DynamicOps<T> ops, T list) {
        if (list == null) return null;
        java.util.List<Component> out = new java.util.ArrayList<>();
        ops.getStream(list).result().ifPresent(s -> s.forEach(t -> out.add(
                Component.Serializer.m_130701_(ops.getStringValue(t).result().orElse("\"\"")))));
        return out.size() == 4 ? out.toArray(new Component[0]) : null;
    }
}
