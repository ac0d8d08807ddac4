// Stand-in for net.minecraft.locale.Language (outside code that cannot be had here): the current language: translations by key and visual text order.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    public static final String f_169099_ = "en_us";
    private static final Pattern UNSUPPORTED_FORMAT_PATTERN = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");

    private static volatile Language instance = loadDefault();

    /** The built-in language: the game's English texts from the class path, if there. */
    private static Language loadDefault() {
        Map<String, String> table = new ConcurrentHashMap<>();
        // A lang file that is there but can't be read or parsed is dropped without a log entry
        // here, unlike the game, which logs an error for it; either way the table may end up
        // empty, and then each key stands for itself.
        try (InputStream input = Language.class.getResourceAsStream("/assets/minecraft/lang/" + f_169099_ + ".json")) {
            if (input != null) m_128108_(input, table::put);
        } catch (IOException | RuntimeException e) {
            // without the file every key stands for itself
        }
        return new Language() {
            @Override
            public String getOrDefault(String key, String defaultValue) {
                return table.getOrDefault(key, defaultValue);
            }

            @Override
            public boolean m_6722_(String key) {
                return table.containsKey(key);
            }

            @Override
            public boolean m_6627_() {
                return false;
            }
        };
    }

    /** Reads a lang JSON object; "%d"/"%f" placeholders become "%s". */
    public static void m_128108_(InputStream input, BiConsumer<String, String> output) {
        JsonObject object = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String text = UNSUPPORTED_FORMAT_PATTERN.matcher(entry.getValue().getAsString()).replaceAll("%$1s");
            output.accept(entry.getKey(), text);
        }
    }

    public static void loadFromJson(InputStream input, BiConsumer<String, String> output) {
        m_128108_(input, output);
    }

    public static Language m_128107_() {
        return instance;
    }

    public static Language getInstance() {
        return m_128107_();
    }

    public static void m_128114_(Language language) {
        instance = language;
    }

    public static void inject(Language language) {
        m_128114_(language);
    }



    public abstract String getOrDefault(String key, String defaultValue);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract boolean m_6722_(String key);

    public boolean has(String key) {
        return m_6722_(key);
    }

    public abstract boolean m_6627_();

    /** The text as styled code points in display order (left to right here). */
    public FormattedCharSequence m_5536_(FormattedText text) {
        List<FormattedCharSequence> parts = new ArrayList<>();
        text.m_7451_((style, piece) -> {
            parts.add(FormattedCharSequence.m_13714_(piece, style));
            return Optional.empty();
        }, net.minecraft.network.chat.Style.f_131099_);
        return FormattedCharSequence.m_13722_(parts);
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return m_5536_(text);
    }

    public List<FormattedCharSequence> m_128112_(List<FormattedText> texts) {
        List<FormattedCharSequence> result = new ArrayList<>(texts.size());
        for (FormattedText text : texts) result.add(m_5536_(text));
        return result;
    }
}
