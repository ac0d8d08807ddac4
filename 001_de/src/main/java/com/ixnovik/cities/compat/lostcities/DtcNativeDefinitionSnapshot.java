/*
 * Turns one raw LostCities definition into an immutable snapshot. capture checks the caller's
 * SHA-256 against a private copy of the bytes, decodes them as strict UTF-8, and parses them with
 * bounded recursion into JSON whose object keys are sorted. The canonical text, together with the
 * schema, registry and ID, feeds a second root digest that the constructor computes. Capture then
 * runs the Kind's codec once, so a definition the codec rejects throws before any snapshot is
 * returned. freshRawDefinition repeats that decode from the stored canonical text on every call.
 */
package com.ixnovik.cities.compat.lostcities;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LazilyParsedNumber;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import de.calsator.world.port211.Port211;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.TreeMap;

import mcjty.lostcities.worldgen.lost.regassets.BuildingPartRE;
import mcjty.lostcities.worldgen.lost.regassets.BuildingRE;
import mcjty.lostcities.worldgen.lost.regassets.CityStyleRE;
import mcjty.lostcities.worldgen.lost.regassets.ConditionRE;
import mcjty.lostcities.worldgen.lost.regassets.IAsset;
import mcjty.lostcities.worldgen.lost.regassets.MultiBuildingRE;
import mcjty.lostcities.worldgen.lost.regassets.PaletteRE;
import mcjty.lostcities.worldgen.lost.regassets.PredefinedCityRE;
import mcjty.lostcities.worldgen.lost.regassets.PredefinedSphereRE;
import mcjty.lostcities.worldgen.lost.regassets.ScatteredRE;
import mcjty.lostcities.worldgen.lost.regassets.StuffSettingsRE;
import mcjty.lostcities.worldgen.lost.regassets.StyleRE;
import mcjty.lostcities.worldgen.lost.regassets.VariantRE;
import mcjty.lostcities.worldgen.lost.regassets.WorldStyleRE;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;

/**
 * Bounded snapshot of one LostCities raw definition source.
 *
 * <p>A snapshot requires the exact source bytes plus their declared SHA-256, parses them as strict
 * JSON into a canonical form and checks that the native codec accepts it.
 */
public final class DtcNativeDefinitionSnapshot {
  /**
   * This string is the first field hashed into every snapshot root, so changing it changes every
   * root digest, even for identical sources.
   */
  public static final String SCHEMA = "dtc-cities:native-definition-source-snapshot:v1";

  /**
   * 2 MiB, which is 2,097,152 bytes, checked against the raw source before hashing or decoding.
   */
  static final int MAX_SOURCE_BYTES = 2 * 1024 * 1024;
  /**
   * 262,144 JSON values counted across the whole document, where each object, array and scalar
   * counts as one.
   */
  static final int MAX_NODES = 1 << 18;
  /**
   * The root is at depth 0, so up to 65 nesting levels (0 through 64) are accepted.
   */
  static final int MAX_DEPTH = 64;
  /**
   * Measured in UTF-16 chars and applied alike to field names, strings and number literals.
   */
  static final int MAX_SCALAR_CHARS = 1 << 20;

  private final Kind kind;
  private final ResourceLocation id;
  private final String sourceSha256;
  private final String canonicalSourceJson;
  private final String snapshotRootSha256;

  /**
   * Each constant pairs a registry path in the lostcities namespace with the exact class that its
   * codec must produce, and decode compares these with class equality.
   */
  public enum Kind {
    WORLD_STYLE("worldstyles", WorldStyleRE.class),
    CITY_STYLE("citystyles", CityStyleRE.class),
    STYLE("styles", StyleRE.class),
    BUILDING("buildings", BuildingRE.class),
    MULTI_BUILDING("multibuildings", MultiBuildingRE.class),
    PART("parts", BuildingPartRE.class),
    PALETTE("palettes", PaletteRE.class),
    VARIANT("variants", VariantRE.class),
    PREDEFINED_CITY("predefinedcities", PredefinedCityRE.class),
    PREDEFINED_SPHERE("predefinedspheres", PredefinedSphereRE.class),
    CONDITION("conditions", ConditionRE.class),
    SCATTERED("scattered", ScatteredRE.class),
    STUFF("stuff", StuffSettingsRE.class);

