// Stand-in for net.minecraft.network.chat.Component (outside code that cannot be had here): chat text: own contents, a style and sibling components.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    Style m_7383_();

    ComponentContents m_214077_();

    List<Component> m_7360_();

    default Style getStyle() {
        return m_7383_();
    }

    default ComponentContents getContents() {
        return m_214077_();
    }

    default List<Component> getSiblings() {
        return m_7360_();
    }

    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    /** The plain text cut to at most the given length. */
    default String m_130668_(int maxLength) {
        StringBuilder builder = new StringBuilder();
        m_5651_(text -> {
            int left = maxLength - builder.length();
            if (left <= 0) return FormattedText.f_130759_;
            builder.append(text.length() <= left ? text : text.substring(0, left));
            return Optional.empty();
        });
        return builder.toString();
    }

    /** A component with the same contents, no style and no siblings. */
    default MutableComponent m_6879_() {
        return MutableComponent.m_237204_(m_214077_());
    }

    /** A component with the same contents, style and siblings. */
    default MutableComponent m_6881_() {
        return new MutableComponent(m_214077_(), new ArrayList<>(m_7360_()), m_7383_());
    }

    default MutableComponent copy() {
        return m_6881_();
    }

    default FormattedCharSequence m_7532_() {
        return Language.m_128107_().m_5536_(this);
    }

    default FormattedCharSequence getVisualOrderText() {
        return m_7532_();
    }

    @Override
    default <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
        Optional<T> result = m_214077_().visit(consumer);
        if (result.isPresent()) return result;
        for (Component sibling : m_7360_()) {
            result = sibling.m_5651_(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style parent) {
        Style style = m_7383_().m_131146_(parent);
        Optional<T> result = m_214077_().visit(consumer, style);
        if (result.isPresent()) return result;
        for (Component sibling : m_7360_()) {
            result = sibling.m_7451_(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    /** All pieces of this component with their effective styles. */
    default List<Component> m_178405_() {
        List<Component> pieces = new ArrayList<>();
        m_7451_((style, text) -> {
            if (!text.isEmpty()) pieces.add(m_237113_(text).m_130948_(style));
            return Optional.empty();
        }, Style.f_131099_);
        return pieces;
    }

    // ---- creating ----

    static MutableComponent m_237113_(String text) {
        return MutableComponent.m_237204_(new LiteralContents(text));
    }

    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    static MutableComponent m_237115_(String key) {
        return MutableComponent.m_237204_(new TranslatableContents(key, null, TranslatableContents.f_237494_));
    }

    static MutableComponent translatable(String key) {
        return m_237115_(key);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatable(String key, Object... args) {
        return m_237110_(key, args);
    }

    static MutableComponent m_264568_(String key, String fallback) {
        return MutableComponent.m_237204_(new TranslatableContents(key, fallback, TranslatableContents.f_237494_));
    }

    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent m_237119_() {
        return MutableComponent.m_237204_(ComponentContents.f_237124_);
    }

    static MutableComponent empty() {
        return m_237119_();
    }

    static MutableComponent m_237117_(String name) {
        return MutableComponent.m_237204_(new KeybindContents(name));
    }

    /** The text as a literal component, or an empty one for null. */
    static Component m_130674_(String text) {
        return text != null ? m_237113_(text) : CommonComponents.f_237098_;
    }

    /** Text to and from its JSON form. */
    class Serializer {
        private Serializer() {
        }

        public static String m_130703_(Component component) {
            return new com.google.gson.Gson().toJson(m_130716_(component));
        }

        public static com.google.gson.JsonElement m_130716_(Component component) {
            com.google.gson.JsonObject json = new com.google.gson.JsonObject();
            ComponentContents contents = component.m_214077_();
            if (contents instanceof LiteralContents literal) {
                json.addProperty("text", literal.text());
            } else if (contents instanceof TranslatableContents translatable) {
                json.addProperty("translate", translatable.m_237508_());
                if (translatable.m_264577_() != null) json.addProperty("fallback", translatable.m_264577_());
                Object[] args = translatable.m_237523_();
                if (args.length > 0) {
                    com.google.gson.JsonArray with = new com.google.gson.JsonArray();
                    for (Object arg : args) {
                        with.add(arg instanceof Component c ? m_130716_(c) : new com.google.gson.JsonPrimitive(String.valueOf(arg)));
                    }
                    json.add("with", with);
                }
            } else if (contents instanceof KeybindContents keybind) {
                json.addProperty("keybind", keybind.m_237354_());
            } else {
                json.addProperty("text", "");
            }
            Style style = component.m_7383_();
            if (style.m_131135_() != null) json.addProperty("color", style.m_131135_().m_131274_());
            if (style.m_131154_()) json.addProperty("bold", true);
            if (style.m_131161_()) json.addProperty("italic", true);
            if (style.m_131171_()) json.addProperty("underlined", true);
            if (style.m_131168_()) json.addProperty("strikethrough", true);
            if (style.m_131176_()) json.addProperty("obfuscated", true);
            if (style.m_131194_() != null) json.addProperty("insertion", style.m_131194_());
            if (!style.m_131192_().equals(Style.f_131100_)) json.addProperty("font", style.m_131192_().toString());
            if (style.m_131182_() != null) {
                com.google.gson.JsonObject click = new com.google.gson.JsonObject();
                click.addProperty("action", style.m_131182_().m_130622_().m_130648_());
                click.addProperty("value", style.m_131182_().m_130623_());
                json.add("clickEvent", click);
            }
            // Minecraft's serializer writes hover events of every action, including shown items
            // and entities; this stub writes only the one action looked up here and drops the
            // rest.
            if (style.m_131186_() != null) {
                Component text = style.m_131186_().m_130823_(HoverEvent.Action.f_130831_);
                if (text != null) {
                    com.google.gson.JsonObject hover = new com.google.gson.JsonObject();
                    hover.addProperty("action", HoverEvent.Action.f_130831_.m_130861_());
                    hover.add("contents", m_130716_(text));
                    json.add("hoverEvent", hover);
                }
            }
            if (!component.m_7360_().isEmpty()) {
                com.google.gson.JsonArray extra = new com.google.gson.JsonArray();
                for (Component sibling : component.m_7360_()) extra.add(m_130716_(sibling));
                json.add("extra", extra);
            }
            return json;
        }

        public static MutableComponent m_130701_(String json) {
            return json == null ? null : m_130691_(com.google.gson.JsonParser.parseString(json));
        }

        /** Reads a string, an array (first element, the rest appended) or an object. */
        public static MutableComponent m_130691_(com.google.gson.JsonElement json) {
            if (json == null || json.isJsonNull()) return null;
            if (json.isJsonPrimitive()) return m_237113_(json.getAsString());
            if (json.isJsonArray()) {
                MutableComponent result = null;
                for (com.google.gson.JsonElement element : json.getAsJsonArray()) {
                    MutableComponent part = m_130691_(element);
                    if (result == null) result = part;
                    else result.m_7220_(part);
                }
                // An empty array gives an empty component in this stub, while Minecraft throws a
                // JsonParseException for an empty array of components.
                return result == null ? m_237119_() : result;
            }
            com.google.gson.JsonObject object = json.getAsJsonObject();
            MutableComponent result;
            if (object.has("text")) {
                result = m_237113_(object.get("text").getAsString());
            } else if (object.has("translate")) {
                String fallback = object.has("fallback") ? object.get("fallback").getAsString() : null;
                Object[] args = TranslatableContents.f_237494_;
                if (object.has("with")) {
                    com.google.gson.JsonArray with = object.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        com.google.gson.JsonElement arg = with.get(i);
                        args[i] = arg.isJsonPrimitive() ? arg.getAsString() : m_130691_(arg);
                    }
                }
                result = MutableComponent.m_237204_(new TranslatableContents(object.get("translate").getAsString(), fallback, args));
            } else if (object.has("keybind")) {
                result = m_237117_(object.get("keybind").getAsString());
            } else {
                throw new com.google.gson.JsonParseException("Don't know how to turn " + json + " into a Component");
            }
            Style style = Style.f_131099_;
            if (object.has("color")) style = style.m_131148_(TextColor.m_131268_(object.get("color").getAsString()));
            if (object.has("bold")) style = style.m_131136_(object.get("bold").getAsBoolean());
            if (object.has("italic")) style = style.m_131155_(object.get("italic").getAsBoolean());
            if (object.has("underlined")) style = style.m_131162_(object.get("underlined").getAsBoolean());
            if (object.has("strikethrough")) style = style.m_178522_(object.get("strikethrough").getAsBoolean());
            if (object.has("obfuscated")) style = style.m_178524_(object.get("obfuscated").getAsBoolean());
            if (object.has("insertion")) style = style.m_131138_(object.get("insertion").getAsString());
            if (object.has("font")) style = style.m_131150_(new net.minecraft.resources.ResourceLocation(object.get("font").getAsString()));
            if (object.has("clickEvent")) {
                com.google.gson.JsonObject click = object.getAsJsonObject("clickEvent");
                String action = click.get("action").getAsString();
                // Any action whose name matches is taken here, including open_file; Minecraft's
                // style reader keeps a click event only when the action's allowFromServer flag is
                // true.
                for (ClickEvent.Action a : ClickEvent.Action.values()) {
                    if (a.m_130648_().equals(action)) style = style.m_131142_(new ClickEvent(a, click.get("value").getAsString()));
                }
            }
            if (object.has("hoverEvent")) {
                com.google.gson.JsonObject hover = object.getAsJsonObject("hoverEvent");
                // Hover events of other actions are silently ignored here, while Minecraft also
                // reads item and entity hovers.
                if (HoverEvent.Action.f_130831_.m_130861_().equals(hover.get("action").getAsString()) && hover.has("contents")) {
                    style = style.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, m_130691_(hover.get("contents"))));
                }
            }
            result.m_6270_(style);
            if (object.has("extra")) {
                for (com.google.gson.JsonElement element : object.getAsJsonArray("extra")) result.m_7220_(m_130691_(element));
            }
            return result;
        }
    }
}
