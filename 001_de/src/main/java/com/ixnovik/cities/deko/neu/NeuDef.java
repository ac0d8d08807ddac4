/*
 * Immutable description of one Neudeko block. A mutable Builder, whose fields carry the defaults,
 * hands its contents to the private constructor. The constructor copies every collection into an
 * unmodifiable one, clones each creative array, and then checks two rules: a tall definition must
 * list NeuLogic.HALF among its properties, and mountProp and mountByValue must be set together or
 * not at all. A violation throws IllegalArgumentException from build, so a bad definition fails
 * while the static table is being created.
 */
package com.ixnovik.cities.deko.neu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * Eine Neudeko-Definition: alles, was {@link DekoNeu} zum Registrieren, {@link NeuLogic} zum
 * Platzieren, {@link NeuShapes} fuer die Formen, {@link NeuLoot} fuer Loot und Klang und der
 * Client-Renderer fuer die beweglichen Teile brauchen. Unveraenderlich; gebaut ueber
 * {@link #builder(String, Kind)}.
 */
public final class NeuDef {
    /** Reine Deko oder Container mit eigener Block-Entity. */
    public enum Kind { DECO, CONTAINER }

    /** Material: Farbe, Haerte und Klang der Block-Properties. */
    public enum Material { METAL, WOOD, CLOTH, SAND, STONE, PLASTIC, PAPER, GLASS }

    /**
     * Kollision: SOLID = wie der Umriss, NONE = keine, DECAL = flach ohne Umriss und Kollision,
     * CUSTOM = eigene Kollisionsboxen je Formschluessel.
     */
    public enum Collision { SOLID, NONE, DECAL, CUSTOM }

    /**
     * Woran das Teil haengt. IN_WALL gilt beim Platzieren wie WALL; IN_WALL und FREE brauchen kein
     * Widerlager.
     */
    public enum Mount { FLOOR, WALL, CEILING, IN_WALL, FREE }

    /**
     * Ein bewegliches Modellteil eines Containers: Modellpfad (darf {@code {property}} enthalten),
     * Bedingung ({@code prop=wert,...}, leer = immer), Drehachse, Drehpunkt (px, py, pz),
     * Verschiebung (tx, ty, tz) und Winkel bei voller Oeffnung; Masse in 16teln.
     */
    public record Part(String model, String when, char axis, float px, float py, float pz,
            float tx, float ty, float tz, float angle) {
        public Part {
            Objects.requireNonNull(model, "part model");
            // A null condition becomes the empty string, which means "always", so consumers never
            // see null here.
            when = when == null ? "" : when;
        }
    }

    public final String name;
    public final Kind kind;
    public final Material material;
    public final Collision collisionMode;
    /** Lichtstaerke bei LIT=true; 0 = leuchtet nie. */
    public final int lightLit;
    /**
     * Defaults to true; only noDrop clears it.
     */
    public final boolean dropsSelf;
    /** Kreativ-Varianten: {namensSuffix, prop, wert, prop, wert, ...}; leer = nur der Block. */
    public final List<String[]> creative;
    /** Alle Zustands-Properties des Blocks; hohe Teile enthalten {@link NeuLogic#HALF}. */
    public final List<Property<?>> props;
    public final boolean tall;
    public final Mount mount;
    /** Name der Property, deren Wert den Mount bestimmt, oder null. */
    public final String mountProp;
    public final Map<String, Mount> mountByValue;
    /** Vorgabewerte: Property-Name -> Wert. */
    public final Map<String, String> defaults;
    /** Properties, deren Werte den Formschluessel bilden. */
    public final List<String> shapeProps;
    /** Formschluessel -> Umrissboxen (je sechs Zahlen). */
    public final Map<String, double[]> outline;
    /** Formschluessel -> Kollisionsboxen (nur CUSTOM). */
    public final Map<String, double[]> collision;
    private final List<Part> parts;
    /** Reihen des Container-Menues (1..6). */
    public final int rows;
    /** Property, deren Wert die Loot-Tabelle und das Profil waehlt, oder null. */
    public final String lootVariant;
    /** b7_loot-Moebelprofil ohne passende Variante. */
    public final String profile;
    /** Variante -> b7_loot-Moebelprofil. */
    public final Map<String, String> profiles;
    /** Klangtyp; {@code <sound>_open} / {@code <sound>_close}. */
    public final String sound;
    public final float pitch;
    private final int openTicks;
    private final int closeTicks;
    /** Werte der {@code type}-Property, die Lebewesen verhaengen. */
    public final Set<String> entangle;

    private NeuDef(Builder b) {
        this.name = b.name;
        this.kind = b.kind;
        this.material = b.material;
        this.collisionMode = b.collisionMode;
        this.lightLit = b.lightLit;
        this.dropsSelf = b.dropsSelf;
        // Each variant array is cloned again, so later changes to the builder's arrays cannot
        // reach this definition.
        List<String[]> copied = new ArrayList<>();
        for (String[] variant : b.creative) {
            copied.add(variant.clone());
        }
        this.creative = List.copyOf(copied);
        this.props = List.copyOf(b.props);
        this.tall = b.tall;
        this.mount = b.mount;
        this.mountProp = b.mountProp;
        // An unmodifiableMap over a LinkedHashMap keeps insertion order, unlike Map.copyOf, and
        // accepts nulls. This matters because mountBy does not check its value key and
        // defaultValue does not check its values.
        this.mountByValue = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(b.mountByValue));
        this.defaults = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(b.defaults));
        this.shapeProps = List.copyOf(b.shapeProps);
        // Map.copyOf throws NullPointerException on a null key or value and gives no defined
        // iteration order, so outline, collision and profiles should only be read by key.
        this.outline = Map.copyOf(b.outline);
        this.collision = Map.copyOf(b.collision);
        // List.copyOf rejects null elements; part already refuses null, and a null passed to props
        // would throw one line earlier.
        this.parts = List.copyOf(b.parts);
        this.rows = b.rows;
        this.lootVariant = b.lootVariant;
        this.profile = b.profile;
        this.profiles = Map.copyOf(b.profiles);
        this.sound = b.sound;
        this.pitch = b.pitch;
        this.openTicks = b.openTicks;
        this.closeTicks = b.closeTicks;
        // Duplicate values passed to entangle collapse into one, and a null entry throws.
        this.entangle = Set.copyOf(b.entangle);
        // The check runs after copying, against the final property list; contains compares with
        // equals against NeuLogic.HALF.
        if (tall && !props.contains(NeuLogic.HALF)) {
            throw new IllegalArgumentException("Tall neudeko " + name + " must declare the half property");
        }
        // Both must be present or both absent. For example, one mountBy call sets both, while a
        // plain definition leaves mountProp null and the map empty.
        if ((mountProp == null) != mountByValue.isEmpty()) {
            throw new IllegalArgumentException("Neudeko " + name + " needs mountProp and mountByValue together");
        }
    }

    public boolean isTall() {
        return tall;
    }

    public List<Part> parts() {
        return parts;
    }

    public int openTicks() {
        return openTicks;
    }

    public int closeTicks() {
        return closeTicks;
    }

    public static Builder builder(String name, Kind kind) {
        return new Builder(name, kind);
    }

    /** Baut eine Definition; nicht gesetzte Werte haben die ueblichen Vorgaben. */
    public static final class Builder {
        private final String name;
        private final Kind kind;
        private Material material = Material.METAL;
        private Collision collisionMode = Collision.SOLID;
        private int lightLit;
        private boolean dropsSelf = true;
        private final List<String[]> creative = new ArrayList<>();
        private final List<Property<?>> props = new ArrayList<>();
        private boolean tall;
        private Mount mount = Mount.FLOOR;
        private String mountProp;
        private final Map<String, Mount> mountByValue = new LinkedHashMap<>();
        private final Map<String, String> defaults = new LinkedHashMap<>();
        private final List<String> shapeProps = new ArrayList<>();
        private final Map<String, double[]> outline = new LinkedHashMap<>();
        private final Map<String, double[]> collision = new LinkedHashMap<>();
        private final List<Part> parts = new ArrayList<>();
        /**
         * Further defaults: a three-row menu, the supplies profile, the metal_lid sound at pitch
         * 1, and ten ticks for each stroke.
         */
        private int rows = 3;
        private String lootVariant;
        private String profile = "supplies";
        private final Map<String, String> profiles = new LinkedHashMap<>();
        private String sound = "metal_lid";
        private float pitch = 1.0f;
        private int openTicks = 10;
        private int closeTicks = 10;
        private final List<String> entangle = new ArrayList<>();

        private Builder(String name, Kind kind) {
            this.name = Objects.requireNonNull(name, "name");
            this.kind = Objects.requireNonNull(kind, "kind");
        }

        /**
         * Setters return this for chaining, and later calls overwrite earlier ones. Where
         * requireNonNull guards an argument, a null throws NullPointerException at once.
         */
        public Builder material(Material value) { this.material = Objects.requireNonNull(value); return this; }
        public Builder collision(Collision value) { this.collisionMode = Objects.requireNonNull(value); return this; }
        public Builder lightLit(int value) { this.lightLit = value; return this; }
        public Builder noDrop() { this.dropsSelf = false; return this; }
        /**
         * The varargs array is cloned so the caller may reuse it. Its first element is the name
         * suffix, followed by property/value pairs.
         */
        public Builder creative(String... variant) { this.creative.add(variant.clone()); return this; }
        public Builder props(Property<?>... values) { this.props.addAll(List.of(values)); return this; }
        public Builder tall() { this.tall = true; return this; }
        public Builder mount(Mount value) { this.mount = Objects.requireNonNull(value); return this; }
        /**
         * Each call adds one value-to-mount mapping. Calling it again with another property name
         * overwrites mountProp, so all mappings end up attributed to the last property named.
         */
        public Builder mountBy(String property, String value, Mount mountValue) {
            this.mountProp = Objects.requireNonNull(property);
            this.mountByValue.put(value, Objects.requireNonNull(mountValue));
            return this;
        }
        /**
         * A later call for the same property replaces the earlier default.
         */
        public Builder defaultValue(String property, String value) { this.defaults.put(property, value); return this; }
        public Builder shapeProps(String... names) { this.shapeProps.addAll(List.of(names)); return this; }
        /**
         * Six numbers per box; the array is cloned, and a second call with the same key replaces
         * the earlier boxes.
         */
        public Builder outline(String key, double... boxes) { this.outline.put(key, boxes.clone()); return this; }
        public Builder collisionBoxes(String key, double... boxes) { this.collision.put(key, boxes.clone()); return this; }
        public Builder part(Part value) { this.parts.add(Objects.requireNonNull(value)); return this; }
        public Builder rows(int value) { this.rows = value; return this; }
        public Builder lootVariant(String property) { this.lootVariant = property; return this; }
        public Builder profile(String value) { this.profile = Objects.requireNonNull(value); return this; }
        /**
         * This two-argument overload maps one loot variant to its own profile, while the
         * one-argument form sets the fallback profile.
         */
        public Builder profile(String variant, String value) { this.profiles.put(variant, value); return this; }
        /**
         * Sound type and pitch are always set together.
         */
        public Builder sound(String type, float value) { this.sound = Objects.requireNonNull(type); this.pitch = value; return this; }
        public Builder ticks(int open, int close) { this.openTicks = open; this.closeTicks = close; return this; }
        public Builder entangle(String... typeValues) { this.entangle.addAll(List.of(typeValues)); return this; }

        /**
         * Each call creates a new definition from the builder's current contents, and the
         * constructor's checks run here.
         */
        public NeuDef build() {
            return new NeuDef(this);
        }
    }
}
