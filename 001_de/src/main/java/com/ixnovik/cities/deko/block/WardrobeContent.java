package com.ixnovik.cities.deko.block;

import net.minecraft.util.StringRepresentable;

/**
 * What a wardrobe holds.
 *
 * <p>Only {@link #SUITCASE} and {@link #BOX} hold a visible prop and have a
 * loot table of their own; {@link #LURKER} looks the same as {@link #EMPTY}.</p>
 */
public enum WardrobeContent implements StringRepresentable {
    EMPTY("empty", null, null, null),
    LURKER("lurker", null, null, null),
    /**
     * Box values are {x1,y1,z1,x2,y2,z2}. The suitcase stands 13 high at the back, between z 11
     * and 15. The box is 10 high and reaches forward to z 6.
     */
    SUITCASE("suitcase", "travel", "suitcase", new double[]{3, 0, 11, 13, 13, 15}),
    BOX("box", "supplies", "cardboard", new double[]{3, 0, 6, 13, 10, 15});

    private final String name;
    private final String profile;
    private final String sound;
    /** The prop standing inside, or {@code null} when there is none. */
    private final double[] box;

    WardrobeContent(String name, String profile, String sound, double[] box) {
        this.name = name;
        this.profile = profile;
        this.sound = sound;
        this.box = box;
    }

    @Override
    public String m_7912_() {
        return name;
    }

    /** Whether a prop is sitting inside. */
    public boolean container() {
        return box != null;
    }

    /** The profile name of this content, or {@code null}. */
    public String profile() {
        return profile;
    }

    /** The sound name of this content, or {@code null}. */
    public String sound() {
        return sound;
    }

    /** A copy of the prop's box, {@code {x1,y1,z1,x2,y2,z2}}, or {@code null} for none. */
    double[] box() {
        // The array is cloned so callers cannot alter the shared constant.
        return box == null ? null : box.clone();
    }

    /** Picks the content from the placement flags. */
    public static WardrobeContent furnished(boolean hides, boolean loadable, boolean wide) {
        // hides overrides the other flags, and wide matters only when loadable is set. Unloadable
        // gives EMPTY, wide gives SUITCASE and narrow gives BOX.
        return hides ? LURKER : !loadable ? EMPTY : wide ? SUITCASE : BOX;
    }

    /** The loot table path of this content, or {@code null} when nothing is inside. */
    public String ownTable() {
        // SUITCASE gives "wardrobe/suitcase"; EMPTY and LURKER give null.
        return container() ? "wardrobe/" + name : null;
    }
}
