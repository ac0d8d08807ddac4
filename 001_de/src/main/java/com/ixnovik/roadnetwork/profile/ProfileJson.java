/*
 * Static readers that pull typed fields out of a Gson object and throw IllegalArgumentException
 * naming the field when it is absent or of the wrong kind. The scalar readers feed the composite
 * readers for footprint, entries and vehicle, which build the checked records, so a bad value
 * fails either here or in that record's own constructor. Readers with a fallback use it only when
 * the key is absent; a key that is present with a wrong value still throws.
 */
package com.ixnovik.roadnetwork.profile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixnovik.roadnetwork.model.RoadClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Field readers for the road-network JSON files. Every read names the field in its error, and
 * unknown enum names are rejected.
 */
public final class ProfileJson {
    private ProfileJson() {
    }

    public static JsonObject object(JsonObject parent, String field) {
        JsonElement value = parent.get(field);
        if (value == null || !value.isJsonObject()) {
            throw new IllegalArgumentException("missing object " + field);
        }
        return value.getAsJsonObject();
    }

    public static String string(JsonObject parent, String field) {
        JsonElement value = parent.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("missing string " + field);
        }
        return value.getAsString();
    }

    public static int integer(JsonObject parent, String field, int fallback) {
        JsonElement value = parent.get(field);
        if (value == null) {
            return fallback;
        }
        // Delegating to the strict reader means an explicit JSON null or a string value throws
        // instead of falling back.
        return integer(parent, field);
    }

    public static int integer(JsonObject parent, String field) {
        JsonElement value = parent.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("missing integer " + field);
        }
        // Any JSON number is accepted only if it is whole and inside int range, so 3.0 reads as 3
        // while 3.5 and 3e10 are rejected.
        double number = value.getAsDouble();
        if (number != Math.rint(number) || number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("not an integer: " + field);
        }
        return (int) number;
    }

    public static boolean bool(JsonObject parent, String field, boolean fallback) {
        JsonElement value = parent.get(field);
        if (value == null) {
            return fallback;
        }
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("not a boolean: " + field);
        }
        return value.getAsBoolean();
    }

    public static <E extends Enum<E>> E enumValue(JsonObject parent, String field, Class<E> type) {
        // Names are upper-cased with the root locale before lookup, so "north" matches NORTH
        // whatever the default locale is; the error message shows the upper-cased form.
        String name = string(parent, field).toUpperCase(Locale.ROOT);
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException unknown) {
            throw new IllegalArgumentException("unknown " + field + ": " + name);
        }
    }

    public static Footprint footprint(JsonObject parent) {
        JsonObject footprint = object(parent, "footprint");
        return new Footprint(integer(footprint, "width"), integer(footprint, "height"), integer(footprint, "depth"));
    }

    public static EntryPoint entry(JsonObject entry) {
        return new EntryPoint(integer(entry, "x"), integer(entry, "y"), integer(entry, "z"),
                enumValue(entry, "orientation", EntryOrientation.class), integer(entry, "width"));
    }

    public static List<EntryPoint> entries(JsonObject parent, int max) {
        JsonElement value = parent.get("entries");
        if (value == null || !value.isJsonArray()) {
            throw new IllegalArgumentException("missing array entries");
        }
        // The size limit is checked before any element is read, so an oversized array fails
        // without building any entries.
        if (value.getAsJsonArray().size() > max) {
            throw new IllegalArgumentException("too many entries");
        }
        List<EntryPoint> entries = new ArrayList<>();
        for (JsonElement element : value.getAsJsonArray()) {
            // Every element must be an object; a single bad element fails the whole list.
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException("entry is not an object");
            }
            entries.add(entry(element.getAsJsonObject()));
        }
        return entries;
    }

    public static StructureConnectionProfile.Vehicle vehicle(JsonObject parent) {
        JsonObject vehicle = object(parent, "vehicle");
        return new StructureConnectionProfile.Vehicle(enumValue(vehicle, "access", VehicleAccess.class),
                integer(vehicle, "clearance_width"), integer(vehicle, "clearance_height"));
    }

    public static Optional<RoadClass> roadClass(JsonObject parent) {
        // An absent key gives empty, but a key that is present must hold a known name, so null or
        // an unknown value throws.
        return parent.has("road_class") ? Optional.of(enumValue(parent, "road_class", RoadClass.class)) : Optional.empty();
    }
}