    private final ResourceLocation registryId;
    private final Class<?> rawType;

    Kind(String registryPath, Class<?> rawType) {
      registryId = ResourceLocation.fromNamespaceAndPath("lostcities", registryPath);
      this.rawType = rawType;
    }

    public ResourceLocation registryId() {
      return registryId;
    }

    /**
     * The switch must stay in step with the rawType passed to each constant, or every decode of
     * that kind fails the class check.
     */
    private Codec<?> codec() {
      return switch (this) {
        case WORLD_STYLE -> WorldStyleRE.CODEC;
        case CITY_STYLE -> CityStyleRE.CODEC;
        case STYLE -> StyleRE.CODEC;
        case BUILDING -> BuildingRE.CODEC;
        case MULTI_BUILDING -> MultiBuildingRE.CODEC;
        case PART -> BuildingPartRE.CODEC;
        case PALETTE -> PaletteRE.CODEC;
        case VARIANT -> VariantRE.CODEC;
        case PREDEFINED_CITY -> PredefinedCityRE.CODEC;
        case PREDEFINED_SPHERE -> PredefinedSphereRE.CODEC;
        case CONDITION -> ConditionRE.CODEC;
        case SCATTERED -> ScatteredRE.CODEC;
        case STUFF -> StuffSettingsRE.CODEC;
      };
    }
  }

  /**
   * The root digest covers the content but not the formatting. Two sources that differ only in
   * whitespace or key order get different sourceSha256 values but the same snapshotRootSha256.
   */
  private DtcNativeDefinitionSnapshot(
      Kind kind, ResourceLocation id, String sourceSha256, String canonicalSourceJson) {
    this.kind = kind;
    this.id = id;
    this.sourceSha256 = sourceSha256;
    this.canonicalSourceJson = canonicalSourceJson;
    MessageDigest root = digest();
    rootField(root, SCHEMA);
    rootField(root, kind.registryId().toString());
    rootField(root, id.toString());
    rootField(root, canonicalSourceJson);
    snapshotRootSha256 = HexFormat.of().formatHex(root.digest());
  }

  /**
   * Decodes with plain JsonOps and no registry lookup, so codecs that resolve registry references
   * need the overload that takes a lookup.
   */
  public static DtcNativeDefinitionSnapshot capture(
      Kind kind, ResourceLocation id, byte[] sourceBytes, String sourceSha256) {
    return capture(kind, id, sourceBytes, sourceSha256, JsonOps.INSTANCE);
  }

  /** Captures a raw definition whose codec is decoded against the supplied registry lookup. */
  public static DtcNativeDefinitionSnapshot capture(
      Kind kind,
      ResourceLocation id,
      byte[] sourceBytes,
      String sourceSha256,
      HolderLookup.Provider registryDataLookup) {
    return capture(
        kind,
        id,
        sourceBytes,
        sourceSha256,
        RegistryOps.m_255058_(JsonOps.INSTANCE, Objects.requireNonNull(registryDataLookup, "explicit registry data lookup")));
  }

