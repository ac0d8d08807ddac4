/*
 * Holds a validated German/English text pair with a precomputed hash root. The constructor checks
 * both texts and hashes them once. equals compares the texts, hashCode reuses the root, resolve
 * picks one text by locale string, and component passes PAIR_KEY with both texts to
 * Component.m_237110_.
 */
package com.ixnovik.roadnetwork.naming;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.network.chat.Component;

/**
 * A German and an English text. As a component it goes through the language key
 * {@code text.b7_roads.localized_pair} ({@code %1$s} in German languages, {@code %2$s} elsewhere).
 */
public final class LocalizedText {
    public static final String PAIR_KEY = "text.b7_roads.localized_pair";

    private final String german;
    private final String english;
    private final String rootSha256;

    /** Throws IllegalArgumentException for blank texts or texts holding control characters. */
    public LocalizedText(String german, String english) {
        this.german = require(german, "german");
        this.english = require(english, "english");
        // Computed once here and relied on by hashCode; because equal texts give an equal root,
        // equals and hashCode agree.
        this.rootSha256 = new CanonicalSha256("dtc-road-network:localized-text:v1")
                .put(this.german)
                .put(this.english)
                .finish();
    }

    public String german() {
        return german;
    }

    public String english() {
        return english;
    }

    public String rootSha256() {
        return rootSha256;
    }

    public Component component() {
        return Component.m_237110_(PAIR_KEY, german, english);
    }

    /** German for a German locale ({@code de}, {@code de_de}, {@code de-AT} ...), else English. */
    public String resolve(String locale) {
        if (locale == null) {
            return english;
        }
        // Locale.ROOT keeps lowercasing independent of the default locale. "DE-at" becomes "de-at"
        // and resolves to German, while "deu" matches none of the tests and gives English.
        String lower = locale.toLowerCase(Locale.ROOT);
        return lower.equals("de") || lower.startsWith("de_") || lower.startsWith("de-") ? german : english;
    }

    private static String require(String value, String field) {
        Objects.requireNonNull(value, field);
        // Rejects empty or whitespace-only text; a null has already failed the check above with a
        // NullPointerException.
        if (value.isBlank()) {
            throw new IllegalArgumentException("blank " + field + " text");
        }
        for (int i = 0; i < value.length(); i++) {
            // Any ISO control character, such as a newline or a tab, is rejected anywhere in the
            // text.
            if (Character.isISOControl(value.charAt(i))) {
                throw new IllegalArgumentException("control character in " + field + " text");
            }
        }
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocalizedText text && german.equals(text.german) && english.equals(text.english);
    }

    @Override
    public int hashCode() {
        return rootSha256.hashCode();
    }

    @Override
    public String toString() {
        return german + " / " + english;
    }
}
