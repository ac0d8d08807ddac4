/*
 * Holds the fixed lists of sign motifs: shop fascias with a width and a fascia kind, projecting
 * nose signs by id, and neon signs with a width. The record constructors reject out-of-range
 * widths and non-fascia kinds. A bad entry in these lists therefore fails as soon as the class
 * initializes, before any sign is placed.
 */
package com.ixnovik.cities.signs;

import java.util.List;

/**
 * The sign motifs the pack ships: one shop sign block per shop entry, one projecting sign per nose
 * id and one neon sign per neon entry. The ids name the block ("shop_sign_" + id) and its
 * textures, so an entry here needs its blockstate, model and texture.
 */
public final class SignCatalog {

    /** A shop fascia: the trade it names, its width in cells (3 to 5) and its mounting. */
    public record Shop(String id, int width, SignKind kind) {
        public Shop {
            if (width < 3 || width > 5) {
                throw new IllegalArgumentException("shop sign width must be 3..5: " + id);
            }
            // A null kind fails here with NullPointerException, because no null check comes first.
            if (!kind.isFascia()) {
                throw new IllegalArgumentException("shop sign kind must be a fascia kind: " + id);
            }
        }
    }

    /** A neon sign: its motif and its width in cells (2 or 3). */
    public record Neon(String id, int width) {
        public Neon {
            if (width < 2 || width > 3) {
                throw new IllegalArgumentException("neon sign width must be 2..3: " + id);
            }
        }
    }

    /**
     * Each width must lie in 3 to 5 and each kind must be a fascia kind, or class initialization
     * throws.
     */
    public static final List<Shop> SHOPS = List.of(
            new Shop("baeckerei", 4, SignKind.FASCIA_BOX),
            new Shop("metzgerei", 4, SignKind.FASCIA_BOARD),
            new Shop("apotheke", 4, SignKind.FASCIA_BOX),
            new Shop("kaufmarkt", 5, SignKind.FASCIA_METALBOARD),
            new Shop("kiosk", 3, SignKind.FASCIA_BOARD),
            new Shop("lotto", 3, SignKind.FASCIA_BOX),
            new Shop("imbiss", 3, SignKind.FASCIA_MARQUEE),
            new Shop("friseur", 3, SignKind.FASCIA_LETTERS),
            new Shop("blumen", 3, SignKind.FASCIA_BOARD),
            new Shop("buecher", 4, SignKind.FASCIA_LETTERS),
            new Shop("drogerie", 4, SignKind.FASCIA_BOX),
            new Shop("elektro", 4, SignKind.FASCIA_METALBOARD),
            new Shop("werkstatt", 5, SignKind.FASCIA_METALBOARD),
            new Shop("post", 3, SignKind.FASCIA_BOX),
            new Shop("cafe", 3, SignKind.FASCIA_MARQUEE),
            new Shop("kneipe", 3, SignKind.FASCIA_BOARD));

    /**
     * Bare ids without width or kind; each of them also names a shop entry above.
     */
    public static final List<String> NOSE = List.of(
            "apotheke", "baeckerei", "cafe", "kneipe", "friseur", "post");

    /**
     * Widths must be 2 or 3, as the Neon constructor checks.
     */
    public static final List<Neon> NEON = List.of(
            new Neon("bar", 2),
            new Neon("hotel", 3),
            new Neon("kino", 2),
            new Neon("open", 2),
            new Neon("spielhalle", 3));

    private SignCatalog() {}
}