  private static DtcNativeDefinitionSnapshot capture(
      Kind kind,
      ResourceLocation id,
      byte[] sourceBytes,
      String sourceSha256,
      DynamicOps<JsonElement> decodeOps) {
    Objects.requireNonNull(kind, "native definition kind");
    Objects.requireNonNull(id, "native definition ID");
    Objects.requireNonNull(sourceBytes, "native definition source bytes");
    // Caps the ID at 256 characters in its namespace:path string form.
    require(id.toString().length() <= 256, "Native definition ID budget exceeded");
    require(
        sourceBytes.length > 0 && sourceBytes.length <= MAX_SOURCE_BYTES,
        "Native definition source byte budget exceeded");
    require(
        sourceSha256 != null && sourceSha256.matches("[0-9a-f]{64}"),
        "Native source digest must be a full lowercase SHA-256");
    // The copy is hashed, decoded and parsed, so changes the caller makes to its array later
    // cannot split what was verified from what was parsed.
    byte[] copiedSourceBytes = sourceBytes.clone();
    String actualSha = HexFormat.of().formatHex(digest().digest(copiedSourceBytes));
    require(actualSha.equals(sourceSha256), "Native source digest differs from exact supplied bytes");
    String source;
    try {
      // A REPORTing decoder throws CharacterCodingException, an IOException, on bad bytes instead
      // of substituting replacement characters.
      source =
          StandardCharsets.UTF_8
              .newDecoder()
              .onMalformedInput(CodingErrorAction.REPORT)
              .onUnmappableCharacter(CodingErrorAction.REPORT)
              .decode(ByteBuffer.wrap(copiedSourceBytes))
              .toString();
    } catch (IOException e) {
      throw new IllegalArgumentException("Native source is not strict UTF-8", e);
    }
    // The JsonElement is parsed once, then serialised for the canonical text and also decoded
    // directly. Because keys are sorted, Gson's compact toString yields one form per content.
    JsonElement element = parse(source);
    DtcNativeDefinitionSnapshot snapshot =
        new DtcNativeDefinitionSnapshot(kind, id, actualSha, element.toString());
    // The snapshot is built first, but it escapes only if the codec accepts the element and the
    // class and name checks pass.
    snapshot.decode(element, decodeOps);
    return snapshot;
  }

  public Kind kind() {
    return kind;
  }

  public ResourceLocation id() {
    return id;
  }

  public String sourceSha256() {
    return sourceSha256;
  }

  public String canonicalSourceJson() {
    return canonicalSourceJson;
  }

  public String snapshotRootSha256() {
    return snapshotRootSha256;
  }

  /** A bare snapshot never counts as provenance-verified. */
  public boolean provenanceVerified() {
    return false;
  }

  /** A bare snapshot never authorizes materialization. */
  public boolean authorizesMaterialization() {
    return false;
  }

  /** Decodes a fresh raw definition object from the canonical source on every call. */
  public Object freshRawDefinition() {
    // Reparsing on every call gives each caller its own object, so a change to one decoded
    // definition never reaches another.
    return decode(parse(canonicalSourceJson), JsonOps.INSTANCE);
  }

  /** Decodes a fresh raw definition against the supplied registry lookup. */
  public Object freshRawDefinition(HolderLookup.Provider registryDataLookup) {
    return decode(
        parse(canonicalSourceJson),
        RegistryOps.m_255058_(JsonOps.INSTANCE, Objects.requireNonNull(registryDataLookup, "explicit registry data lookup")));
  }

  /**
   * A codec error becomes an IllegalArgumentException that names the kind and ID.
   */
  private Object decode(JsonElement element, DynamicOps<JsonElement> ops) {
    Object value =
        Port211.getOrThrow(
            kind.codec().parse(ops, element),
            error -> new IllegalArgumentException("Native raw definition codec rejected " + kind + "/" + id + ": " + error));
    // Class equality rejects subclasses of the expected raw type as well as unrelated types.
    require(value != null && value.getClass() == kind.rawType && value instanceof IAsset,
        "Native codec returned a foreign raw definition type");
    // setRegistryName must return the same instance, so the returned object is the one that
    // carries the ID.
    require(((IAsset) value).setRegistryName(id) == value,
        "Native raw definition name setter changed object identity");
    return value;
  }

  private static JsonElement parse(String source) {
    // Strict mode rejects comments, unquoted names and other lenient syntax.
    try (JsonReader reader = new JsonReader(new StringReader(source))) {
      reader.setLenient(false);
      // The one-element array is a node counter shared by all recursive value calls for this
      // document.
      JsonElement root = value(reader, 0, new int[1]);
      // A top-level array or scalar fails, and so does any content after the root object.
      require(
          root.isJsonObject() && reader.peek() == JsonToken.END_DOCUMENT,
          "Native definition must be one complete JSON object");
      return root;
    } catch (IOException e) {
      throw new IllegalArgumentException("Invalid strict native definition JSON", e);
    }
  }

  // Object fields are re-emitted in sorted order so the JSON form is canonical.
  private static JsonElement value(JsonReader reader, int depth, int[] nodes) throws IOException {
    // The node count rises before the check. For example, {"a":[1]} counts three values: the
    // object, the array and the number.
    require(depth <= MAX_DEPTH && ++nodes[0] <= MAX_NODES, "Native definition JSON work budget exceeded");
    return switch (reader.peek()) {
      case BEGIN_OBJECT -> {
        reader.beginObject();
        TreeMap<String, JsonElement> fields = new TreeMap<>();
        while (reader.hasNext()) {
          String name = scalar(reader.nextName());
          // Duplicate names fail instead of letting the last value win, which would make two
          // different sources look alike.
          require(!fields.containsKey(name), "Duplicate native definition JSON field: " + name);
          fields.put(name, value(reader, depth + 1, nodes));
        }
        reader.endObject();
        JsonObject object = new JsonObject();
        // TreeMap orders names by String.compareTo, that is by UTF-16 code units, and this order
        // fixes the canonical key sequence.
        fields.forEach(object::add);
        yield object;
      }
      case BEGIN_ARRAY -> {
        reader.beginArray();
        JsonArray array = new JsonArray();
        while (reader.hasNext()) array.add(value(reader, depth + 1, nodes));
        reader.endArray();
        yield array;
      }
      case STRING -> new JsonPrimitive(scalar(reader.nextString()));
      // The number keeps its literal text, so 1.0 stays 1.0 and is not rewritten as 1 or widened
      // to a double.
      case NUMBER -> new JsonPrimitive(new LazilyParsedNumber(scalar(reader.nextString())));
      case BOOLEAN -> new JsonPrimitive(reader.nextBoolean());
      case NULL -> {
        reader.nextNull();
        yield JsonNull.INSTANCE;
      }
      // Only END_DOCUMENT, a name or a closing token can reach here, and none is valid where a
      // value is expected.
      default -> throw new IllegalArgumentException("Invalid native definition JSON token");
    };
  }

  /**
   * JSON escapes can encode lone surrogates. This scan requires every high surrogate to be
   * followed by a low one and rejects a low surrogate on its own, so names and values stay well
   * formed when written back as UTF-8.
   */
  private static String scalar(String value) {
    require(value.length() <= MAX_SCALAR_CHARS, "Native definition scalar budget exceeded");
    for (int i = 0; i < value.length(); i++) {
      char character = value.charAt(i);
      if (Character.isHighSurrogate(character)) {
        require(
            i + 1 < value.length() && Character.isLowSurrogate(value.charAt(i + 1)),
            "Unpaired surrogate in native definition JSON");
        i++;
      } else {
        require(!Character.isLowSurrogate(character), "Unpaired surrogate in native definition JSON");
      }
    }
    return value;
  }

  /**
   * Java platforms are required to provide SHA-256, so a missing algorithm is treated as a broken
   * runtime, not bad input.
   */
  private static MessageDigest digest() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  // Length-prefixed so adjacent fields cannot run into each other.
  private static void rootField(MessageDigest digest, String value) {
    // For example, fields "ab" then "c" hash as length 2, ab, length 1, c, while "a" then "bc"
    // hash as length 1, a, length 2, bc, so the two digests differ.
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
    digest.update(bytes);
  }

  /**
   * Every validation failure in this class surfaces as IllegalArgumentException.
   */
  private static void require(boolean condition, String message) {
    if (!condition) throw new IllegalArgumentException(message);
  }
}
